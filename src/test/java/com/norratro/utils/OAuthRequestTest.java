/*
 * Exercises the SDK's OAuth-signed requests against StubServer, which is given the consumer key
 * and secret before each test so that it can check signatures. setUp clears cookies and launches
 * the app so that ServiceManager and ServiceEndpoints give the server addresses. signIn then puts
 * the session cookie on the server address, which is what Network.getAccessToken needs to find a
 * user. offUiThread runs SDK calls on a worker thread and rethrows their own exception. balance
 * reads a store API answer through HttpConnection the way the SDK's callers do.
 */
package com.norratro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.CookieManager;

import com.norratro.ApiException;
import com.norratro.LoginException;
import com.norratro.Network;
import com.norratro.service.ServiceEndpoints;
import com.norratro.service.ServiceManager;
import com.norratro.utils.service.HttpConnection;
import com.norratro.webapi.BalanceResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubserver.AppStart;
import stubserver.StubServer;

/**
 * The OAuth 1.0 requests of the SDK (OAuthRequest + HttpRequest), signed with the consumer key and
 * secret of ggee_config and checked by the stand-in server: the access token that
 * Network.getAccessToken fetches, and the signed GET with a query that the friends list uses.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthRequestTest {
	private static final String KEY = "gg1666-consumer-key";
	private static final String SECRET = "gg1666-consumer-secret";

	private StubServer server;

	@Before
	public void setUp() {
		server = StubServer.start();
		server.reset();
		// Tests below switch to a mismatched consumer to provoke signature failures; this line
		// restores the matching pair before each test.
		server.setConsumer(KEY, SECRET);
		CookieManager.getInstance().removeAllCookies(null);
		AppStart.launch();
	}

	/** The ticket login page has signed this user in. */
	private void signIn(String email) {
		CookieManager.getInstance().setCookie(ServiceManager.getInstance().getServerAddress(),
				server.signIn(email) + "; Secure");
	}

	/** Runs the call on a thread of its own, as the SDK requires for its network calls. */
	private static <T> T offUiThread(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		try {
			// The 60-second limit turns a hung network call into a TimeoutException instead of a
			// stuck test.
			return task.get(60, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// Unwrapping the cause lets tests catch the SDK's own ApiException or LoginException
			// rather than ExecutionException.
			throw (Exception) e.getCause();
		}
	}

	private static BalanceResponse balance(String token) throws Exception {
		HttpConnection http = new HttpConnection(0);
		http.setContext(RuntimeEnvironment.getApplication());
		// The third argument 0 selects GET, as in HttpConnectionTest, where 1 is HEAD and 2 is
		// POST.
		http.open(ServiceEndpoints.getInstance().getStore(2) + "game/1.0.0/api/user.getCoinBalance?accessToken=" + token,
				0, 0, 0);
		http.connect();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// getReadSize is the length of the current chunk; each chunk is appended and the next one
		// read until the size is no longer positive, so a body longer than one read arrives whole.
		while (http.getReadSize() > 0) {
			body.write(http.getBody());
			http.readNextBody();
		}
		return new BalanceResponse(body.toString("UTF-8"));
	}

	@Test
	public void accessTokenComesFromTheServerAndOpensTheStore() throws Exception {
		signIn("erin@example.com");
		server.addCoins(server.userNo("erin@example.com"), 1200);
		// The token must be fetched off the UI thread; the second test shows that a direct call
		// throws ApiException.
		String token = offUiThread(Network::getAccessToken);
		assertNotNull(token);

		BalanceResponse balance = balance(token);
		assertTrue(balance.isSuccess());
		balance.parse();
		// The 1200 coins come back as text with a grouping comma, not as a plain number.
		assertEquals("1,200", balance.getBalance());
		// a token the server never issued gets the store's error form
		BalanceResponse unknown = balance("0123456789abcdef");
		assertFalse(unknown.isSuccess());
		assertEquals("P101", unknown.getErrorCode());
	}

	@Test
	public void accessTokenNeedsABackgroundThreadALoginAndTheRightSecret() throws Exception {
		try {
			// Robolectric runs tests on the main thread, so this direct call is made from the UI
			// thread the SDK refuses.
			Network.getAccessToken();
			fail("allowed on the UI thread");
		} catch (ApiException expected) {
			// the SDK's own rule
		}
		try {
			offUiThread(Network::getAccessToken);
			fail("allowed without a login");
		} catch (LoginException expected) {
			// no session: no user number
		}
		signIn("frank@example.com");
		server.setConsumer(KEY, "another-secret");
		// With a secret that does not match the server's, the signature is rejected and
		// getAccessToken returns null rather than throwing.
		assertNull(offUiThread(Network::getAccessToken));
		server.setConsumer("another-key", SECRET);
		// A wrong key with the right secret fails the same way.
		assertNull(offUiThread(Network::getAccessToken));
	}

	@Test
	public void signedGetCarriesItsQueryInTheSignature() throws Exception {
		// This user number is passed into the signature and is also whose friends the server
		// returns.
		String me = server.userNo("gina@example.com");
		server.addFriend(me, server.userNo("hank@example.com"));
		// the friends list's request; service 2 names no social-game API host ("not_support"), and the
		// stand-in routes by path, so it goes to the jacket host here
		String url = ServiceEndpoints.getInstance().getJacket(1) + "os/v1/rest/invite/@me/@self/@app";
		// The signer gets the query as name=value strings, and they must equal the query appended
		// to the URL below, because the server checks the signature against the URL it receives.
		List<String> query = Arrays.asList("startIndex=1", "count=5");

		OAuthRequest signed = new OAuthRequest();
		// 0 means the header was built; getAuthorization then hands it to HttpRequest.
		assertEquals(0, signed.buildAuthHeaderWithParams("GET", url, query, me, KEY, SECRET));
		HttpRequest friends = new HttpRequest(RuntimeEnvironment.getApplication(), url + "?startIndex=1&count=5",
				signed.getAuthorization(), null, "GET");
		friends.setContentType(1);
		// execute returns an int: 0 when the request succeeded, and the HTTP status, 401 below,
		// when the server refused it.
		assertEquals(0, (int) offUiThread(() -> friends.execute(null)));
		assertEquals("hank", new JSONObject(friends.getResponseBody()).getJSONArray("entry").getJSONObject(0)
				.getString("nickname"));

		// the same header with another query is refused
		HttpRequest changed = new HttpRequest(RuntimeEnvironment.getApplication(), url + "?startIndex=1&count=6",
				signed.getAuthorization(), null, "GET");
		// Only count changed, from 5 to 6, yet the answer is 401, which shows that the query is
		// part of what was signed.
		assertEquals(401, (int) offUiThread(() -> changed.execute(null)));
	}

	@Test
	public void bufferModeNamedAtRunTimeGivesTheBytes() throws Exception {
		// A StringBuilder result is a new String object, not the interned literal, so this passes
		// only if HttpRequest compares the mode by content.
		String mode = new StringBuilder("BUFFER").toString();
		HttpRequest page = new HttpRequest(RuntimeEnvironment.getApplication(),
				ServiceEndpoints.getInstance().getMarket(2) + "app/gs/1.0.0/view/top.html", null, null, "GET");
		assertEquals(0, (int) offUiThread(() -> page.execute(mode)));
		// In this mode the response is kept as bytes, read back with getResponseBytes.
		assertNotNull(page.getResponseBytes());
	}
}
