/*
 * Registers an AIR native extension whose contexts all resolve to one lazily made
 * AndroidExtensionContext, which exposes a single function to ActionScript. createContext fills
 * the static context and RequestEvent posts status events through it, so events can only flow once
 * the runtime has asked for a context.
 */
package com.valtavo;

import java.util.HashMap;
import java.util.Map;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.valtavo.functions.AndroidExtensionFunction;

/**
 * Entry point of the extension: its one context maps "AndroidExtensionFunction" to the single
 * dispatcher, and RequestEvent sends status events to ActionScript through it.
 */
public class AndroidExtension implements FREExtension {
	/**
	 * Set by the first createContext call and never cleared, not even by either dispose method.
	 */
	public static FREContext context = null;

	@Override
	public void initialize() {

	}

	@Override
	public FREContext createContext(String contextType) {
		// Every context type shares this one static context, so the static RequestEvent can reach it.
		if (context == null) {
			context = new AndroidExtensionContext();
		}
		return context;
	}

	@Override
	public void dispose() {

	}

	public static void RequestEvent(String code, String status) {
		// Events sent before any context exists are dropped.
		if (context != null) {
			context.dispatchStatusEventAsync(code, status);
		}
	}

	/**
	 * The extension's context, with its one function.
	 */
	static class AndroidExtensionContext extends FREContext {
		@Override
		public Map<String, FREFunction> getFunctions() {
			// A new map is built on each call, keyed by the name that ActionScript passes to call
			// the function.
			Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
			functions.put("AndroidExtensionFunction", new AndroidExtensionFunction());
			return functions;
		}

		@Override
		public void dispose() {

		}
	}
}
