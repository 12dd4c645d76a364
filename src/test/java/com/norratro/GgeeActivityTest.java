package com.norratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.norratro.ticket.TicketLoaderWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartChain.PostingWebView.class)
public class GgeeActivityTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		server = StartChain.device();
	}

	@Test
	public void launcherShowsTheLoginPageWithoutASession() throws Exception {
		Activity screen = StartChain.launch();
		assertTrue(screen instanceof GgeeActivity);
		TicketLoaderWebView page = StartChain.find(screen.getWindow().getDecorView(), TicketLoaderWebView.class);
		assertNotNull(page);
		StartChain.PostingWebView shadow = Shadow.extract(page);
		System.out.println("POST " + shadow.postedUrl + " " + shadow.postedBody);
	}
}
