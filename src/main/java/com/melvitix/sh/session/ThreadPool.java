/*
 * Lazily builds one executor shared by every caller, under a class lock: one core thread, up to
 * four once two tasks queue, and a seventh simultaneous task is rejected.
 */
package com.melvitix.sh.session;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
	private static ExecutorService pool = null;

	private ThreadPool() {
	}

	public static synchronized ExecutorService getInstance() {
		if (pool == null) {
			pool = new ThreadPoolExecutor(1, 4, 0,
					TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(2));
		}
		return pool;
	}

}
