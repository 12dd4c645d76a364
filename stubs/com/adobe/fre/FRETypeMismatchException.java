// Stand-in for the Adobe AIR runtime's checked exception of the same name (com.adobe.fre); the AIR runtime is not available here.
package com.adobe.fre;

public class FRETypeMismatchException extends Exception {
	public FRETypeMismatchException() {
		super();
	}

	public FRETypeMismatchException(String message) {
		super(message);
	}
}
