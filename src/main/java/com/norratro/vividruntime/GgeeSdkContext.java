/*
 * Adobe AIR native-extension context that exposes one dispatcher function and holds no state.
 */
package com.norratro.vividruntime;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.norratro.vividruntime.functions.GgeeSdkFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The extension's context: its one function, "GgeeSdkFunction", is the dispatcher of every
 * operation (args[0] selects it).
 */
public class GgeeSdkContext extends FREContext {

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		// The map key is the name the ActionScript side passes to call, so renaming it breaks
		// every call from the extension.
		functions.put("GgeeSdkFunction", new GgeeSdkFunction());
		return functions;
	}

	@Override
	public void dispose() {

	}
}
