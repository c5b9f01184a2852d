/*
 * Checks AsyncLock's per-path hand-off. The first setDowningFile for a path gets "" in slot 1 and
 * owns the download. Callers arriving before setResult block, then get "Y" and the result, and a
 * caller arriving afterwards gets "Y" at once. The @After step removes the path, since the lock
 * state outlives the test.
 */
package com.talritor.game.darkworld.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class AsyncLockTest {

	@After
	public void forgetThePath() {
		AsyncLock.removeAsync("ui/hero.zip");
	}

	@Test(timeout = 10000)
	public void everyCallerForAPathGetsTheOutcomeWhetherItWaitsOrComesLate() throws Exception {
		Object[] first = AsyncLock.setDowningFile("ui/hero.zip", null);
		assertEquals("", first[1]);
		AtomicInteger woken = new AtomicInteger();
		Thread[] waiters = new Thread[2];
		for (int i = 0; i < waiters.length; i++) {
			waiters[i] = new Thread(() -> {
				Object[] later = AsyncLock.setDowningFile("ui/hero.zip", null);
				if (later[1] == "Y" && ((AsyncLock) later[0]).getResult()) {
					woken.incrementAndGet();
				}
			});
			waiters[i].start();
		}
		for (Thread waiter : waiters) {
			// Both threads must be blocked before setResult, so this covers waiters and not late
			// callers.
			while (waiter.getState() != Thread.State.WAITING) {
				Thread.sleep(1);
			}
		}

		((AsyncLock) first[0]).setResult(true);
		for (Thread waiter : waiters) {
			// The join has a bounded wait, and isAlive turns a waiter that was never woken into a
			// failure instead of a hang.
			waiter.join(2000);
			assertFalse(waiter.isAlive());
		}
		assertEquals(2, woken.get());

		Object[] late = AsyncLock.setDowningFile("ui/hero.zip", null);
		assertEquals("Y", late[1]);
		assertTrue(((AsyncLock) late[0]).getResult());
	}
}
