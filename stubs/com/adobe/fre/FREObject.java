// Stand-in for the Adobe AIR runtime's value wrapper (com.adobe.fre): it holds a String, int,
// boolean or double and refuses to read it as another type.
package com.adobe.fre;

public class FREObject {
	private final Object value;

	protected FREObject(Object value) {
		this.value = value;
	}

	/**
	 * Never throws FREWrongThreadException in this stub, on any thread, unlike the AIR runtime,
	 * which throws it for calls made off the thread of the extension call.
	 */
	public static FREObject newObject(String value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(int value) throws FREWrongThreadException {
		return new FREObject(Integer.valueOf(value));
	}

	public static FREObject newObject(boolean value) throws FREWrongThreadException {
		return new FREObject(Boolean.valueOf(value));
	}

	public static FREObject newObject(double value) throws FREWrongThreadException {
		return new FREObject(Double.valueOf(value));
	}

	public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException, IllegalStateException {
		return (String) as(String.class);
	}

	public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException, IllegalStateException {
		if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
			return ((Double) value).intValue();
		}
		return (Integer) as(Integer.class);
	}

	public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException, IllegalStateException {
		return (Boolean) as(Boolean.class);
	}

	public double getAsDouble() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException, IllegalStateException {
		if (value instanceof Integer) {
			return (Integer) value;
		}
		return (Double) as(Double.class);
	}

	private Object as(Class<?> type) throws FRETypeMismatchException, FREInvalidObjectException {
		if (value == null) {
			throw new FREInvalidObjectException("null object");
		}
		if (!type.isInstance(value)) {
			throw new FRETypeMismatchException(value.getClass().getSimpleName() + " is not " + type.getSimpleName());
		}
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
