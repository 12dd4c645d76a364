/*
 * Exercises the login page's script bridge and web view client the way the page's script would,
 * through StartChain on a device backed by the stub server. Setup launches the app, which shows
 * the login screen, and finds its TicketLoaderWebView. Each test then calls bridge methods and
 * checks the screen's state, the intents it starts, or the POST body of the next launch.
 */
package com.norratro.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import com.norratro.StartChain;
import com.norratro.service.ServiceManager;
import com.norratro.ticket.util.TicketLoaderUtil;
import com.norratro.vividruntime.gg_1666.ExtensionAppEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import stubserver.StubServer;

/**
 * The login page's bridge ("vividruntime") as the page's script calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketLoaderWebViewTest {
	private StubServer server;
	private Activity login;
	private TicketLoaderWebView page;

	@Before
	public void setUp() throws Exception {
		server = StartChain.device();
		login = StartChain.launch().get();
		page = StartChain.find(login.getWindow().getDecorView(), TicketLoaderWebView.class);
	}

	@Test
	public void userInfoGoesIntoTheNextLoginAndFinishCloses() throws Exception {
		// Field codes 1, 3 and 2 store the email, the member code and the session id;
		// ticket_finish then closes the login screen.
		StartChain.js(page, "ticket_updateUserInfo", "1", "alice@example.com");
		StartChain.js(page, "ticket_updateUserInfo", "3", "M-77");
		StartChain.js(page, "ticket_updateUserInfo", "2", "lsik42");
		StartChain.js(page, "ticket_finish");
		assertTrue(login.isFinishing());

		Activity again = StartChain.launch().get();
		StartChain.PostingWebView next = Shadow
				.extract(StartChain.find(again.getWindow().getDecorView(), TicketLoaderWebView.class));
		// The next login POST ends with the stored values in the order session, email, member
		// code, URL-encoded so the @ becomes %40.
		assertTrue(next.postedBody, next.postedBody.endsWith("&sessionId=lsik42&email=alice%40example.com&member_code=M-77"));
	}

	@Test
	public void pageOfTheSignedInUserSharesItsSession() throws Exception {
		// Login sharing is false at first and becomes true once, after sign-in, a page under the
		// ticket server starts loading.
		assertFalse(TicketLoaderUtil.isLoginShareData(login));
		StartChain.signIn(server, "shared@example.com");
		String ticket = ServiceManager.getInstance().getServerAddress();
		shadowOf(page).getWebViewClient().onPageStarted(page, ticket + "view/ticket/top.html", null);
		assertTrue(TicketLoaderUtil.isLoginShareData(login));
	}

	@Test
	public void launchGameStartsTheGameWithItsFirstStartExtras() throws Exception {
		StartChain.js(page, "ticket_launchGame");
		assertTrue(login.isFinishing());
		// The game start is a MAIN intent to ExtensionAppEntry, marked as a first start and
		// carrying the current process id.
		Intent play = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, play.getAction());
		assertEquals(ExtensionAppEntry.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getBooleanExtra("first", false));
		assertEquals(Process.myPid(), play.getIntExtra("pid", -1));
		// the game runs: it does not hand over to InitActivity again
		Activity game = StartChain.start(play, false).get();
		assertFalse(game.isFinishing());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void showGameMenuAndAccountSettingOpenTheirPages() throws Exception {
		StartChain.js(page, "ticket_showGameMenu");
		String menu = "file:///android_asset/ggee/webview/en/view/menu.html";
		assertEquals(menu, shadowOf(page).getLastLoadedUrl());
		// Opening the asset shows the menu page is bundled; the call throws if the file is absent.
		login.getAssets().open(menu.substring("file:///android_asset/".length())).close();

		StartChain.js(page, "ticket_accountSetting");
		StartChain.PostingWebView posted = Shadow.extract(page);
		// Account settings are posted to the ticket server's account page, with the app id inside
		// the body.
		assertEquals(ServiceManager.getInstance().getServerAddress() + "view/ticket/accountTop.html", posted.postedUrl);
		assertTrue(posted.postedBody, posted.postedBody.contains("&applicationId=1666&"));
	}
}
