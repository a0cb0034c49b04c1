/*
 * lock() acquires only if the thread does not already hold the lock; unlock() releases every hold
 * at once, whatever the count.
 */
package com.dalromex.easicall.util;

import java.util.concurrent.locks.ReentrantLock;

public class SafeLock {
	public static void lock(ReentrantLock lock) {
		if (!lock.isHeldByCurrentThread()) {
			lock.lock();
		}
	}

	public static void unlock(ReentrantLock lock) {
		if (lock.isHeldByCurrentThread()) {
			while(lock.getHoldCount() > 0) {
				lock.unlock();
			}
		}
	}
}
