/*
 * Keeps one shared FREContext, created on the first createContext call and returned for every
 * later context type. RequestEvent sends a code and status pair through it as an async status
 * event, and does nothing while no context exists.
 */
package com.norratro.vividruntime;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class GgeeSdkAPIExtension implements FREExtension {
	public static FREContext context = null;
	
	
	@Override
	public void initialize() {

	}
	
    @Override
    public FREContext createContext(String contextType) {
		if (context == null) {
			context = new GgeeSdkContext();
		}
		return context;
    }
	
	@Override
	public void dispose() {

	}
	
    public static void RequestEvent(String code , String status){
        if(context != null){
            context.dispatchStatusEventAsync(code, status);
        }
    }

}
