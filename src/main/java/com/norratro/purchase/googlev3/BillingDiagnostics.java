/*
 * Static helpers that write billing failure warnings to the runtime log under a common prefix; the
 * private constructor prevents instances.
 */
package com.norratro.purchase.googlev3;

import com.norratro.utils.android.RuntimeLog;

/**
 * Reports billing failures to the log.
 */
final class BillingDiagnostics {

	private BillingDiagnostics() {
	}

	static void report(String message) {
		RuntimeLog.w("billing failure: " + message);
	}

	static void reportRemoteException() {
		RuntimeLog.w("billing failure: the billing service was disconnected");
	}

	static void reportRuntimeException() {
		RuntimeLog.w("billing failure: runtime exception");
	}
}
