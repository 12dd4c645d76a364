/*
 * Robolectric tests of GgeeLeaderboard and the older Leaderboard API against the stub server. Both
 * listener callbacks fill one shared result slot, which next awaits and clears, so requests go one
 * at a time. submit and scores wrap a call together with its success check. Users sign in in turn
 * before submitting, so whoever signed in last is the self of later score reads.
 */
package com.norratro;

import static com.norratro.SocialTestSupport.accessToken;
import static com.norratro.SocialTestSupport.await;
import static com.norratro.SocialTestSupport.signIn;
import static com.norratro.SocialTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.norratro.vividruntime.gg_1666.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * Leaderboards on the Japan service: the id from the game's XML, scores submitted and read back
 * ranked (self, friends, all; daily, weekly, all time), the legacy jacket ranking.
 */
@RunWith(RobolectricTestRunner.class)
public class GgeeLeaderboardTest {
	private StubServer server;
	private String board;
	private final GgeeLeaderboard leaderboard = new GgeeLeaderboard();
	private final AtomicReference<Object[]> result = new AtomicReference<Object[]>();

	@Before
	public void setUp() throws Exception {
		server = startSdk(GgeeSdk.SERVICE_ID_JAPAN);
		// the staging build reads the sandbox section
		board = new GgeeLeaderboardIdManager(RuntimeEnvironment.getApplication(), R.xml.ggee_leaderboard)
				.getLeaderboardId("stage2");
		leaderboard.setListener(new GgeeLeaderboardListener() {
			@Override
			public void onSubmitScoreResult(int code) {
				result.set(new Object[] {code});
			}

			@Override
			public void onGetScoresResult(int code, GgeeLeaderboardScoreTable table) {
				result.set(new Object[] {code, table});
			}
		});
	}

	private Object[] next() {
		Object[] r = await(result);
		result.set(null);
		return r;
	}

	/**
	 * Signs the user in first so the score is stored as theirs, then checks that the submit
	 * succeeded.
	 */
	private void submit(String email, long score) {
		signIn(server, email);
		leaderboard.submitScore(board, score);
		assertEquals(0, next()[0]);
	}

	/**
	 * Checks the request succeeded and returns its table; the fields varargs become the list of
	 * extras to fill, and an empty list asks for none.
	 */
	private GgeeLeaderboardScoreTable scores(int selecter, int period, int offset, int limit, Integer... fields) {
		leaderboard.getScores(board, selecter, period, offset, limit, Arrays.asList(fields));
		Object[] r = next();
		assertEquals(0, r[0]);
		return (GgeeLeaderboardScoreTable) r[1];
	}

	@Test
	public void leaderboardIdsComeFromTheServerTypeSection() throws Exception {
		assertEquals("lb-sandbox-stage2", board);
		GgeeLeaderboardIdManager ids = new GgeeLeaderboardIdManager(RuntimeEnvironment.getApplication(),
				R.xml.ggee_leaderboard);
		assertEquals("lb-sandbox-stage1", ids.getLeaderboardId("stage1"));
		// A key with no mapping gives null rather than an exception.
		assertNull(ids.getLeaderboardId("stage3"));
		try {
			// Reading an XML file that is not a leaderboard mapping makes the constructor throw
			// XmlPullParserException.
			new GgeeLeaderboardIdManager(RuntimeEnvironment.getApplication(), R.xml.ggee_config);
			fail();
		} catch (XmlPullParserException expected) {
		}
	}

	@Test
	public void submittedScoresAreRankedPerSelection() {
		String me = server.userNo("alice@example.com");
		// Only bob is made alice's friend, so the friend ranking holds just the two of them.
		server.addFriend(me, server.userNo("bob@example.com"));
		submit("carol@example.com", 900);
		submit("bob@example.com", 500);
		submit("alice@example.com", 300);
		// A later lower score does not replace the higher one, so alice's self score below is
		// still 300.
		submit("alice@example.com", 200);

		GgeeLeaderboardScoreTable self = scores(GgeeLeaderboard.SELECTER_TYPE_SELF, GgeeLeaderboard.PERIOD_TYPE_DAILY, 0, 20);
		// ranked among all players of the board and day
		assertEquals(3, self.getSelfScore().getRank());
		assertEquals(300, self.getSelfScore().getScore());
		// Daily tables carry a reset time; the all-time table below has none.
		assertNotNull(self.getResetTime());
		// the update time comes only when asked for
		assertNull(self.getSelfScore().getUpdateTime());

		GgeeLeaderboardScoreTable friends = scores(GgeeLeaderboard.SELECTER_TYPE_FRIEND,
				GgeeLeaderboard.PERIOD_TYPE_WEEKLY, 1, 20);
		assertEquals(2, friends.getScoreListCnt());
		assertEquals("bob", friends.getScore(0).getNickname());
		assertEquals(2, friends.getSelfScore().getRank());
		assertEquals(friends.getResetTime().getTimeInMillis() > System.currentTimeMillis(), true);

		GgeeLeaderboardScoreTable all = scores(GgeeLeaderboard.SELECTER_TYPE_ALL, GgeeLeaderboard.PERIOD_TYPE_ALL_TIME,
				1, 20, GgeeLeaderboard.GET_SCORE_FIELDS_UPDATE_TIME, GgeeLeaderboard.GET_SCORE_FIELDS_THUMBNAIL_LARGE);
		assertEquals(3, all.getScoreListCnt());
		assertEquals("carol", all.getScore(0).getNickname());
		assertEquals(900, all.getScore(0).getScore());
		// The formatted score is the plain decimal text of 900.
		assertEquals("900", all.getScore(0).getScoreFormatted());
		assertNotNull(all.getScore(0).getUpdateTime());
		assertEquals(3, all.getSelfScore().getRank());
		assertNull(all.getResetTime());

		// a page of one from the second place
		GgeeLeaderboardScoreTable page = scores(GgeeLeaderboard.SELECTER_TYPE_ALL, GgeeLeaderboard.PERIOD_TYPE_ALL_TIME,
				2, 1);
		assertEquals(1, page.getScoreListCnt());
		assertEquals("bob", page.getScore(0).getNickname());

		// the thumbnail of a ranked player
		AtomicReference<Object[]> image = new AtomicReference<Object[]>();
		GgeeLeaderboardScore carol = all.getScore(0);
		carol.getThumbnailImage(GgeeLeaderboardScore.THUMBNAIL_SIZE_LARGE, (code, bitmap, url) -> image.set(
				new Object[] {code, bitmap, url}));
		Object[] r = await(image);
		assertEquals(0, r[0]);
		assertEquals(160, ((Bitmap) r[1]).getWidth());
		assertEquals(carol.getThumbnailUrl(GgeeLeaderboardScore.THUMBNAIL_SIZE_LARGE), r[2]);
	}

	@Test
	public void badArgumentsAndPagesOutOfRange() {
		submit("alice@example.com", 100);
		// A limit of 21 is refused with -5 and a null table, and so is a negative offset.
		leaderboard.getScores(board, GgeeLeaderboard.SELECTER_TYPE_ALL, GgeeLeaderboard.PERIOD_TYPE_DAILY, 1, 21, null);
		Object[] r = next();
		assertEquals(-5, r[0]);
		assertNull(r[1]);
		leaderboard.getScores(board, GgeeLeaderboard.SELECTER_TYPE_ALL, GgeeLeaderboard.PERIOD_TYPE_DAILY, -1, 20, null);
		assertEquals(-5, next()[0]);
		// past the last ranked player
		leaderboard.getScores(board, GgeeLeaderboard.SELECTER_TYPE_FRIEND, GgeeLeaderboard.PERIOD_TYPE_DAILY, 2, 20, null);
		// In this test only alice has a score, so the friend ranking has no second place to start
		// from.
		assertEquals(-5, next()[0]);
		// a player with no score yet: noData, rank 0
		signIn(server, "dave@example.com");
		GgeeLeaderboardScoreTable none = scores(GgeeLeaderboard.SELECTER_TYPE_SELF, GgeeLeaderboard.PERIOD_TYPE_DAILY, 1, 1);
		assertEquals(true, none.getSelfScore().getNoDataFlag());
		assertEquals(0, none.getSelfScore().getRank());
	}

	@Test
	public void legacyJacketScoreIsStoredAndRanked() throws Exception {
		AtomicReference<Object[]> stored = new AtomicReference<Object[]>();
		LeaderboardOnStoreListener storeListener = new LeaderboardOnStoreListener() {
			@Override
			public void onSuccess() {
				stored.set(new Object[] {0});
			}

			@Override
			public void onFailure(int code) {
				stored.set(new Object[] {code});
			}
		};
		// A legacy id pairs a ranking name with a game mode; its third part is left null here.
		LeaderboardId id = new LeaderboardId("R01", "normal", null);
		signIn(server, "bob@example.com");
		// The legacy API is built on an access token and reports through its own listeners rather
		// than GgeeLeaderboard's.
		new Leaderboard(accessToken()).storeOnScore(id, new LeaderboardScore(5000, "5000", null, null, 0, null),
				storeListener);
		assertEquals(0, await(stored)[0]);
		String me = signIn(server, "alice@example.com");
		// One Leaderboard bound to alice's token serves both her store call and her read calls.
		Leaderboard mine = new Leaderboard(accessToken());
		stored.set(null);
		mine.storeOnScore(id, new LeaderboardScore(1200, "1200", null, null, 0, null), storeListener);
		assertEquals(0, await(stored)[0]);

		AtomicReference<Object[]> ranking = new AtomicReference<Object[]>();
		LeaderboardOnScoreListener scoreListener = new LeaderboardOnScoreListener() {
			@Override
			public void onSuccess(long all, int rank, int count, LeaderboardScore[] scores) {
				ranking.set(new Object[] {all, rank, scores[0]});
			}

			@Override
			public void onFailure(int code) {
				ranking.set(new Object[] {code});
			}
		};
		mine.getOnScore(id, scoreListener);
		Object[] r = await(ranking);
		// Two scores in this mode, bob's 5000 ahead of alice's 1200, give a total of 2 and her
		// rank 2; the first score passed back is her own entry.
		assertEquals(2L, r[0]);
		assertEquals(2, r[1]);
		assertEquals(1200, ((LeaderboardScore) r[2]).getScore());
		assertEquals(me, ((LeaderboardScore) r[2]).getUserNo());

		// no score in this game mode yet
		ranking.set(null);
		mine.getOnScore(new LeaderboardId("R01", "hard", null), scoreListener);
		// A mode with no stored scores fails with 404.
		assertEquals(404, await(ranking)[0]);

		// a display text that is not a decimal number fails the ranking
		LeaderboardId text = new LeaderboardId("R01", "text", null);
		stored.set(null);
		mine.storeOnScore(text, new LeaderboardScore(700, "700 pts", null, null, 0, null), storeListener);
		assertEquals(0, await(stored)[0]);
		ranking.set(null);
		mine.getOnScore(text, scoreListener);
		// Storing the non-numeric text succeeded; only reading the ranking fails, with -1.
		assertEquals(-1, await(ranking)[0]);
	}
}
