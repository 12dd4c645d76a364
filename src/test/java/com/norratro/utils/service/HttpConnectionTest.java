/*
 * Tests HttpConnection against StubServer and, for retries, against a socket server on the
 * loopback address. The open helper sets the retry count and context and requires open to return
 * 0; the method argument is 0 for GET, 1 for HEAD and 2 for POST. body connects and reads the
 * answer chunk by chunk. setUp launches the app so that ServiceEndpoints and ServiceUrls give the
 * staging hosts, and clears cookies so that each test starts without a session.
 */
package com.norratro.utils.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.CookieManager;

import com.norratro.service.ServiceEndpoints;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.PrefStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import stubserver.AppStart;
import stubserver.StubServer;

/**
 * The SDK's HTTP client against the stand-in server of the staging configuration: the query and
 * form it sends, bodies longer than one read, the session cookie, HEAD and error statuses, retries.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
	private StubServer server;
	private Application app;

	@Before
	public void setUp() {
		server = StubServer.start();
		server.reset();
		CookieManager.getInstance().removeAllCookies(null);
		AppStart.launch();
		app = RuntimeEnvironment.getApplication();
	}

	private HttpConnection open(String url, int method, int retries) {
		HttpConnection http = new HttpConnection(0);
		// Tests use -1 for normal requests and 0 for one attempt only; the retry test shows that
		// -1 keeps trying past at least two dropped connections.
		http.setRetries(retries);
		http.setContext(app);
		// open returns 0 on success and a negative code on refusal, for example -17 for an ftp URL
		// below.
		assertEquals(0, http.open(url, 0, method, 0));
		return http;
	}

	/** Connects and reads the body chunk by chunk, as the SDK's callers do. */
	private static String body(HttpConnection http) throws Exception {
		http.connect();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (http.getReadSize() > 0) {
			// getBody is the current chunk and readNextBody moves on, until getReadSize is no
			// longer positive.
			out.write(http.getBody());
			http.readNextBody();
		}
		// The bytes are decoded only after all chunks are joined, so a multi-byte character split
		// across two reads still decodes.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void sendsQueryAndFormAndReadsLongBodies() throws Exception {
		String api = ServiceEndpoints.getInstance().getStore(2) + "game/1.0.0/api/";
		// The session cookie is set on the API base, so the item calls below run as a signed-in
		// user.
		CookieManager.getInstance().setCookie(api, server.signIn("carol@example.com"));
		for (int i = 0; i < 40; i++) {
			server.addItem("BULK" + i, "An item with a name long enough to need several reads " + i, 10 + i);
		}
		server.addItem("剣 1", "Sword", 50);

		// GET: the value is sent encoded; the list is longer than one 4096-byte read
		HttpConnection get = open(api + "item.getInfo?itemCode=剣 1", 0, -1);
		assertEquals("Sword", new JSONObject(body(get)).getJSONObject("item").getString("name"));
		assertEquals(200, get.getResponseCode());
		String list = body(open(api + "item.getList", 0, -1));
		// More than 4096 characters proves that body joined several reads.
		assertTrue(list.length() > 4096);
		// 44 is the 40 bulk items, the non-ASCII item, and the three items the server holds after
		// reset.
		assertEquals(44, new JSONObject(list).getJSONArray("items").length());

		// POST: the form goes in the body; form data is refused on a GET
		HttpConnection post = open(api + "item.getInfo", 2, -1);
		post.setPostKey("itemCode");
		post.setPostValue("ITEM2");
		// ITEM2 is one of the server's own items, priced at 300 coins.
		assertEquals(300, new JSONObject(body(post)).getJSONObject("item").getInt("coinPrice"));
		// setPostKey on a GET connection returns -17 instead of 0, the same code open gives for
		// the ftp URL on the next line.
		assertEquals(-17, open(api + "item.getInfo", 0, 0).setPostKey("itemCode"));
		assertEquals(-17, new HttpConnection(0).open("ftp://stg-g.portal-b.example/x", 0, 0, 0));
	}

	@Test
	public void keepsAndSendsTheSessionCookie() throws Exception {
		String base = ServiceEndpoints.getInstance().getMarket(2) + "app/gs/1.0.0/";
		HttpConnection signIn = open(base + "view/ticket/signIn.html", 2, -1);
		signIn.setPostKey("email");
		signIn.setPostValue("dave@example.com");
		// Posting the email makes the server sign this user in; the session cookie of the answer
		// is then found by SessionCookieUtil for the same base.
		assertTrue(body(signIn).contains("dave"));
		String session = SessionCookieUtil.getKey(app, base, true, false);
		assertTrue(session.startsWith(StubServer.SESSION_COOKIE + "="));
		// The session is also stored in PrefStore under local_lsik, readable with this password.
		assertEquals(session, PrefStore.getString(app, "local_lsik", "nvme0oda4tyu3gjs"));

		// userNo is answered only while the session cookie is sent; once cookies are cleared, the
		// same request gets error P100.
		JSONObject userNo = new JSONObject(body(open(ServiceUrls.getUserNoUrl(), 2, -1)));
		assertEquals(server.userNo("dave@example.com"), userNo.getString("userNo"));
		CookieManager.getInstance().removeAllCookies(null);
		assertEquals("P100", new JSONObject(body(open(ServiceUrls.getUserNoUrl(), 2, -1))).getString("error"));
	}

	@Test
	public void headAndErrorStatusesGiveNoBody() throws Exception {
		// HEAD returns the status and headers, and the body loop reads nothing.
		HttpConnection head = open(ServiceEndpoints.getInstance().getMarket(2) + "app/gs/1.0.0/view/top.html", 1, -1);
		assertEquals("", body(head));
		assertEquals(200, head.getResponseCode());
		assertTrue(head.getHeader("content-type").startsWith("text/html"));

		HttpConnection missing = open(ServiceEndpoints.getInstance().getJacket(1)
				+ "jacket/1.0.0/rest/versionInfo/2/1666/301", 0, -1);
		assertEquals("", body(missing));
		assertEquals(404, missing.getResponseCode());
	}

	@Test
	public void retriesWhenTheConnectionDrops() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below with getLocalPort.
		try (ServerSocket flaky = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread answer = new Thread(() -> {
				try {
					for (int i = 0; ; i++) {
						try (Socket s = flaky.accept()) {
							// i counts every accepted connection across the three requests: 0 and
							// 1 close unanswered, 2 answers the header request, 3 and 4 drop, 5
							// answers the plain request, and 6 drops the single attempt.
							if (i % 3 == 2) {
								// every third connection is answered: "id" when the request has an X-Id header
								byte[] request = new byte[4096];
								String text = new String(request, 0, s.getInputStream().read(request), StandardCharsets.US_ASCII);
								OutputStream out = s.getOutputStream();
								out.write(("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n"
										+ (text.contains("X-Id: 7") ? "id" : "ok")).getBytes(StandardCharsets.US_ASCII));
								out.flush();
							}
						}
					}
				} catch (Exception closed) {
					// the test is over
				}
			});
			// The daemon flag keeps the endless accept loop from holding the JVM; closing the
			// socket when the try block ends makes accept throw and ends the loop.
			answer.setDaemon(true);
			answer.start();
			String url = "http://localhost:" + flaky.getLocalPort() + "/";
			// the retry sends the header added to the first attempt
			HttpConnection withHeader = open(url, 0, -1);
			// The header is given without a space after the colon, yet the server finds "X-Id: 7",
			// so the request carries it with a space, on the retry as well.
			withHeader.addHeader("X-Id:7");
			assertEquals("id", body(withHeader));
			assertEquals("ok", body(open(url, 0, -1)));
			// With 0 retries there is one attempt; connection 6 is dropped, so the body is empty
			// and the response code is -1.
			HttpConnection once = open(url, 0, 0);
			assertEquals("", body(once));
			assertEquals(-1, once.getResponseCode());
		}
	}
}
