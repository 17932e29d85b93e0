package com.renridor.socket.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool that runs the socket work off the main thread.
 */
public class ThreadPoolManager {

	private static final ThreadPoolManager mInstance = new ThreadPoolManager();
	private ExecutorService m_pool = Executors.newCachedThreadPool();

	public static ThreadPoolManager getInstance() {
		return mInstance;
	}

	public void addTask(Runnable task) {
		m_pool.execute(task);
	}
}
