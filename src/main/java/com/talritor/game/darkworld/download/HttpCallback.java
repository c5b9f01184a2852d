/*
 * Receives the decrypted server reply, or null, on the main thread.
 */
package com.talritor.game.darkworld.download;

public interface HttpCallback {
	void onComplete(String result);
}
