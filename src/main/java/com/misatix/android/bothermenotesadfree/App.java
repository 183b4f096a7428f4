package com.misatix.android.bothermenotesadfree;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

/**
 * The application: gives every part the application context and runs the background tasks.
 */
public class App extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored only here, so App.getContext() returns null until the application has been
		// created; static helpers such as alarmIntent and requestToast read it.
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * runs a task on the thread pool, so tasks started together don't wait for each other
	 */
	public static void startAsyncTask(AsyncTask<Void, ?, ?> task) {
		// The thread pool runs tasks in parallel; plain execute() runs them one after another on a
		// single background thread.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
