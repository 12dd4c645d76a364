/*
 * Hands a boolean from one thread to another. Both methods lock the same object, and the flag is
 * never reset, so after the first signal every waitResult returns at once with the latest value.
 */
package com.norratro.utils.android;

/**
 * 結果待ち合わせ
 * One thread waits in waitResult until another calls signal; a signal given before the wait
 * is kept, so waitResult then returns at once.
 */
public class UtilArgument {
	private boolean signaled = false;
	private boolean result = false;

	public synchronized void signal(boolean result) {
		this.result = result;
		this.signaled = true;
		notifyAll();
	}

	/**
	 * @return the value given to signal
	 */
	public synchronized boolean waitResult() {
		// The flag is rechecked after every wake. An interrupt is only logged, so only signal ends
		// the wait.
		while (!signaled) {
			try {
				wait();
			} catch (InterruptedException e) {
				RuntimeLog.d("UtilArgument wait interrupted");
			}
		}
		return result;
	}
}
