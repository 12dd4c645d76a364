/*
 * Robolectric tests of GgeeInvite against the stub server. Every call answers asynchronously
 * through one listener that stores its arguments in result. next waits for them with
 * SocialTestSupport.await and then clears the slot, so calls must be made and awaited one at a
 * time. setUp leaves alice signed in with three friends, of whom only carol has obtained an access
 * token.
 */
package com.norratro;

import static com.norratro.SocialTestSupport.accessToken;
import static com.norratro.SocialTestSupport.await;
import static com.norratro.SocialTestSupport.signIn;
import static com.norratro.SocialTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * Friends who have not played yet, invites to them, the invite page info and thumbnails, on the
 * Japan service (the one with a social-game API host).
 */
@RunWith(RobolectricTestRunner.class)
public class GgeeInviteTest {
	private StubServer server;
	private String me;
	private final GgeeInvite invite = new GgeeInvite();
	/**
	 * Holds the arguments of the latest listener callback, as code first and then the call's other
	 * values.
	 */
	private final AtomicReference<Object[]> result = new AtomicReference<Object[]>();

	@Before
	public void setUp() throws Exception {
		server = startSdk(GgeeSdk.SERVICE_ID_JAPAN);
		// carol has played the app (she got an access token for it), bob and dave have not
		signIn(server, "carol@example.com");
		accessToken();
		// Signed in last, so alice's session is the one the invite calls use; me is her user
		// number.
		me = signIn(server, "alice@example.com");
		for (String name : new String[] {"bob", "carol", "dave"}) {
			// Friendships are made on the server directly, so all three are friends whatever their
			// play state.
			server.addFriend(me, server.userNo(name + "@example.com"));
		}
		invite.setListener(new GgeeInviteListener() {
			@Override
			public void onGetNotPlayFriendsResult(int code, List<GgeeInviteFriendInfo> friends, int count) {
				result.set(new Object[] {code, friends, count});
			}

			@Override
			public void onSendInvitesionToFriendsResult(int code) {
				result.set(new Object[] {code});
			}

			@Override
			public void onRequestInfoResult(int code, GgeeInviteInfo info) {
				result.set(new Object[] {code, info});
			}
		});
	}

	private Object[] next() {
		Object[] r = await(result);
		result.set(null);
		return r;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void listsFriendsNotPlayingAndInvitesThem() {
		// Limit 15 from offset 0 with the large thumbnail field: the two friends without a token
		// come back in order, and the count is 2.
		invite.getNotPlayFriends(15, 0, Arrays.asList(GgeeInvite.GET_INVITE_FIELDS_THUMBNAIL_LARGE));
		Object[] r = next();
		assertEquals(0, r[0]);
		assertEquals(2, r[2]);
		List<GgeeInviteFriendInfo> friends = (List<GgeeInviteFriendInfo>) r[1];
		assertEquals("bob", friends.get(0).getNickname());
		assertEquals("dave", friends.get(1).getNickname());
		// Only the fields asked for are filled, so the small thumbnail URL stays null.
		assertNotNull(friends.get(1).getThumbnailUrl(GgeeInviteFriendInfo.THUMBNAIL_SIZE_LARGE));
		assertNull(friends.get(1).getThumbnailUrl(GgeeInviteFriendInfo.THUMBNAIL_SIZE_SMALL));

		// limit 1 from offset 2: dave alone
		invite.getNotPlayFriends(1, 2, null);
		r = next();
		assertEquals(Arrays.asList("dave"), Arrays.asList(((List<GgeeInviteFriendInfo>) r[1]).get(0).getNickname()));

		// Invites only the second listed friend; the server records sender, receiver and message
		// for each invite.
		invite.sendInvitesionToFriends("Come and play", friends.subList(1, 2));
		assertEquals(0, next()[0]);
		List<Map<String, String>> sent = server.getInvites();
		assertEquals(1, sent.size());
		assertEquals(me, sent.get(0).get("from"));
		assertEquals(friends.get(1).getUid(), sent.get(0).get("to"));
		assertEquals("Come and play", sent.get(0).get("message"));
	}

	@Test
	public void invitePageInfoCarriesTheUsersCode() {
		// The info URL ends with the invite code the server makes for this user and app 1666, and
		// the message names the user.
		invite.requestInfo(GgeeInvite.SNS_TYPE_FACEBOOK);
		Object[] r = next();
		assertEquals(0, r[0]);
		GgeeInviteInfo info = (GgeeInviteInfo) r[1];
		assertEquals(GgeeInvite.SNS_TYPE_FACEBOOK, info.getSnsType());
		assertTrue(info.getUrl(), info.getUrl().endsWith("iv=" + server.createInviteCode(me, "1666")));
		assertTrue(info.getMessage().contains("alice"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void thumbnailOfAFriend() {
		// The large thumbnail field is asked for so the friend's large URL is filled in.
		invite.getNotPlayFriends(15, 1, Arrays.asList(GgeeInvite.GET_INVITE_FIELDS_THUMBNAIL_LARGE));
		GgeeInviteFriendInfo bob = ((List<GgeeInviteFriendInfo>) next()[1]).get(0);
		AtomicReference<Object[]> image = new AtomicReference<Object[]>();
		// One listener collects code, bitmap and URL for both sizes tried below.
		GgeeGetThumbnailImageListener l = (code, bitmap, url) -> image.set(new Object[] {code, bitmap, url});
		bob.getThumbnailImage(GgeeInviteFriendInfo.THUMBNAIL_SIZE_LARGE, l);
		Object[] r = await(image);
		assertEquals(0, r[0]);
		assertEquals(160, ((Bitmap) r[1]).getWidth());
		// The callback gets back the URL it loaded from, equal to the one the friend info holds.
		assertEquals(bob.getThumbnailUrl(GgeeInviteFriendInfo.THUMBNAIL_SIZE_LARGE), r[2]);
		// a size that was not asked for has no url
		image.set(null);
		bob.getThumbnailImage(GgeeInviteFriendInfo.THUMBNAIL_SIZE_SMALL, l);
		// A size with no URL is reported through the listener with -5 rather than thrown.
		assertEquals(-5, await(image)[0]);
		try {
			// A missing listener, by contrast, throws IllegalArgumentException at the call.
			bob.getThumbnailImage(null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void badArgumentsAndNoFriendsLeft() {
		// Limit 16 and a negative offset are both refused with -5 through the listener, not by an
		// exception.
		invite.getNotPlayFriends(16, 0, null);
		assertEquals(-5, next()[0]);
		invite.getNotPlayFriends(15, -1, null);
		assertEquals(-5, next()[0]);
		// A message of 141 characters is refused, as is an empty friend list below.
		invite.sendInvitesionToFriends(new String(new char[141]).replace('\0', 'x'),
				Arrays.asList(new GgeeInviteFriendInfo("{\"id\":\"1\",\"nickname\":\"n\",\"thumbnailUrl\":\"u\"}")));
		assertEquals(-5, next()[0]);
		invite.sendInvitesionToFriends("hi", Collections.<GgeeInviteFriendInfo>emptyList());
		assertEquals(-5, next()[0]);
		// 4 is not an accepted SNS type, so the info request is refused with -5.
		invite.requestInfo(4);
		assertEquals(-5, next()[0]);

		// everyone has played now: 404, an empty first page, and a later page is out of range
		for (String name : new String[] {"bob", "dave"}) {
			signIn(server, name + "@example.com");
			try {
				// accessToken throws a checked exception, which is wrapped because this test
				// method declares no throws clause.
				accessToken();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		// Signs alice back in so the next requests are made as her.
		signIn(server, "alice@example.com");
		invite.getNotPlayFriends(15, 0, null);
		Object[] r = next();
		assertEquals(0, r[0]);
		assertTrue(((List<GgeeInviteFriendInfo>) r[1]).isEmpty());
		// With no one left to list, offset 2 is out of range and refused, while offset 0 gives an
		// empty success.
		invite.getNotPlayFriends(15, 2, null);
		assertEquals(-5, next()[0]);
	}
}
