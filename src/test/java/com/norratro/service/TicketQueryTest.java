/*
 * Drives the ticket page's script bridge directly and checks that the user info it stores is
 * rebuilt into the post data of the next ticket request. A TicketLoaderWebView is loaded with a
 * proxy RpkController. The bridge method is then called by reflection with field codes and values,
 * and ServiceManager.getTicketAddPostData is read under two service types.
 */
package com.norratro.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ProgressBar;

import com.norratro.ticket.RpkController;
import com.norratro.ticket.TicketLoaderWebView;
import com.norratro.ticket.util.TicketLoaderUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * What the ticket page stores through its script bridge comes back in the next login request.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketQueryTest {

	@Test
	public void loginQueryCarriesSessionEmailAndMemberCodeTheTicketPageStored() throws Exception {
		// The data path read below lies under the ticket loader's root directory, and that
		// directory is on external storage, which must be reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ServiceManager.getInstance().setServiceType(2);
		TicketLoaderWebView view = new TicketLoaderWebView(activity);
		// Proxy controller: every boolean method answers false and every other method answers
		// null, so load can run without a real controller.
		RpkController rpk = (RpkController) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RpkController.class }, (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
		view.load(new Intent(), "1666", new ProgressBar(activity), rpk, null);
		Object bridge = shadowOf(view).getJavascriptInterface("vividruntime");
		// The method is looked up on the bridge's runtime class and made accessible, so the call
		// works even if that class is not public.
		Method update = bridge.getClass().getMethod("ticket_updateUserInfo", String.class, String.class);
		update.setAccessible(true);
		// Field code 1 stores the email and code 3 the member code, as the expected post data
		// shows.
		update.invoke(bridge, "1", "a@b.example");
		update.invoke(bridge, "3", "M77");

		String data = TicketLoaderUtil.getOldRootDir() + "/data";
		assertEquals("email=a@b.example&member_code=M77", ServiceManager.getInstance().getTicketAddPostData(new Intent(), data));
		// Code 2 stores the session id, and once stored it comes first in the post data.
		update.invoke(bridge, "2", "s3ss");
		assertEquals("sessionId=s3ss&email=a@b.example&member_code=M77",
				ServiceManager.getInstance().getTicketAddPostData(new Intent(), data));
		// Under service type 1 only the session id is sent; the email and member code are left
		// out.
		ServiceManager.getInstance().setServiceType(1);
		assertEquals("sessionId=s3ss", ServiceManager.getInstance().getTicketAddPostData(new Intent(), data));
	}
}
