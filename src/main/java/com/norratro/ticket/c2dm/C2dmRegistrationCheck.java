/*
 * Decides whether C2DM registration may go ahead. isCheckRegister runs four checks in order: the
 * receive permission, the OS version, a login session and the receiver class. It logs the first
 * failure and returns false there, and returns true only when all four pass.
 */
package com.norratro.ticket.c2dm;

import android.content.Context;
import android.os.Build;

import com.norratro.c2dm.C2dmStatusChecker;
import com.norratro.service.ServiceManager;
import com.norratro.ticket.util.TicketLoaderUtil;
import com.norratro.utils.android.AssetUtil;
import com.norratro.utils.android.RuntimeLog;

public class C2dmRegistrationCheck extends C2dmStatusChecker {

	@Override
	public boolean isCheckRegister(Context context)
	{
		if ( !AssetUtil.checkPermission( context, context.getPackageName(), "com.google.android.c2dm.permission.RECEIVE" ) )
		{
			RuntimeLog.d( "c2dm isCheckRegister: permission error" );
			return false;
		}
		// FROYO is API level 8, so devices below it fail this check.
		if ( Build.VERSION_CODES.FROYO > Build.VERSION.SDK_INT )
		{
			RuntimeLog.d( "c2dm isCheckRegister: adnrdoid version error" );
			return false;
		}
		// Login is judged by the session cookie for the server address.
		if(!TicketLoaderUtil.isLogin(context, ServiceManager.getInstance().getServerAddress())){
			RuntimeLog.d( "c2dm isCheckRegister: not login error" );
			return false;		
		}
		if ( !AssetUtil.hasReceiver( context, "com.norratro.c2dm.C2DMBroadcastReceiver" ) )
		{
			RuntimeLog.d( "c2dm isCheckRegister: receiver class error" );
			return false;
		}

		return true;
	}

}
