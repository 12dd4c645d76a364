// Stand-in for the Adobe AIR runtime's checked exception of the same name (com.adobe.fre); the AIR runtime is not available here.
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
	public FREWrongThreadException() {
		super();
	}

	public FREWrongThreadException(String message) {
		super(message);
	}
}
