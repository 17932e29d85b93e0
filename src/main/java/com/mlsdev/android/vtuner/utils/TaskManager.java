package com.mlsdev.android.vtuner.utils;

import android.os.AsyncTask;

import java.util.HashMap;

/**
 * The radio browser's running tasks by id, from their creation until they deliver.
 */
public class TaskManager {

	private static final TaskManager mInstance = new TaskManager();
	private HashMap<String, AsyncTask<?, ?, ?>> mTasks = new HashMap<String, AsyncTask<?, ?, ?>>();

	public static TaskManager getInstance() {
		return mInstance;
	}

	public synchronized void addTask(String id, AsyncTask<?, ?, ?> task) {
		mTasks.put(id, task);
	}

	public synchronized void removeTask(String id) {
		mTasks.remove(id);
	}
}
