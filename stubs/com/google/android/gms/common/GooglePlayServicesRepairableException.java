// Stand-in for Google Play services (com.google.android.gms.common): thrown when the installed Play
// services package cannot serve the request but could be updated or enabled.
package com.google.android.gms.common;

/**
 * Unlike Play services, no getIntent for repair.
 */
public class GooglePlayServicesRepairableException extends Exception {
	private final int connectionStatusCode;

	public GooglePlayServicesRepairableException(int connectionStatusCode, String msg) {
		super(msg);
		this.connectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return connectionStatusCode;
	}
}
