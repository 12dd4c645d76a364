/*
 * Robolectric tests of GgeeUser calls and the access token rules against the stub server, all on
 * the global service. Each test starts its own SDK and signs a user in. Results arrive through
 * Users listeners, whose shared slot the helper await reads. The token from accessToken is passed
 * into every profile or friends call.
 */
package com.norratro;

import static com.norratro.SocialTestSupport.accessToken;
import static com.norratro.SocialTestSupport.await;
import static com.norratro.SocialTestSupport.signIn;
import static com.norratro.SocialTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** Access token, own and other user's profile, friends, profile image, as a game asks for them. */
@RunWith(RobolectricTestRunner.class)
public class GgeeUserTest {

	/** Records what a user listener was told: users on success, the code on failure. */
	static final class Users implements GgeeUserOnUserListener {
		/**
		 * Set by either callback, so a test can await it and tell success from failure by type: a
		 * GgeeUser array or an Integer code.
		 */
		final AtomicReference<Object> result = new AtomicReference<Object>();
		int startIndex;
		int total;

		@Override
		public void onSuccess(int startIndex, int totalResults, GgeeUser[] users) {
			this.startIndex = startIndex;
			this.total = totalResults;
			// A null user array becomes an empty one, so a waiting test can always cast the result
			// to GgeeUser[].
			result.set(users == null ? new GgeeUser[0] : users);
		}

		@Override
		public void onFailure(int code) {
			result.set(code);
		}
	}

	@Test
	public void accessTokenOwnProfileAndImage() throws Exception {
		StubServer server = startSdk(GgeeSdk.SERVICE_ID_GLOBAL);
		String me = signIn(server, "alice@example.com");
		String token = accessToken();
		assertNotNull(token);
		Users l = new Users();
		// The token-only overload returns the signed-in user's own profile.
		GgeeUser.getOnUser(token, l);
		GgeeUser[] users = (GgeeUser[]) await(l.result);
		assertEquals(me, users[0].getUid());
		assertEquals("alice", users[0].getNickname());

		// the profile image, as the game asks for it
		AtomicReference<Object> image = new AtomicReference<Object>();
		GgeeUserOnImageListener il = new GgeeUserOnImageListener() {
			@Override
			public void onSuccess(Bitmap bitmap) {
				image.set(bitmap);
			}

			@Override
			public void onFailure(int code) {
				image.set(code);
			}
		};
		// The small-long size comes back as a 40 by 60 bitmap.
		users[0].getImage(GgeeUser.PictureType.EMO_JOY, GgeeUser.PictureSize.SMALLLONG, GgeeUser.PictureFormat.PNG, il);
		Bitmap bitmap = (Bitmap) await(image);
		assertEquals(40, bitmap.getWidth());
		assertEquals(60, bitmap.getHeight());

		// another user's profile
		String bob = server.userNo("bob@example.com");
		Users other = new Users();
		// The overload that takes a user number first returns that user instead of the token's
		// owner.
		GgeeUser.getOnUser(bob, token, other);
		assertEquals(bob, ((GgeeUser[]) await(other.result))[0].getUid());
	}

	@Test
	public void friendsPage() throws Exception {
		StubServer server = startSdk(GgeeSdk.SERVICE_ID_GLOBAL);
		String me = signIn(server, "alice@example.com");
		for (String name : new String[] {"bob", "carol", "dave"}) {
			server.addFriend(me, server.userNo(name + "@example.com"));
		}
		String token = accessToken();
		Users l = new Users();
		// Start index 2 and count 2 out of three friends: the page begins at the second friend,
		// carol, and the total stays 3.
		new GgeeUser().getFriendsOnUser(token, 2, 2, l);
		GgeeUser[] page = (GgeeUser[]) await(l.result);
		assertEquals(2, l.startIndex);
		assertEquals(3, l.total);
		assertEquals(2, page.length);
		assertEquals("carol", page[0].getNickname());
		assertEquals("dave", page[1].getNickname());
	}

	@Test
	public void failuresReachTheCaller() throws Exception {
		StubServer server = startSdk(GgeeSdk.SERVICE_ID_GLOBAL);
		// the token is refused on the thread that made the SDK, and before sign-in
		try {
			// Each refusal has its own exception type, so a caller can tell a wrong thread from a
			// missing session.
			Network.getAccessToken();
			fail();
		} catch (ApiException expected) {
		}
		try {
			accessToken();
			fail();
		} catch (LoginException expected) {
		}
		signIn(server, "alice@example.com");
		String token = accessToken();
		Users unknown = new Users();
		// Failures reach onFailure as HTTP-style codes: an unknown user gives 404, a count of 0
		// gives 400 and an unknown token gives 401.
		GgeeUser.getOnUser("99999999", token, unknown);
		assertEquals(404, await(unknown.result));
		Users badCount = new Users();
		new GgeeUser().getFriendsOnUser(token, 1, 0, badCount);
		assertEquals(400, await(badCount.result));
		Users badToken = new Users();
		GgeeUser.getOnUser("no-such-token", badToken);
		assertEquals(401, await(badToken.result));
	}
}
