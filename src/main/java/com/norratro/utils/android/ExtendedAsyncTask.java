/*
 * AsyncTask base adding executeEX, which starts the task on the shared pool instead of the serial
 * default executor.
 */
package com.norratro.utils.android;

import android.os.AsyncTask;

/**
 * AsyncTask that runs on the shared thread pool, so tasks run in parallel on every API level.
 */
public abstract class ExtendedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	public final AsyncTask<Params, Progress, Result> executeEX(Params... params) {
		// As with execute, each instance may be started only once, from the UI thread.
		return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
