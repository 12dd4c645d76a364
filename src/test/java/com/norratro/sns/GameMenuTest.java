package com.norratro.sns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.norratro.GgeeActivity;
import com.norratro.SocialTestSupport;
import com.norratro.vividruntime.gg_1666.InitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {

	@Test(timeout = 120000)
	public void spike() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StubServer server = StubServer.start();
		server.reset();
		Activity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		Intent next = shadowOf(init).getNextStartedActivity();
		SocialTestSupport.signIn(server, "alice@example.com");
		Activity game = Robolectric.buildActivity(GgeeActivity.class, next).setup().get();
		ViewGroup footer = game.findViewById(com.norratro.vividruntime.gg_1666.R.id.ggee_footer);
		long end = System.currentTimeMillis() + 20000;
		while (footer.getChildCount() == 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("FOOTER children " + footer.getChildCount());
		ViewGroup web = game.findViewById(com.norratro.vividruntime.gg_1666.R.id.ggee_game_menu_web_view);
		System.out.println("WEB " + web.getChildCount() + " " + (web.getChildCount() > 0 ? shadowOf((android.webkit.WebView) web.getChildAt(0)).getLastLoadedUrl() : null));
	}
}
