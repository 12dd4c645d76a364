/*
 * Gives AsyncTask subclasses executeEX, which picks how the task starts from the platform level
 * and returns the task itself for chaining.
 */
package com.norratro.vividruntime;

import android.os.AsyncTask;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.concurrent.Executor;

public abstract class WrapperAsyncTask<Params , Progress , Result> extends AsyncTask<Params, Progress, Result> {
	
	// Above API level 10, runs on the thread pool executor, looked up by reflection
	public final AsyncTask<Params, Progress, Result> executeEX (Params... params) 
	{
		try {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 ) {
				this.execute(params);
			}else{
				// super.getClass() is the runtime class, so the inherited public executeOnExecutor
				// and THREAD_POOL_EXECUTOR are found by name. An exception in either branch is
				// caught and ignored, and the task is returned regardless.
				Method method = super.getClass().getMethod("executeOnExecutor", 
											java.util.concurrent.Executor.class,
											Object[].class);
				Executor exec = (Executor) super.getClass().
										getField("THREAD_POOL_EXECUTOR"). 
										get(null);	
				method.invoke(this, exec,params);
			}
		} catch ( Exception e ) {

		}
		
		return this;
		
	}
}
