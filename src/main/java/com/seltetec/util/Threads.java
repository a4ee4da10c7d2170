/*
 * Sleep, join and interrupt helpers that keep the interrupt flag instead of throwing
 * InterruptedException, so callers check a return value or isInterrupted.
 */
package com.seltetec.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Static thread helpers. Null threads are skipped.
 */
public final class Threads {

	private Threads() {
	}

	/**
	 * Sleeps; false when the thread was interrupted, and the interrupt flag is then set again.
	 */
	public static boolean sleep(long millis) {
		try {
			Thread.sleep(millis);
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public static boolean isInterrupted() {
		return Thread.currentThread().isInterrupted();
	}

	public static void interrupt(Thread... threads) {
		for (Thread t : threads) {
			if (t != null) {
				t.interrupt();
			}
		}
	}

	/**
	 * Waits for each thread to end. An interrupt of the waiting thread stops the wait and is kept.
	 */
	public static void join(Thread... threads) {
		for (Thread t : threads) {
			if (t != null) {
				try {
					t.join();
				} catch (InterruptedException e) {
					// Threads after the one being joined are not waited for once the wait is
					// interrupted.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * A random number from 0 to max - 1 (0 when max is not positive).
	 */
	public static int getRandomInt(int max) {
		// nextInt throws for a bound of 0 or less, hence the check; ThreadLocalRandom avoids
		// contention between threads.
		return max > 0 ? ThreadLocalRandom.current().nextInt(max) : 0;
	}
}
