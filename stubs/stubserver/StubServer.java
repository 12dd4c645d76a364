// Stand-in for the platform's game servers: the account, store, jacket, social API and social-game
// API hosts named in com.norratro.service.market.StagingServerConfigs. Those servers cannot be
// reached here, so this one small HTTP and HTTPS server answers every endpoint the SDK calls, in
// the format the SDK parses, computing each answer from the request and from the state it keeps in
// memory: users and their sessions, access tokens it issued, coin balances, items, coins, payment
// ids, orders, settlement numbers already used, leaderboard scores, friends, invites, version
// records and push registrations. It listens on 127.0.0.1 on the staging ports; the staging host
// names reach it through the JVM hosts file stubs/hosts (-Djdk.net.hosts.file). HTTPS uses the key
// store named by the system property stub.keystore (password "stubpass").
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements HttpHandler {

	/** HTTP ports of the staging configuration (Google: 10080, 30080), then the standard port. */
	private static final int[] HTTP_PORTS = {10080, 30080, 80};
	/** HTTPS ports of the staging configuration (Google: 10443, 30443), then the standard port. */
	private static final int[] HTTPS_PORTS = {10443, 30443, 443};

	/** The session cookie the ticket login sets and the SDK passes on. */
	public static final String SESSION_COOKIE = "ryoma_app_store_session_key";

	private static final String JSON = "application/json; charset=UTF-8";
	private static final String XML = "application/xml; charset=UTF-8";
	private static final String HTML = "text/html; charset=UTF-8";

	private static StubServer instance;

	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final List<Integer> ports = new ArrayList<Integer>();
	private ExecutorService executor;
	private Thread owner;
	private final SecureRandom random = new SecureRandom();

	// ---- state ----
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> userByEmail = new HashMap<String, String>();
	private final Map<String, String> userByExternal = new HashMap<String, String>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String[]> tokens = new HashMap<String, String[]>();
	private final Map<String, Item> items = new LinkedHashMap<String, Item>();
	private final Map<String, Coin> coins = new LinkedHashMap<String, Coin>();
	private final Map<String, String> options = new LinkedHashMap<String, String>();
	private final Map<String, Payment> payments = new LinkedHashMap<String, Payment>();
	private final Map<String, String> settlements = new HashMap<String, String>();
	private final List<Score> scores = new ArrayList<Score>();
	private final Map<String, Map<String, String[]>> rankings = new HashMap<String, Map<String, String[]>>();
	private final List<Map<String, String>> invites = new ArrayList<Map<String, String>>();
	private final Map<String, String[]> inviteCodes = new LinkedHashMap<String, String[]>();
	private final List<Map<String, String>> inviteNotices = new ArrayList<Map<String, String>>();
	private final Map<String, String[]> versions = new HashMap<String, String[]>();
	private final List<Map<String, String>> pushRegistrations = new ArrayList<Map<String, String>>();
	private final Map<String, String> kakaoRefusals = new HashMap<String, String>();
	private String consumerKey;
	private String consumerSecret;
	private String inAppKey;
	private PublicKey storePublicKey;
	private int nextUserNo;
	private int nextItemId;

	/** A platform user. */
	private static final class User {
		String userNo;
		String email;
		String nickname;
		String externalUserNo;
		long coins;
		final Set<String> friends = new LinkedHashSet<String>();
		/** Consumer keys of the apps the user got an access token for, i.e. has played. */
		final Set<String> apps = new LinkedHashSet<String>();
		final Map<String, String> profile = new LinkedHashMap<String, String>();
	}

	/** A store item. */
	private static final class Item {
		int itemId;
		String itemCode;
		String name;
		long coinPrice;
	}

	/** A coin product: quantity coins for price, bought through settlement type. */
	private static final class Coin {
		int coinId;
		String type;
		long quantity;
		long price;
		String sku;
	}

	/** A payment id issued for one item; orderDate is set once the item is bought with it. */
	private static final class Payment {
		String paymentId;
		String userNo;
		String itemCode;
		String orderDate;
	}

	/** A score posted to a social-game leaderboard. */
	private static final class Score {
		String board;
		String userNo;
		long score;
		long time;
	}

	private StubServer() {
		reset();
	}

	// ======================================================
	// Starting and stopping
	// ======================================================

	/**
	 * Starts the server once per class loader and returns it; later calls return the running one.
	 * HTTP listens on 127.0.0.1:10080 and 30080, HTTPS on 10443 and 30443 (with the key store of
	 * the system property stub.keystore); ports 80 and 443 are opened too where the process may
	 * bind them (the Japan and Kakao staging configurations use them). A Robolectric sandbox of
	 * another configuration loads this class anew while the server of the sandbox before still
	 * holds the ports: that server's owner thread is told to stop it first, so the tests of each
	 * sandbox reach their own server.
	 */
	public static synchronized StubServer start() {
		if (instance == null) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().equals("stub-server-owner")) {
					t.interrupt();
					try {
						t.join(10000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
			StubServer server = new StubServer();
			try {
				server.listen();
			} catch (IOException e) {
				server.stop();
				throw new IllegalStateException("stub server: " + e, e);
			}
			instance = server;
			Thread owner = new Thread(() -> {
				try {
					Thread.sleep(Long.MAX_VALUE);
				} catch (InterruptedException e) {
					// told by a later sandbox; a server stopped by its own stop() is gone already
					if (instance == server) {
						server.stop();
					}
				}
			}, "stub-server-owner");
			server.owner = owner;
			owner.setDaemon(true);
			owner.start();
		}
		return instance;
	}

	/** Stops listening; the next start() makes a new server with fresh state. */
	public void stop() {
		synchronized (StubServer.class) {
			for (HttpServer s : servers) {
				s.stop(0);
			}
			servers.clear();
			ports.clear();
			if (executor != null) {
				executor.shutdownNow();
			}
			if (instance == this) {
				instance = null;
			}
			if (owner != null && owner != Thread.currentThread()) {
				owner.interrupt();
			}
		}
	}

	/** The ports this server listens on. */
	public synchronized List<Integer> getPorts() {
		return new ArrayList<Integer>(ports);
	}

	private void listen() throws IOException {
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		for (int port : HTTP_PORTS) {
			bind(HttpServer.create(), port);
		}
		String keyStore = System.getProperty("stub.keystore");
		if (keyStore == null || keyStore.length() == 0) {
			System.err.println("stub server: no stub.keystore, HTTPS not started");
			return;
		}
		HttpsConfigurator configurator = new HttpsConfigurator(sslContext(keyStore));
		for (int port : HTTPS_PORTS) {
			HttpsServer s = HttpsServer.create();
			s.setHttpsConfigurator(configurator);
			bind(s, port);
		}
	}

	private void bind(HttpServer s, int port) throws IOException {
		try {
			s.bind(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			if (port == 80 || port == 443) {
				System.err.println("stub server: port " + port + " not opened: " + e);
				return;
			}
			throw e instanceof BindException ? new BindException("port " + port + " in use") : e;
		}
		s.createContext("/", this);
		s.setExecutor(executor);
		s.start();
		servers.add(s);
		ports.add(port);
	}

	private static SSLContext sslContext(String path) throws IOException {
		try (InputStream in = new FileInputStream(path)) {
			char[] password = "stubpass".toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("key store " + path + ": " + e, e);
		}
	}

	// ======================================================
	// State a test sets or reads
	// ======================================================

	/**
	 * Drops every user, session, token, order, score, invite, version record and registration and
	 * restores the catalogue: items ITEM1 to ITEM3 (100, 300, 500 coins); settlement options "4"
	 * (carrier), "8" (Google Play) and "D" (Amazon); for each option coins of 100 and 500.
	 */
	public synchronized void reset() {
		users.clear();
		userByEmail.clear();
		userByExternal.clear();
		sessions.clear();
		tokens.clear();
		items.clear();
		coins.clear();
		options.clear();
		payments.clear();
		settlements.clear();
		scores.clear();
		rankings.clear();
		invites.clear();
		inviteCodes.clear();
		inviteNotices.clear();
		versions.clear();
		pushRegistrations.clear();
		kakaoRefusals.clear();
		consumerKey = null;
		consumerSecret = null;
		inAppKey = null;
		storePublicKey = null;
		nextUserNo = 10000001;
		nextItemId = 1;
		addItem("ITEM1", "Item 1", 100);
		addItem("ITEM2", "Item 2", 300);
		addItem("ITEM3", "Item 3", 500);
		options.put("4", "Carrier billing");
		options.put("8", "Google Play");
		options.put("D", "Amazon");
		int coinId = 1;
		for (String type : options.keySet()) {
			addCoin(coinId++, type, 100, 100, "coin_100");
			addCoin(coinId++, type, 500, 500, "coin_500");
		}
	}

	/**
	 * Signs the user with this email in (making the user on first use) as the ticket login page
	 * does, and returns the session cookie "ryoma_app_store_session_key=KEY" to put in the
	 * CookieManager for the ticket server base.
	 */
	public synchronized String signIn(String email) {
		return SESSION_COOKIE + "=" + newSession(userForEmail(email));
	}

	/** The user number of the user with this email, made on first use. */
	public synchronized String userNo(String email) {
		return userForEmail(email).userNo;
	}

	/** Makes both users friends of each other. */
	public synchronized void addFriend(String userNo1, String userNo2) {
		user(userNo1).friends.add(userNo2);
		user(userNo2).friends.add(userNo1);
	}

	/** Adds coins to a user's balance, as a settled payment would. */
	public synchronized void addCoins(String userNo, long coinCount) {
		user(userNo).coins += coinCount;
	}

	public synchronized long getCoins(String userNo) {
		return user(userNo).coins;
	}

	public synchronized void addItem(String itemCode, String name, long coinPrice) {
		Item item = new Item();
		item.itemId = nextItemId++;
		item.itemCode = itemCode;
		item.name = name;
		item.coinPrice = coinPrice;
		items.put(itemCode, item);
	}

	public synchronized void addCoin(int coinId, String type, long quantity, long price, String sku) {
		Coin coin = new Coin();
		coin.coinId = coinId;
		coin.type = type;
		coin.quantity = quantity;
		coin.price = price;
		coin.sku = sku;
		coins.put(Integer.toString(coinId), coin);
	}

	/**
	 * The version record of an app, as jacket versionInfo answers it: the newest app versionCode,
	 * the lowest SDK version (digits of versionName) and the service mode (0 = in service, other
	 * values = maintenance, with message). Without a record versionInfo answers 404.
	 */
	public synchronized void setVersionInfo(String appId, String appVersion, int sdkVersion, int serviceMode,
			String message) {
		versions.put(appId, new String[] {appVersion, Integer.toString(sdkVersion), Integer.toString(serviceMode),
				message});
	}

	/**
	 * The app's OAuth consumer key and secret (ggee_config ConsumerKey/ConsumerSecret). Once set,
	 * OAuth requests must carry this key and a valid HMAC-SHA1 signature, and legacy score posts a
	 * valid ds; before, the signatures are not checked.
	 */
	public synchronized void setConsumer(String key, String secret) {
		consumerKey = key;
		consumerSecret = secret;
	}

	/** The product id v3.purchase.getInAppKey answers; by default the SKU of the first "8" coin. */
	public synchronized void setInAppKey(String key) {
		inAppKey = key;
	}

	/**
	 * The store's public key (X.509, Base64). Once set, Google Play receipts (settlementResult with
	 * signature) are checked with SHA1withRSA and a bad one is refused with P118.
	 */
	public synchronized void setStorePublicKey(String base64) {
		try {
			storePublicKey = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Makes the Kakao register call refuse this Kakao user with the given code (e.g. "R7"). */
	public synchronized void refuseKakao(String externalUserNo, String code) {
		kakaoRefusals.put(externalUserNo, code);
	}

	/** An invite code of this user for this app, as the extinvite page hands out in its url. */
	public synchronized String createInviteCode(String userNo, String appId) {
		return inviteCode(user(userNo), appId, "1");
	}

	/** Each accepted invite notice: code, inviter, invitee. */
	public synchronized List<Map<String, String>> getInviteNotices() {
		return copy(inviteNotices);
	}

	/** Each invite sent through the social-game API: from, to, message. */
	public synchronized List<Map<String, String>> getInvites() {
		return copy(invites);
	}

	/** Each posted push registration: appId, registrationId, status, userNo. */
	public synchronized List<Map<String, String>> getPushRegistrations() {
		return copy(pushRegistrations);
	}

	private static List<Map<String, String>> copy(List<Map<String, String>> list) {
		List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
		for (Map<String, String> m : list) {
			ret.add(new LinkedHashMap<String, String>(m));
		}
		return ret;
	}

	private User user(String userNo) {
		User u = users.get(userNo);
		if (u == null) {
			throw new IllegalArgumentException("no user " + userNo);
		}
		return u;
	}

	private User newUser(String nickname) {
		User u = new User();
		u.userNo = Integer.toString(nextUserNo++);
		u.nickname = nickname;
		for (String field : new String[] {"birthday", "gender", "aboutMe", "bloodType"}) {
			u.profile.put(field, "");
		}
		users.put(u.userNo, u);
		return u;
	}

	private User userForEmail(String email) {
		String userNo = userByEmail.get(email);
		if (userNo != null) {
			return users.get(userNo);
		}
		int at = email.indexOf('@');
		User u = newUser(at > 0 ? email.substring(0, at) : email);
		u.email = email;
		userByEmail.put(email, u.userNo);
		return u;
	}

	private String newSession(User u) {
		String key = newKey();
		sessions.put(key, u.userNo);
		return key;
	}

	private String newKey() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return hex(b);
	}

	// ======================================================
	// Requests
	// ======================================================

	/** One request: its parameters are the query and, for a form body, the body. */
	private static final class Req {
		final HttpExchange ex;
		final String method;
		final String scheme;
		final String host;
		final String path;
		final String rawQuery;
		final String body;
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final Map<String, String> rawParams = new LinkedHashMap<String, String>();
		final Map<String, String> cookies = new HashMap<String, String>();

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod();
			scheme = ex instanceof HttpsExchange ? "https" : "http";
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h != null ? h : "localhost";
			path = ex.getRequestURI().getRawPath();
			rawQuery = ex.getRequestURI().getRawQuery();
			try (InputStream in = ex.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			addParams(rawQuery);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if ((type == null || !type.contains("json")) && !body.startsWith("{")) {
				addParams(body);
			}
			List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
			if (cookieHeaders != null) {
				for (String header : cookieHeaders) {
					for (String c : header.split(";")) {
						int eq = c.indexOf('=');
						if (eq > 0) {
							cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
						}
					}
				}
			}
		}

		private void addParams(String s) {
			if (s == null) {
				return;
			}
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq <= 0) {
					continue;
				}
				String key = decode(pair.substring(0, eq));
				rawParams.put(key, pair.substring(eq + 1));
				params.put(key, decode(pair.substring(eq + 1)));
			}
		}

		/** The parameter, or null when it is missing or empty. */
		String param(String name) {
			String v = params.get(name);
			return v == null || v.length() == 0 ? null : v;
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		/** The parameters of an "OAuth ..." Authorization header, or null. */
		Map<String, String> oauth() {
			String auth = header("Authorization");
			if (auth == null || !auth.startsWith("OAuth ")) {
				return null;
			}
			Map<String, String> ret = new LinkedHashMap<String, String>();
			Matcher m = Pattern.compile("([A-Za-z_]+)=\"([^\"]*)\"").matcher(auth);
			while (m.find()) {
				ret.put(m.group(1), m.group(2));
			}
			return ret;
		}

		void send(int status, String type, String text, String... headers) throws IOException {
			send(status, type, text.getBytes(StandardCharsets.UTF_8), headers);
		}

		void send(int status, String type, byte[] data, String... headers) throws IOException {
			if (type != null) {
				ex.getResponseHeaders().set("Content-Type", type);
			}
			for (int i = 0; i + 1 < headers.length; i += 2) {
				ex.getResponseHeaders().add(headers[i], headers[i + 1]);
			}
			boolean noBody = data.length == 0 || status == 304 || "HEAD".equals(method);
			ex.sendResponseHeaders(status, noBody ? -1 : data.length);
			if (!noBody) {
				ex.getResponseBody().write(data);
			}
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Req r = new Req(ex);
			synchronized (this) {
				route(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (IOException ignored) {
				// headers already sent
			}
		} finally {
			ex.close();
		}
	}

	private void route(Req r) throws IOException {
		String p = r.path;
		int i;
		if (p.endsWith("/game/1.0.0/api/oAuth.getAccessToken")) {
			accessToken(r);
		} else if ((i = p.indexOf("/game/1.0.0/api/")) >= 0) {
			store(r, p.substring(i + "/game/1.0.0/api/".length()));
		} else if (p.endsWith("/app/1.0.0/api/user.getUserNo")) {
			userNo(r);
		} else if (p.endsWith("/api/gcm.registNotification")) {
			registNotification(r);
		} else if ((i = p.indexOf("/api/kakao/")) >= 0) {
			kakao(r, p.substring(i + "/api/kakao/".length()));
		} else if (p.startsWith("/os/v1/rest/people/")) {
			people(r, p.substring("/os/v1/rest/people/".length()));
		} else if (p.startsWith("/os/v1/images/")) {
			image(r, p.substring("/os/v1/images/".length()));
		} else if (p.equals("/os/v1/rest/invite/@me/@self/@app")) {
			socialInvite(r);
		} else if (p.startsWith("/os/v1/rest/leaderboards/")) {
			leaderboard(r, p.substring("/os/v1/rest/leaderboards/".length()));
		} else if (p.startsWith("/jacket/1.0.0/rest/versionInfo/")) {
			versionInfo(r, p.substring("/jacket/1.0.0/rest/versionInfo/".length()));
		} else if (p.startsWith("/jacket/1.0.0/rest/extinvitenotice/")) {
			inviteNotice(r, decode(p.substring("/jacket/1.0.0/rest/extinvitenotice/".length())));
		} else if (p.startsWith("/jacket/1.0.0/rest/extinvite/")) {
			extInvite(r, p.substring("/jacket/1.0.0/rest/extinvite/".length()));
		} else if (p.equals("/jacket/1.0.0/api/me/score.storeScore")) {
			storeScore(r);
		} else if (p.equals("/jacket/1.0.0/api/me/score.getRanking")) {
			getRanking(r);
		} else if (p.matches(".*/client/(android|amazon)/footer(_m|_h)?\\.zip")) {
			footer(r);
		} else if (p.endsWith("/view/ticket/signIn.html")) {
			signInPage(r);
		} else if (p.endsWith("/view/coin/purchaseTop.html")) {
			purchaseTop(r);
		} else if (p.endsWith(".html") || p.startsWith("/jacket/") || p.matches("/[^/]+")) {
			page(r);
		} else {
			r.send(404, JSON, "{\"error\":\"not found\"}");
		}
	}

	// ======================================================
	// Account: session, user number, OAuth access token
	// ======================================================

	/** The user of the session cookie, or null. */
	private User sessionUser(Req r) {
		String key = r.cookies.get(SESSION_COOKIE);
		String userNo = key != null ? sessions.get(key) : null;
		return userNo != null ? users.get(userNo) : null;
	}

	/** user.getUserNo (session cookie): {"stat":"ok","userNo":"n"}. */
	private void userNo(Req r) throws IOException {
		User u = sessionUser(r);
		if (u == null) {
			r.send(200, JSON, "{\"stat\":\"ng\",\"error\":\"" + (r.cookies.containsKey(SESSION_COOKIE) ? "P103" : "P100")
					+ "\"}");
			return;
		}
		r.send(200, JSON, "{\"stat\":\"ok\",\"userNo\":" + q(u.userNo) + "}");
	}

	/**
	 * The user an OAuth request is made for (xoauth_requestor_id), or null when there is no OAuth
	 * header, no such user, or, with a consumer set, a wrong key or signature. The signature base
	 * is METHOD&URI&PARAMS with the sorted "name=value" parameters (the OAuth ones and, for GET,
	 * the query) each encoded and joined by an encoded "&"; the key is the secret plus "&".
	 */
	private User oauthUser(Req r) {
		Map<String, String> o = r.oauth();
		if (o == null) {
			return null;
		}
		User u = users.get(o.get("xoauth_requestor_id"));
		if (u == null || consumerSecret == null) {
			return u;
		}
		if (!consumerKey.equals(o.get("oauth_consumer_key"))) {
			return null;
		}
		List<String> signed = new ArrayList<String>();
		for (Map.Entry<String, String> e : o.entrySet()) {
			if (!e.getKey().equals("realm") && !e.getKey().equals("oauth_signature")) {
				signed.add(e.getKey() + "=" + e.getValue());
			}
		}
		if ("GET".equals(r.method) && r.rawQuery != null) {
			for (String s : r.rawQuery.split("&")) {
				if (s.length() > 0) {
					signed.add(s);
				}
			}
		}
		Collections.sort(signed);
		StringBuilder base = new StringBuilder();
		base.append(uriEncode(r.method)).append('&').append(uriEncode(r.scheme + "://" + r.host + r.path)).append('&');
		for (int i = 0; i < signed.size(); i++) {
			base.append(i > 0 ? "%26" : "").append(uriEncode(signed.get(i)));
		}
		String signature = uriEncode(Base64.getEncoder().encodeToString(hmac(consumerSecret + "&", base.toString())));
		return signature.equals(o.get("oauth_signature")) ? u : null;
	}

	/** oAuth.getAccessToken: XML with oauth_parameter name="oauth_token". */
	private void accessToken(Req r) throws IOException {
		User u = oauthUser(r);
		if (u == null) {
			r.send(401, XML, xml("<error>unauthorized</error>"));
			return;
		}
		String app = r.oauth().get("oauth_consumer_key");
		String token = newKey();
		tokens.put(token, new String[] {u.userNo, app});
		u.apps.add(app);
		r.send(200, XML, xml("<oauth_parameter name=\"oauth_token\">" + token + "</oauth_parameter>"
				+ "<oauth_parameter name=\"xoauth_requestor_id\">" + u.userNo + "</oauth_parameter>"));
	}

	private User tokenUser(String token) {
		String[] t = token != null ? tokens.get(token) : null;
		return t != null ? users.get(t[0]) : null;
	}

	/** The user of an "AccessToken token="..."" header, or null. */
	private User accessTokenUser(Req r) {
		String auth = r.header("Authorization");
		if (auth == null) {
			return null;
		}
		Matcher m = Pattern.compile("^AccessToken token=\"([^\"]*)\"").matcher(auth);
		return m.find() ? tokenUser(m.group(1)) : null;
	}

	/** The ticket login page: a POST with email signs in and sets the session cookie. */
	private void signInPage(Req r) throws IOException {
		String email = r.param("email");
		User u = null;
		String key = null;
		if (email != null) {
			u = userForEmail(email);
			key = newSession(u);
		} else if (r.param("sessionId") != null && sessions.containsKey(r.param("sessionId"))) {
			key = r.param("sessionId");
			u = users.get(sessions.get(key));
		}
		if (u == null) {
			r.send(200, HTML, html("Sign in", "<form method=\"post\"><input name=\"email\"/>"
					+ "<input name=\"password\" type=\"password\"/><input type=\"submit\"/></form>"));
			return;
		}
		r.send(200, HTML, html("Signed in", "<p>" + esc(u.nickname) + " (" + u.userNo + ")</p>"),
				"Set-Cookie", SESSION_COOKIE + "=" + key + "; Path=/; Secure");
	}

	/** Other pages (ticket, jacket, social game): HTML naming the page and the signed-in user. */
	private void page(Req r) throws IOException {
		User u = sessionUser(r);
		r.send(200, HTML, html(r.path, u != null ? "<p>" + esc(u.nickname) + " (" + u.userNo + ")</p>" : "<p>guest</p>"));
	}

	// ======================================================
	// Store API (game/1.0.0/api/*): {"stat":"ok",...} or {"stat":"ng","error":"P1xx"}
	// ======================================================

	private static String ng(String code) {
		return "{\"stat\":\"ng\",\"error\":\"" + code + "\"}";
	}

	private void store(Req r, String method) throws IOException {
		User u;
		String token = r.param("accessToken");
		if (token != null) {
			u = tokenUser(token);
			if (u == null) {
				r.send(200, JSON, ng("P101"));
				return;
			}
		} else {
			u = sessionUser(r);
			if (u == null) {
				r.send(200, JSON, ng(r.cookies.containsKey(SESSION_COOKIE) ? "P103" : "P100"));
				return;
			}
		}
		String answer;
		switch (method) {
			case "item.getList":
				StringBuilder list = new StringBuilder();
				for (Item item : items.values()) {
					list.append(list.length() > 0 ? "," : "").append(itemJson(item));
				}
				answer = "{\"stat\":\"ok\",\"items\":[" + list + "]}";
				break;
			case "item.getInfo":
				answer = itemInfo(r);
				break;
			case "user.getCoinBalance":
				answer = "{\"stat\":\"ok\",\"balance\":" + q(String.format(Locale.US, "%,d", u.coins)) + "}";
				break;
			case "purchase.coinPurchaseStart":
				answer = coinPurchaseStart(r, u);
				break;
			case "item.getPaymentId":
				answer = paymentId(r, u);
				break;
			case "purchase.itemPurchaseComplete":
				answer = itemPurchaseComplete(r, u);
				break;
			case "purchase.getOptions":
				StringBuilder opts = new StringBuilder();
				for (Map.Entry<String, String> e : options.entrySet()) {
					opts.append(opts.length() > 0 ? "," : "").append("{\"type\":").append(q(e.getKey()))
							.append(",\"name\":").append(q(e.getValue())).append('}');
				}
				answer = "{\"stat\":\"ok\",\"options\":[" + opts + "]}";
				break;
			case "coin.getList":
				answer = coinList(r, u);
				break;
			case "purchase.itemCoinPurchaseComplete":
				answer = itemCoinPurchaseComplete(r, u);
				break;
			case "item.isPurchased":
				r.send(200, XML, isPurchased(r, u));
				return;
			case "item.getItemPaymentHistory":
				r.send(200, XML, paymentHistory(r, u));
				return;
			case "coin.purchaseComplete":
			case "purchase.coinPurchaseComplete":
				answer = coinPurchaseComplete(r, u, r.param("type"), "8".equals(r.param("type")) || "D".equals(r.param("type")));
				break;
			case "v3.coin.purchaseComplete":
			case "v3.purchase.coinPurchaseComplete":
				answer = coinPurchaseComplete(r, u, "8", true);
				break;
			case "v3.purchase.getInAppKey":
				answer = "{\"stat\":\"ok\",\"inAppKey\":" + q(inAppKey()) + "}";
				break;
			case "v3.purchase.registPurchaseInfo":
				answer = registPurchaseInfo(r);
				break;
			case "v3.purchase.itemCoinPurchaseComplete":
				answer = v3ItemCoinPurchaseComplete(r, u);
				break;
			case "v3.purchase.consumePurchaseError":
				answer = r.param("settlementNo") == null ? ng("P116") : "{\"stat\":\"ok\"}";
				break;
			default:
				r.send(404, JSON, "{\"error\":\"unknown api " + method + "\"}");
				return;
		}
		r.send(200, JSON, answer);
	}

	private static String itemJson(Item item) {
		return "{\"itemId\":" + item.itemId + ",\"itemCode\":" + q(item.itemCode) + ",\"name\":" + q(item.name)
				+ ",\"detail\":\"\",\"coinPrice\":" + item.coinPrice + ",\"imageUrl\":\"\"}";
	}

	private static String coinJson(Coin coin) {
		return "{\"coinId\":" + coin.coinId + ",\"type\":" + q(coin.type) + ",\"quantity\":" + coin.quantity
				+ ",\"price\":" + coin.price + ",\"sku\":" + q(coin.sku) + "}";
	}

	/** The item named by itemCode, or null after answering P104/P105 into err[0]. */
	private Item item(Req r, String[] err) {
		String code = r.param("itemCode");
		if (code == null) {
			err[0] = ng("P104");
			return null;
		}
		Item item = items.get(code);
		if (item == null) {
			err[0] = ng("P105");
		}
		return item;
	}

	/** The coin named by coinId, or null after answering P114/P115 into err[0]. */
	private Coin coin(Req r, String[] err) {
		String id = r.param("coinId");
		if (id == null) {
			err[0] = ng("P114");
			return null;
		}
		Coin coin = coins.get(id);
		if (coin == null) {
			err[0] = ng("P115");
		}
		return coin;
	}

	private String itemInfo(Req r) {
		String[] err = new String[1];
		Item item = item(r, err);
		return item == null ? err[0] : "{\"stat\":\"ok\",\"item\":" + itemJson(item) + "}";
	}

	/** result 1: the balance covers the item's price; 0: coins must be charged first. */
	private String coinPurchaseStart(Req r, User u) {
		String[] err = new String[1];
		Item item = item(r, err);
		if (item == null) {
			return err[0];
		}
		return "{\"stat\":\"ok\",\"result\":" + (u.coins >= item.coinPrice ? 1 : 0) + ",\"balance\":"
				+ q(String.format(Locale.US, "%,d", u.coins)) + "}";
	}

	private String paymentId(Req r, User u) {
		String[] err = new String[1];
		Item item = item(r, err);
		if (item == null) {
			return err[0];
		}
		Payment p = new Payment();
		p.paymentId = newKey();
		p.userNo = u.userNo;
		p.itemCode = item.itemCode;
		payments.put(p.paymentId, p);
		return "{\"stat\":\"ok\",\"paymentId\":" + q(p.paymentId) + "}";
	}

	/** The user's payment id of the request for this item, or null after answering P109-P112. */
	private Payment payment(Req r, User u, Item item, String[] err) {
		String id = r.param("paymentId");
		if (id == null) {
			err[0] = ng("P109");
			return null;
		}
		if (!id.matches("[0-9a-f]{32}")) {
			err[0] = ng("P111");
			return null;
		}
		Payment p = payments.get(id);
		if (p == null || !p.userNo.equals(u.userNo) || (item != null && !p.itemCode.equals(item.itemCode))) {
			err[0] = ng("P112");
			return null;
		}
		return p;
	}

	/** Buys the payment's item with the user's coins; an already bought payment stays as it is. */
	private String buy(User u, Item item, Payment p) {
		if (p.orderDate == null) {
			if (u.coins < item.coinPrice) {
				return ng("P113");
			}
			u.coins -= item.coinPrice;
			p.orderDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
		}
		return null;
	}

	private String itemPurchaseComplete(Req r, User u) {
		String[] err = new String[1];
		Item item = item(r, err);
		Payment p = item != null ? payment(r, u, item, err) : null;
		if (p == null) {
			return err[0];
		}
		String fail = buy(u, item, p);
		return fail != null ? fail : "{\"stat\":\"ok\",\"paymentId\":" + q(p.paymentId) + ",\"itemCode\":"
				+ q(item.itemCode) + "}";
	}

	/** coin.getList: the coins of a settlement type; with itemCode only those enough to buy it. */
	private String coinList(Req r, User u) {
		String type = r.param("type");
		if (type == null) {
			return ng("P106");
		}
		if (!options.containsKey(type)) {
			return ng("P107");
		}
		Item item = null;
		if (r.param("itemCode") != null) {
			String[] err = new String[1];
			item = item(r, err);
			if (item == null) {
				return err[0];
			}
		}
		StringBuilder list = new StringBuilder();
		for (Coin coin : coins.values()) {
			if (coin.type.equals(type) && (item == null || u.coins + coin.quantity >= item.coinPrice)) {
				list.append(list.length() > 0 ? "," : "").append(coinJson(coin));
			}
		}
		if (list.length() == 0) {
			return ng("P108");
		}
		return "{\"stat\":\"ok\",\"coins\":[" + list + "]}";
	}

	/** Checks a store receipt: settlementResult must be a JSON object, signed when a key is set. */
	private String checkReceipt(Req r, boolean required) {
		String result = r.param("settlementResult");
		if (result == null) {
			return required ? ng("P117") : null;
		}
		if (!result.trim().startsWith("{")) {
			return ng("P118");
		}
		String signature = r.param("signature");
		if (storePublicKey != null && signature != null) {
			try {
				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initVerify(storePublicKey);
				sig.update(result.getBytes(StandardCharsets.UTF_8));
				if (!sig.verify(Base64.getDecoder().decode(signature))) {
					return ng("P118");
				}
			} catch (Exception e) {
				return ng("P118");
			}
		}
		return null;
	}

	/** Amazon: adds coinQuantity coins and buys the item of paymentId with them. */
	private String itemCoinPurchaseComplete(Req r, User u) {
		String[] err = new String[1];
		Item item = item(r, err);
		Payment p = item != null ? payment(r, u, item, err) : null;
		if (p == null) {
			return err[0];
		}
		long quantity;
		try {
			quantity = Long.parseLong(r.params.get("coinQuantity"));
		} catch (NumberFormatException e) {
			return ng("P114");
		}
		String fail = checkReceipt(r, false);
		if (fail != null) {
			return fail;
		}
		if (p.orderDate == null) {
			u.coins += quantity;
		}
		fail = buy(u, item, p);
		return fail != null ? fail : "{\"stat\":\"ok\",\"paymentId\":" + q(p.paymentId) + "}";
	}

	/**
	 * Charges the coins of coinId for settlement settlementNo. A settlement number already used
	 * gets the answer it got the first time and charges nothing again.
	 */
	private String coinPurchaseComplete(Req r, User u, String type, boolean receipt) {
		String no = r.param("settlementNo");
		if (no == null) {
			return ng("P116");
		}
		if (settlements.containsKey(no)) {
			return settlements.get(no);
		}
		if (type == null) {
			return ng("P106");
		}
		if (!options.containsKey(type)) {
			return ng("P107");
		}
		String[] err = new String[1];
		Coin coin = coin(r, err);
		if (coin == null) {
			return err[0];
		}
		String fail = checkReceipt(r, receipt);
		if (fail != null) {
			return fail;
		}
		u.coins += coin.quantity;
		String answer = "{\"stat\":\"ok\",\"coinId\":" + q(Integer.toString(coin.coinId)) + ",\"balance\":"
				+ q(String.format(Locale.US, "%,d", u.coins)) + "}";
		settlements.put(no, answer);
		return answer;
	}

	private String inAppKey() {
		if (inAppKey != null) {
			return inAppKey;
		}
		for (Coin coin : coins.values()) {
			if (coin.type.equals("8")) {
				return coin.sku;
			}
		}
		return "";
	}

	/** Checks a Google Play receipt that is registered before its coins are charged. */
	private String registPurchaseInfo(Req r) {
		if (r.param("settlementNo") == null) {
			return ng("P116");
		}
		String fail = checkReceipt(r, true);
		return fail != null ? fail : "{\"stat\":\"ok\"}";
	}

	/**
	 * Google Play: charges the coins of coinId and buys the item with them, completing the user's
	 * open payment id for it. The answer echoes coinId and carries the item as itemInfo.
	 */
	private String v3ItemCoinPurchaseComplete(Req r, User u) {
		String no = r.param("settlementNo");
		if (no == null) {
			return ng("P116");
		}
		if (settlements.containsKey(no)) {
			return settlements.get(no);
		}
		String[] err = new String[1];
		Item item = item(r, err);
		Coin coin = item != null ? coin(r, err) : null;
		if (coin == null) {
			return err[0];
		}
		String fail = checkReceipt(r, true);
		if (fail != null) {
			return fail;
		}
		Payment open = null;
		for (Payment p : payments.values()) {
			if (p.userNo.equals(u.userNo) && p.itemCode.equals(item.itemCode) && p.orderDate == null) {
				open = p;
			}
		}
		if (open == null) {
			open = new Payment();
			open.paymentId = newKey();
			open.userNo = u.userNo;
			open.itemCode = item.itemCode;
			payments.put(open.paymentId, open);
		}
		u.coins += coin.quantity;
		fail = buy(u, item, open);
		if (fail != null) {
			return fail;
		}
		String answer = "{\"stat\":\"ok\",\"coinId\":" + q(r.param("coinId")) + ",\"paymentId\":"
				+ q(open.paymentId) + ",\"itemInfo\":" + itemJson(item) + ",\"balance\":"
				+ q(String.format(Locale.US, "%,d", u.coins)) + "}";
		settlements.put(no, answer);
		return answer;
	}

	/** item.isPurchased (XML): isPurchased, itemCode, orderDate of the user's payment id. */
	private String isPurchased(Req r, User u) {
		String[] err = new String[1];
		Payment p = payment(r, u, null, err);
		if (p == null) {
			return xml("<stat>ng</stat><error>" + err[0].replaceAll(".*(P1\\d\\d).*", "$1") + "</error>");
		}
		return xml("<stat>ok</stat><paymentId>" + p.paymentId + "</paymentId><isPurchased>" + (p.orderDate != null)
				+ "</isPurchased><itemCode>" + esc(p.itemCode) + "</itemCode>"
				+ (p.orderDate != null ? "<orderDate>" + p.orderDate + "</orderDate>" : ""));
	}

	/**
	 * item.getItemPaymentHistory (XML): the user's orders of the item since orderDateFrom
	 * (yyyyMMdd), their count as orderQuantity; with onlyPurchasedItem=true an item never bought
	 * is left out.
	 */
	private String paymentHistory(Req r, User u) {
		String[] err = new String[1];
		Item item = item(r, err);
		if (item == null) {
			return xml("<stat>ng</stat><error>" + err[0].replaceAll(".*(P1\\d\\d).*", "$1") + "</error>");
		}
		String from = r.param("orderDateFrom");
		StringBuilder orders = new StringBuilder();
		int count = 0;
		for (Payment p : payments.values()) {
			if (p.userNo.equals(u.userNo) && p.itemCode.equals(item.itemCode) && p.orderDate != null
					&& (from == null || p.orderDate.compareTo(from) >= 0)) {
				count++;
				orders.append("<order><paymentId>").append(p.paymentId).append("</paymentId><orderDate>")
						.append(p.orderDate).append("</orderDate></order>");
			}
		}
		if (count == 0 && "true".equals(r.param("onlyPurchasedItem"))) {
			return xml("<stat>ok</stat>");
		}
		return xml("<stat>ok</stat><item><itemCode>" + esc(item.itemCode) + "</itemCode><orderQuantity>" + count
				+ "</orderQuantity><orders>" + orders + "</orders></item>");
	}

	/**
	 * The web coin purchase page (POST accessToken, coinProductId, payment, ...). With confirm=1
	 * the payment is settled: the coins are charged and the page reports result "1".
	 */
	private void purchaseTop(Req r) throws IOException {
		User u = tokenUser(r.param("accessToken"));
		if (u == null) {
			r.send(401, HTML, html("Error", "<p>not signed in</p>"));
			return;
		}
		Coin coin = r.param("coinProductId") != null ? coins.get(r.param("coinProductId")) : null;
		if (coin == null) {
			r.send(404, HTML, html("Error", "<p>no such coin</p>"));
			return;
		}
		if ("1".equals(r.param("confirm"))) {
			u.coins += coin.quantity;
			settlements.put("web-" + newKey(), "{\"stat\":\"ok\"}");
			r.send(200, HTML, html("Purchased", "<p>" + coin.quantity + " coins</p>"
					+ "<script>vividruntime.result(\"1\");</script>"));
			return;
		}
		StringBuilder form = new StringBuilder("<form method=\"post\">");
		for (Map.Entry<String, String> e : r.params.entrySet()) {
			form.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"")
					.append(esc(e.getValue())).append("\"/>");
		}
		form.append("<input type=\"hidden\" name=\"confirm\" value=\"1\"/><input type=\"submit\" value=\"")
				.append(coin.quantity).append(" coins / ").append(coin.price).append("\"/></form>");
		r.send(200, HTML, html("Coins", form.toString()));
	}

	// ======================================================
	// Push registration
	// ======================================================

	/** gcm.registNotification (status, registrationId, appId): {"stat":"ok"}. */
	private void registNotification(Req r) throws IOException {
		String status = r.param("status");
		String appId = r.param("appId");
		String registrationId = r.param("registrationId");
		User u = sessionUser(r);
		String error = null;
		if (r.cookies.containsKey(SESSION_COOKIE) && u == null) {
			error = "E103";
		} else if (status == null || appId == null) {
			error = "E100";
		} else if (!status.equals("0") && !status.equals("1")) {
			error = "E101";
		} else if (status.equals("1") && registrationId == null) {
			error = "E102";
		}
		if (error != null) {
			r.send(200, JSON, ng(error));
			return;
		}
		Map<String, String> reg = new LinkedHashMap<String, String>();
		reg.put("appId", appId);
		reg.put("registrationId", registrationId != null ? registrationId : "");
		reg.put("status", status);
		reg.put("userNo", u != null ? u.userNo : "");
		pushRegistrations.add(reg);
		r.send(200, JSON, "{\"stat\":\"ok\"}");
	}

	// ======================================================
	// Kakao account (app/am/1.0.0/api/kakao/*)
	// ======================================================

	private void kakao(Req r, String rest) throws IOException {
		String external = r.param("externalUserNo");
		if (rest.startsWith("register/")) {
			if (external == null || r.param("accessToken") == null) {
				r.send(200, JSON, "{\"stat\":\"ng\",\"code\":\"R1\"}");
				return;
			}
			if (kakaoRefusals.containsKey(external)) {
				r.send(200, JSON, "{\"stat\":\"ng\",\"code\":" + q(kakaoRefusals.get(external)) + "}");
				return;
			}
			String userNo = userByExternal.get(external);
			User u = userNo != null ? users.get(userNo) : null;
			if (u == null) {
				u = newUser("kakao" + external);
				u.externalUserNo = external;
				userByExternal.put(external, u.userNo);
			}
			String key = newSession(u);
			String host = r.host.replaceAll(":\\d+$", "");
			String base = r.path.substring(0, r.path.indexOf("/api/kakao/") + 1);
			r.send(200, JSON, "{\"stat\":\"ok\",\"appUserNo\":" + q(u.userNo) + ",\"sessionId\":" + q(key)
					+ ",\"hashedSessionId\":" + q(hex(sha1(key.getBytes(StandardCharsets.UTF_8))))
					+ ",\"cookie\":{\"domain\":" + q(host) + ",\"path\":" + q(base) + "}}");
		} else if (rest.startsWith("withdrawal/")) {
			User u = users.get(String.valueOf(r.param("appUserNo")));
			if (u == null || u.externalUserNo == null || r.param("accessToken") == null) {
				r.send(200, JSON, "{\"stat\":\"ng\",\"code\":\"R2\"}");
				return;
			}
			userByExternal.remove(u.externalUserNo);
			u.externalUserNo = null;
			r.send(200, JSON, "{\"stat\":\"ok\"}");
		} else {
			String userNo = external != null ? userByExternal.get(external) : null;
			if (userNo == null) {
				r.send(200, JSON, "{\"stat\":\"ng\",\"code\":\"R3\"}");
				return;
			}
			r.send(200, JSON, "{\"stat\":\"ok\",\"appUserNo\":" + q(userNo) + "}");
		}
	}

	// ======================================================
	// Social API (os/v1/rest/people, os/v1/images)
	// ======================================================

	private static final String[] PERSON_FIELDS = {"id", "nickname", "birthday", "gender", "aboutMe", "bloodType"};

	/** The fields of the request's "fields" parameter, or null when it has none. */
	private static Set<String> fields(Req r) {
		String f = r.param("fields");
		if (f == null) {
			return null;
		}
		Set<String> ret = new LinkedHashSet<String>();
		Collections.addAll(ret, f.split(","));
		return ret;
	}

	private static String person(User u, Set<String> fields) {
		StringBuilder b = new StringBuilder("{");
		for (String field : PERSON_FIELDS) {
			if (fields == null || fields.contains(field)) {
				String value = field.equals("id") ? u.userNo : field.equals("nickname") ? u.nickname : u.profile.get(field);
				b.append(b.length() > 1 ? "," : "").append(q(field)).append(':').append(q(value));
			}
		}
		return b.append('}').toString();
	}

	private static int intParam(Req r, String name, int def) {
		try {
			return Integer.parseInt(r.param(name));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** people/@me/@self, people/N/@self: {"entry":{...}}; people/@me/@friends: a page of friends. */
	private void people(Req r, String rest) throws IOException {
		User me = accessTokenUser(r);
		if (me == null) {
			r.send(401, JSON, "{\"error\":\"unauthorized\"}");
			return;
		}
		String[] seg = rest.split("/");
		if (seg.length == 2 && seg[1].equals("@self")) {
			User u = seg[0].equals("@me") ? me : users.get(seg[0]);
			if (u == null) {
				r.send(404, JSON, "{\"error\":\"no such user\"}");
				return;
			}
			r.send(200, JSON, "{\"entry\":" + person(u, fields(r)) + "}");
		} else if (seg.length == 2 && seg[0].equals("@me") && seg[1].equals("@friends")) {
			int start = Math.max(1, intParam(r, "startIndex", 1));
			int count = intParam(r, "count", 20);
			if (count < 1) {
				r.send(400, JSON, "{\"error\":\"bad count\"}");
				return;
			}
			List<String> friends = new ArrayList<String>(me.friends);
			StringBuilder entry = new StringBuilder();
			for (int i = start - 1; i < friends.size() && i < start - 1 + count; i++) {
				entry.append(entry.length() > 0 ? "," : "").append(person(users.get(friends.get(i)), fields(r)));
			}
			r.send(200, JSON, "{\"startIndex\":" + start + ",\"totalResults\":" + friends.size() + ",\"entry\":["
					+ entry + "]}");
		} else {
			r.send(404, JSON, "{\"error\":\"not found\"}");
		}
	}

	private static final List<String> IMAGE_TYPES = List.of("profile", "emoDefault", "emoJoy", "emoSad", "emoAnger",
			"emoSurprise");
	private static final List<String> IMAGE_SIZES = List.of("small", "smalllong", "medium", "large");

	/** images/N/TYPE/SIZE[?format=jpeg|gif|png]: an image of the user, coloured by user and type. */
	private void image(Req r, String rest) throws IOException {
		String[] seg = rest.split("/");
		User u = seg.length == 3 ? users.get(seg[0]) : null;
		String format = r.param("format") != null ? r.param("format") : "png";
		if (u == null || !IMAGE_TYPES.contains(seg[1]) || !IMAGE_SIZES.contains(seg[2])
				|| !List.of("jpeg", "gif", "png").contains(format)) {
			r.send(404, JSON, "{\"error\":\"no such image\"}");
			return;
		}
		int w = new int[] {40, 40, 80, 160}[IMAGE_SIZES.indexOf(seg[2])];
		int h = seg[2].equals("smalllong") ? 60 : w;
		int rgb = (u.userNo + "/" + seg[1]).hashCode() & 0xffffff;
		r.send(200, "image/" + format, image(w, h, rgb, format));
	}

	private static byte[] image(int w, int h, int rgb, String format) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(~rgb & 0xffffff));
		g.fillRect(w / 4, h / 4, w / 2, h / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	/** Base of the thumbnail urls: this server's images path on the host the request came to. */
	private static String imageUrl(Req r, User u, String size) {
		return r.scheme + "://" + r.host + "/os/v1/images/" + u.userNo + "/profile/" + size;
	}

	private static final String[][] THUMBNAILS = {{"thumbnailUrl", "medium"}, {"thumbnailUrlSmall", "small"},
			{"thumbnailUrlSmallLong", "smalllong"}, {"thumbnailUrlMedium", "medium"}, {"thumbnailUrlLarge", "large"}};

	/** id, nickname, thumbnailUrl and the thumbnail sizes asked for in fields. */
	private static StringBuilder playerJson(Req r, User u, Set<String> fields) {
		StringBuilder b = new StringBuilder("{\"id\":").append(q(u.userNo)).append(",\"nickname\":").append(q(u.nickname));
		for (String[] t : THUMBNAILS) {
			if (t[0].equals("thumbnailUrl") || (fields != null && fields.contains(t[0]))) {
				b.append(',').append(q(t[0])).append(':').append(q(imageUrl(r, u, t[1])));
			}
		}
		return b;
	}

	// ======================================================
	// Social-game API (os/v1/rest/invite, os/v1/rest/leaderboards), OAuth
	// ======================================================

	/**
	 * GET: the user's friends who have not played this app (no access token for its consumer key),
	 * 404 when there are none. POST {"message","recipients":[ids]}: records an invite to each, 201.
	 */
	private void socialInvite(Req r) throws IOException {
		User me = oauthUser(r);
		if (me == null) {
			r.send(401, JSON, "{\"error\":\"unauthorized\"}");
			return;
		}
		String app = r.oauth().get("oauth_consumer_key");
		List<User> notPlayed = new ArrayList<User>();
		for (String f : me.friends) {
			if (!users.get(f).apps.contains(app)) {
				notPlayed.add(users.get(f));
			}
		}
		if ("POST".equals(r.method)) {
			String message = jsonString(r.body, "message");
			List<String> to = jsonStrings(r.body, "recipients");
			boolean ok = message != null && message.length() <= 140 && to != null && !to.isEmpty();
			for (int i = 0; ok && i < to.size(); i++) {
				ok = notPlayed.contains(users.get(to.get(i)));
			}
			if (!ok) {
				r.send(400, JSON, "{\"error\":\"bad invite\"}");
				return;
			}
			for (String uid : to) {
				Map<String, String> invite = new LinkedHashMap<String, String>();
				invite.put("from", me.userNo);
				invite.put("to", uid);
				invite.put("message", message);
				invites.add(invite);
			}
			r.send(201, JSON, "{}");
			return;
		}
		if (notPlayed.isEmpty()) {
			r.send(404, JSON, "{\"error\":\"no friends to invite\"}");
			return;
		}
		int start = Math.max(1, intParam(r, "startIndex", 1));
		int count = intParam(r, "count", 15);
		StringBuilder entry = new StringBuilder();
		for (int i = start - 1; i < notPlayed.size() && i < start - 1 + count; i++) {
			entry.append(entry.length() > 0 ? "," : "").append(playerJson(r, notPlayed.get(i), fields(r)).append('}'));
		}
		r.send(200, JSON, "{\"startIndex\":" + start + ",\"totalResults\":" + notPlayed.size() + ",\"entry\":[" + entry
				+ "]}");
	}

	/**
	 * POST LB/scores/@me/@self/daily {"score":N}: records the score, 201. GET
	 * LB/scores/@me/(@self|@friends|@all)/(daily|weekly|all_time): each player's best score in the
	 * period, ranked from 1 within the selection, as entry[0] {resetTime, playerScore, items}.
	 */
	private void leaderboard(Req r, String rest) throws IOException {
		String[] seg = rest.split("/");
		User me = oauthUser(r);
		if (me == null) {
			r.send(401, JSON, "{\"error\":\"unauthorized\"}");
			return;
		}
		if (seg.length != 5 || !seg[1].equals("scores") || !seg[2].equals("@me")) {
			r.send(404, JSON, "{\"error\":\"not found\"}");
			return;
		}
		String board = decode(seg[0]);
		if ("POST".equals(r.method)) {
			Matcher m = Pattern.compile("\"score\"\\s*:\\s*(-?\\d+)\\s*[,}]").matcher(r.body);
			if (!seg[3].equals("@self") || !seg[4].equals("daily") || !m.find()) {
				r.send(400, JSON, "{\"error\":\"bad score\"}");
				return;
			}
			Score score = new Score();
			score.board = board;
			score.userNo = me.userNo;
			score.score = Long.parseLong(m.group(1));
			score.time = System.currentTimeMillis();
			scores.add(score);
			r.send(201, JSON, "{}");
			return;
		}
		List<String> selectors = List.of("@self", "@friends", "@all");
		List<String> periods = List.of("daily", "weekly", "all_time");
		int start = intParam(r, "startIndex", 1);
		int count = intParam(r, "count", 20);
		if (!selectors.contains(seg[3]) || !periods.contains(seg[4]) || start < 1 || count < 1) {
			r.send(400, JSON, "{\"error\":\"bad request\"}");
			return;
		}
		Calendar from = Calendar.getInstance();
		from.set(Calendar.HOUR_OF_DAY, 0);
		from.set(Calendar.MINUTE, 0);
		from.set(Calendar.SECOND, 0);
		from.set(Calendar.MILLISECOND, 0);
		Calendar reset = (Calendar) from.clone();
		if (seg[4].equals("weekly")) {
			while (from.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
				from.add(Calendar.DAY_OF_MONTH, -1);
			}
			reset = (Calendar) from.clone();
			reset.add(Calendar.DAY_OF_MONTH, 7);
		} else {
			reset.add(Calendar.DAY_OF_MONTH, 1);
		}
		long since = seg[4].equals("all_time") ? Long.MIN_VALUE : from.getTimeInMillis();
		Set<String> selection = new LinkedHashSet<String>();
		// @self is ranked among all players, as @all is, and lists only the player's own row
		if (seg[3].equals("@friends")) {
			selection.add(me.userNo);
			selection.addAll(me.friends);
		} else {
			selection.addAll(users.keySet());
		}
		// best[userNo] = {score, time}: the highest score in the period, the earliest time it was reached
		Map<String, long[]> best = new LinkedHashMap<String, long[]>();
		for (Score s : scores) {
			if (s.board.equals(board) && s.time >= since && selection.contains(s.userNo)) {
				long[] b = best.get(s.userNo);
				if (b == null || s.score > b[0]) {
					best.put(s.userNo, new long[] {s.score, s.time});
				}
			}
		}
		List<String> ranked = new ArrayList<String>(best.keySet());
		ranked.sort((a, b) -> best.get(a)[0] != best.get(b)[0] ? Long.compare(best.get(b)[0], best.get(a)[0])
				: Long.compare(best.get(a)[1], best.get(b)[1]));
		Set<String> fields = fields(r);
		StringBuilder items = new StringBuilder();
		List<String> rows = !seg[3].equals("@self") ? ranked
				: best.containsKey(me.userNo) ? List.of(me.userNo) : List.<String>of();
		for (int i = start - 1; i < rows.size() && i < start - 1 + count; i++) {
			items.append(items.length() > 0 ? "," : "").append(scoreJson(r, users.get(rows.get(i)), best, ranked, fields));
		}
		StringBuilder entry = new StringBuilder("{");
		if (!seg[4].equals("all_time")) {
			entry.append("\"resetTime\":").append(reset.getTimeInMillis() / 1000).append(',');
		}
		entry.append("\"playerScore\":").append(scoreJson(r, me, best, ranked, fields));
		entry.append(",\"items\":[").append(items).append("]}");
		r.send(200, JSON, "{\"entry\":[" + entry + "]}");
	}

	/** One ranked player: noData when the player has no score in the period. */
	private static String scoreJson(Req r, User u, Map<String, long[]> best, List<String> ranked, Set<String> fields) {
		StringBuilder b = playerJson(r, u, fields);
		long[] s = best.get(u.userNo);
		if (s == null) {
			return b.append(",\"noData\":true}").toString();
		}
		int rank = 1;
		while (best.get(ranked.get(rank - 1))[0] > s[0]) {
			rank++;
		}
		b.append(",\"noData\":false,\"rank\":").append(rank).append(",\"formattedRank\":").append(q(Integer.toString(rank)));
		b.append(",\"score\":").append(s[0]).append(",\"formattedScore\":").append(q(String.format(Locale.US, "%,d", s[0])));
		if (fields != null && fields.contains("updatedTime")) {
			b.append(",\"updatedTime\":").append(s[1] / 1000);
		}
		return b.append('}').toString();
	}

	// ======================================================
	// Jacket: version record, invites, legacy ranking, footer
	// ======================================================

	/** versionInfo/SERVICE/APPID/VERSIONCODE: {"app":{appVersion, sdkVersion, serviceMode, message}}. */
	private void versionInfo(Req r, String rest) throws IOException {
		String[] seg = rest.split("/");
		String[] v = seg.length == 3 ? versions.get(decode(seg[1])) : null;
		if (v == null) {
			r.send(404, JSON, "{\"error\":\"no version record\"}");
			return;
		}
		r.send(200, JSON, "{\"app\":{\"appVersion\":" + q(v[0]) + ",\"sdkVersion\":" + v[1] + ",\"serviceMode\":" + v[2]
				+ ",\"message\":" + q(v[3]) + "}}");
	}

	private String inviteCode(User u, String appId, String snsType) {
		for (Map.Entry<String, String[]> e : inviteCodes.entrySet()) {
			String[] c = e.getValue();
			if (c[0].equals(u.userNo) && c[1].equals(appId) && c[2].equals(snsType)) {
				return e.getKey();
			}
		}
		String code = newKey().substring(0, 12);
		inviteCodes.put(code, new String[] {u.userNo, appId, snsType});
		return code;
	}

	/** extinvite/APPID/(1|2|3) (session): the invite message and the url carrying the code in iv. */
	private void extInvite(Req r, String rest) throws IOException {
		User u = sessionUser(r);
		if (u == null) {
			r.send(401, JSON, "{\"error\":\"not signed in\"}");
			return;
		}
		String[] seg = rest.split("/");
		if (seg.length != 2 || !List.of("1", "2", "3").contains(seg[1])) {
			r.send(400, JSON, "{\"error\":\"bad invite page\"}");
			return;
		}
		String appId = decode(seg[0]);
		String code = inviteCode(u, appId, seg[1]);
		String url = r.scheme + "://" + r.host + "/jacket/1.0.0/view/invite/" + seg[0] + ".html?iv=" + code;
		r.send(200, JSON, "{\"message\":" + q(u.nickname + " invites you to app " + appId) + ",\"url\":" + q(url) + "}");
	}

	/** extinvitenotice/CODE (session): the signed-in user accepts the invite; 404 for an unknown code. */
	private void inviteNotice(Req r, String code) throws IOException {
		User u = sessionUser(r);
		if (u == null) {
			r.send(401, JSON, "{\"error\":\"not signed in\"}");
			return;
		}
		String[] c = inviteCodes.get(code);
		if (c == null) {
			r.send(404, JSON, "{\"error\":\"unknown invite code\"}");
			return;
		}
		if (c[0].equals(u.userNo)) {
			r.send(400, JSON, "{\"error\":\"own invite code\"}");
			return;
		}
		boolean known = false;
		for (Map<String, String> n : inviteNotices) {
			known |= n.get("code").equals(code) && n.get("invitee").equals(u.userNo);
		}
		if (!known) {
			Map<String, String> notice = new LinkedHashMap<String, String>();
			notice.put("code", code);
			notice.put("inviter", c[0]);
			notice.put("invitee", u.userNo);
			inviteNotices.add(notice);
		}
		r.send(200, JSON, "{\"stat\":\"ok\"}");
	}

	/**
	 * score.storeScore (form accessToken, score, serviceId, ts, ds): score is the encoded form
	 * rankingCd=..&gameModeCd=..[&groupCd][&sortScore][&displayScore][&displayScoreSub1/2]; with a
	 * consumer set, ds must be the hex HMAC-SHA1 (key: the secret) of accessToken+score+serviceId+ts.
	 */
	private void storeScore(Req r) throws IOException {
		User u = tokenUser(r.param("accessToken"));
		if (u == null) {
			r.send(401, XML, xml("<error>unauthorized</error>"));
			return;
		}
		String raw = r.rawParams.get("score");
		if (raw == null || r.param("serviceId") == null || r.param("ts") == null || r.param("ds") == null) {
			r.send(400, XML, xml("<error>missing parameter</error>"));
			return;
		}
		if (consumerSecret != null) {
			String ds = hex(hmac(consumerSecret, r.param("accessToken") + raw + r.param("serviceId") + r.param("ts")));
			if (!ds.equals(r.param("ds"))) {
				r.send(403, XML, xml("<error>bad ds</error>"));
				return;
			}
		}
		Map<String, String> s = new HashMap<String, String>();
		for (String pair : decode(raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				s.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		String board = s.get("rankingCd") + "/" + s.get("gameModeCd");
		if (s.get("rankingCd") == null || s.get("gameModeCd") == null) {
			r.send(400, XML, xml("<error>missing rankingCd or gameModeCd</error>"));
			return;
		}
		long sort;
		try {
			sort = Long.parseLong(s.containsKey("sortScore") ? s.get("sortScore") : s.getOrDefault("displayScore", "0"));
		} catch (NumberFormatException e) {
			sort = 0;
		}
		Map<String, String[]> ranking = rankings.computeIfAbsent(board, k -> new LinkedHashMap<String, String[]>());
		String[] old = ranking.get(u.userNo);
		if (old == null || Long.parseLong(old[0]) < sort) {
			ranking.put(u.userNo, new String[] {Long.toString(sort), s.getOrDefault("displayScore", Long.toString(sort))});
		}
		r.send(200, XML, xml("<stat>ok</stat>"));
	}

	/** score.getRanking (accessToken, rankingCd, gameModeCd, serviceId): all, rank, displayScore, userNo. */
	private void getRanking(Req r) throws IOException {
		User u = tokenUser(r.param("accessToken"));
		if (u == null) {
			r.send(401, XML, xml("<error>unauthorized</error>"));
			return;
		}
		if (r.param("rankingCd") == null || r.param("gameModeCd") == null || r.param("serviceId") == null) {
			r.send(400, XML, xml("<error>missing parameter</error>"));
			return;
		}
		Map<String, String[]> ranking = rankings.get(r.param("rankingCd") + "/" + r.param("gameModeCd"));
		String[] mine = ranking != null ? ranking.get(u.userNo) : null;
		if (mine == null) {
			r.send(404, XML, xml("<error>no score</error>"));
			return;
		}
		int rank = 1;
		for (String[] other : ranking.values()) {
			if (Long.parseLong(other[0]) > Long.parseLong(mine[0])) {
				rank++;
			}
		}
		r.send(200, XML, xml("<all>" + ranking.size() + "</all><rank>" + rank + "</rank><displayScore>" + esc(mine[1])
				+ "</displayScore><userNo>" + u.userNo + "</userNo>"));
	}

	/**
	 * client/(android|amazon)/footer[_m|_h].zip?width=W: footer.json (footer_elements of position
	 * "footer" with index 1 to 4 and "menu" with index 1 to 3, visible_url_patterns) and the PNGs
	 * images/footer/footer_N_(released|pressed|highlight).png for N = 1..5,
	 * footer_5_opened_(released|pressed).png, footer_bg.png, images/menu/menu_N_(released|pressed).png,
	 * menu_default.png, menu_title.png, menu_title_bg.png, sized for W. Honours If-None-Match.
	 */
	private void footer(Req r) throws IOException {
		String p = r.path;
		String store = p.contains("/client/amazon/") ? "amazon" : "android";
		int width = intParam(r, "width", p.endsWith("_h.zip") ? 720 : p.endsWith("_m.zip") ? 540 : 480);
		if (width < 10) {
			r.send(400, JSON, "{\"error\":\"bad width\"}");
			return;
		}
		String base = r.scheme + "://" + r.host + "/jacket/1.0.0/view/";
		StringBuilder json = new StringBuilder("{\"footer_elements\":[");
		for (int i = 1; i <= 4; i++) {
			json.append(i > 1 ? "," : "").append("{\"position\":\"footer\",\"index\":").append(i).append(",\"url\":")
					.append(q(base + "footer/" + store + "/" + i + ".html")).append('}');
		}
		for (int i = 1; i <= 3; i++) {
			json.append(",{\"position\":\"menu\",\"index\":").append(i).append(",\"url\":")
					.append(q(base + "menu/" + store + "/" + i + ".html")).append('}');
		}
		json.append("],\"visible_url_patterns\":[").append(q(base)).append("]}");
		int bw = width / 5;
		int bh = bw * 3 / 4;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zipEntry(zip, "footer.json", json.toString().getBytes(StandardCharsets.UTF_8));
			String[] states = {"released", "pressed", "highlight"};
			for (int i = 1; i <= 5; i++) {
				for (int s = 0; s < states.length; s++) {
					zipEntry(zip, "images/footer/footer_" + i + "_" + states[s] + ".png",
							image(bw, bh, 0x204080 + i * 0x101010 + s * 0x300000, "png"));
				}
			}
			zipEntry(zip, "images/footer/footer_5_opened_released.png", image(bw, bh, 0x806020, "png"));
			zipEntry(zip, "images/footer/footer_5_opened_pressed.png", image(bw, bh, 0xa08040, "png"));
			zipEntry(zip, "images/footer/footer_bg.png", image(width, bh, 0x202020, "png"));
			for (int i = 1; i <= 3; i++) {
				zipEntry(zip, "images/menu/menu_" + i + "_released.png", image(bw, bw, 0x408020 + i * 0x000810, "png"));
				zipEntry(zip, "images/menu/menu_" + i + "_pressed.png", image(bw, bw, 0x60a040 + i * 0x000810, "png"));
			}
			zipEntry(zip, "images/menu/menu_default.png", image(bw, bw, 0x808080, "png"));
			zipEntry(zip, "images/menu/menu_title.png", image(width, bh, 0x303060, "png"));
			zipEntry(zip, "images/menu/menu_title_bg.png", image(width, bh, 0x101030, "png"));
		}
		byte[] data = bytes.toByteArray();
		String etag = "\"" + hex(sha1(data)).substring(0, 16) + "\"";
		String expires = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(1));
		if (etag.equals(r.header("If-None-Match"))) {
			r.send(304, null, new byte[0], "ETag", etag, "Expires", expires);
			return;
		}
		r.send(200, "application/zip", data, "ETag", etag, "Expires", expires);
	}

	private static void zipEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
		ZipEntry e = new ZipEntry(name);
		e.setTime(0L);
		zip.putNextEntry(e);
		zip.write(data);
		zip.closeEntry();
	}

	// ======================================================
	// Helpers
	// ======================================================

	/** A JSON string literal. */
	private static String q(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"':
					b.append("\\\"");
					break;
				case '\\':
					b.append("\\\\");
					break;
				case '\n':
					b.append("\\n");
					break;
				case '\r':
					b.append("\\r");
					break;
				case '\t':
					b.append("\\t");
					break;
				default:
					if (c < 0x20) {
						b.append(String.format("\\u%04x", (int) c));
					} else {
						b.append(c);
					}
			}
		}
		return b.append('"').toString();
	}

	/** The string value of key in a flat JSON text, or null. */
	private static String jsonString(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? unescape(m.group(1)) : null;
	}

	/** The strings of the array value of key in a flat JSON text, or null. */
	private static List<String> jsonStrings(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
		if (!m.find()) {
			return null;
		}
		List<String> ret = new ArrayList<String>();
		Matcher s = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+)").matcher(m.group(1));
		while (s.find()) {
			ret.add(s.group(1) != null ? unescape(s.group(1)) : s.group(2));
		}
		return ret;
	}

	private static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				if (n == 'u' && i + 4 < s.length()) {
					b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
					i += 4;
				} else {
					b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n == 'r' ? '\r' : n == 'b' ? '\b' : n == 'f' ? '\f' : n);
				}
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	private static String xml(String inner) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + inner + "</response>";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body>" + body
				+ "</body></html>";
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** Encodes as the client's android.net.Uri.encode does: all but letters, digits and _-!.~'()*. */
	private static String uriEncode(String s) {
		StringBuilder b = new StringBuilder();
		for (byte c : s.getBytes(StandardCharsets.UTF_8)) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "_-!.~'()*".indexOf(c) >= 0) {
				b.append((char) c);
			} else {
				b.append('%').append(String.format("%02X", c & 0xff));
			}
		}
		return b.toString();
	}

	private static byte[] hmac(String key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] sha1(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x & 0xff));
		}
		return s.toString();
	}
}
