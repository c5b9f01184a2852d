package com.ijunhai.sdk.common.util;

/**
 * Stand-in for the channel SDK's settings: it holds the game id.
 */
public class SdkInfo {

	private static final SdkInfo INSTANCE = new SdkInfo();

	private final String gameId = "100001";

	public static SdkInfo getInstance() {
		return INSTANCE;
	}

	public String getGameId() {
		return gameId;
	}
}
