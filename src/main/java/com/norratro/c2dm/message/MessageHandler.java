/*
 * Chains intent handlers: each handler either handles an intent or forwards it to the next one,
 * and the last handler logs when no handler accepts it. Subclasses supply the test and the
 * handling.
 */
package com.norratro.c2dm.message;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.norratro.utils.android.RuntimeLog;

/**
 * gcm intent handling. Passes an intent on to the next handler when it cannot handle it.
 */
public abstract class MessageHandler {

	protected Context context;
	protected Handler handler;
	/**
	 * With no handler set, the chain ends here.
	 */
	private MessageHandler nextHandler;

	public MessageHandler(final Context context, final Handler handler) {
		nextHandler = null;
		this.context = context;
		this.handler = handler;
	}

	/**
	 * This method is final, so subclasses can't change the test, handle, forward order.
	 */
	public final void putIntent(final Intent intent) {
		if ( canHandle(intent) ) {
			handle(intent);
		} else if ( null != nextHandler ) {
			nextHandler.putIntent(intent);
		} else {
			RuntimeLog.d("putIntent: impossible all.");
		}
	}

	protected abstract boolean canHandle(final Intent intent);
	protected abstract void handle(final Intent intent);
}
