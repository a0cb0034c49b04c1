// Stand-in for the provider's web back end, for tests and local runs: it is not part of the app.
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP server on 127.0.0.1 for every web request of the app, routed by the last path segment
 * (the app's hosts are placeholders; its setting KEY_WEB_SERVER_OVERRIDE sends them all here).
 * Replies are HTTP 200 with the app-level code or JSON in the body, computed from the state below.
 * Accounts sign in with the form fields l/p, or, on spn, res and reco (FastPostHttpUserAuth), with
 * "Authorization: Basic login:password"; a bad login gets "406".
 *
 * register.ashx, spn.ashx. Step one (code -1 = SMS, -2 = call-back): 201, 202, {"l","p"} for a
 *   known number (register only), 403 (more than 3 SMS), 414 (fields missing; spn: not signed in),
 *   421 (not 7-15 digits starting with cc), 422 (blocked); spn: 436 (another account's number),
 *   441 (already this account's). Step two (code = the 4 digits, p = the new password): the login,
 *   405 (wrong code), 412 (after 3 wrong codes); spn moves the number to the signed-in account.
 * ds.ashx {"s","c"}; nc.ashx 200; balancing.ashx {"servers":[{"prefix","dns"}]}; contacts.ashx
 *   200, 409 (verify counts differ), 400 (matches of uploaded numbers with accounts' phone numbers
 *   are read by the SIP stand-in, told of each upload); avatar.ashx check / get (the image, 404 without one) /
 *   add; profile.ashx URL-encoded JSON; pd.ashx 200, 400, 409 (email used), 410 (bad email);
 *   un.ashx 200, 400, 408 (taken); rates.ashx {"cr","sr"}; res.ashx {"t"} or 404; reco.ashx 200,
 *   400 (self), 404, 426 (already set); search.ashx [{"l","fe","fn","ln","co","un"}] ("" for a blank q);
 *   vm.ashx {"vm","em"}, 200, 400; pn.ashx 200; att.ashx (AttachmentManager) add -> id, get -> bytes.
 * checkrate.ashx, for VippieHttpCheckRate at VersionManager.CHECK_RATE_URL + "/checkrate.ashx":
 *   POST l, p, n (the number; a leading "+" or "00" is dropped) ->
 *   {"p":"<longest matching prefix>","d":"<destination>","r":"<call rate a minute>",
 *    "s":"<SMS rate>","t":"<whole minutes the balance buys>"}, all "" and t "0" for no match.
 * RegisterLoginPass (HttpAction.RegisterLoginPass): login (SIP login or user name), password ->
 *   {"l","p"} or HTTP 401. recharge.asmx: SOAP GetChargeAmounts -> ChargeAmount(Amount,
 *   Description) rows. RechargeMobile.aspx: login, password [, voucher] -> voucher form, "approved",
 *   or "canceled<resultcode>41_1</resultcode>" (unknown voucher), 41_7 (used), 40_1 (bad login).
 * export.ashx (activation, GET ?f=): provider_data (JSON or -1), sip_data (JSON or -1),
 *   raport_problem (1), and license: always -1, this stand-in never issues a licence serial.
 */
public class WebServer {

	/** One account. Tests may read and change its fields. */
	public static class Account {
		public final String login;
		public String password, phoneNumber;
		/** fn, ln, em, co, ci, sx, un, tz, bd, sp as profile.ashx returns them ("NULL" = unset). */
		public final JSONObject profile = new JSONObject();
		public byte[] avatar;
		/** When the avatar last changed, yyyy-MM-ddTHH:mm:ss; null if there never was one. */
		public String avatarTs;
		/** The uploaded phone-book contacts by id, as contacts.ashx got them. */
		public final Map<Long, JSONObject> contacts = new LinkedHashMap<Long, JSONObject>();
		public String pushId, vmMode = "0", vmEmail = "NULL", recommender;
		public double balance;

		Account(String login, String password, String phoneNumber) {
			this.login = login;
			this.password = password;
			this.phoneNumber = phoneNumber;
			try {
				for (String key : new String[] { "fn", "ln", "em", "co", "ci", "sx", "un" }) {
					profile.put(key, "NULL");
				}
				profile.put("tz", 0).put("bd", "").put("sp", 0);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		public String username() { return profile.optString("un", "NULL"); }
	}

	private static class Pending {
		String code;
		int tries, sms;
	}

	private static final int MAX_SMS = 3, MAX_TRIES = 3;
	private static final String NO_AVATAR = "1900-01-01T00:00:00";
	private static final String SOAP_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope "
			+ "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";

	private final Map<String, Account> byPhone = new LinkedHashMap<String, Account>();
	private final Map<String, Account> byLogin = new LinkedHashMap<String, Account>();
	private final Map<String, Pending> pending = new HashMap<String, Pending>();
	private final Map<String, String> phoneOfUdid = new HashMap<String, String>();
	private final Map<String, Integer> deliveryState = new HashMap<String, Integer>();
	private final Set<String> blocked = new HashSet<String>();
	private final List<String> neverGot = new ArrayList<String>();
	private final Map<String, String> sipServers = new LinkedHashMap<String, String>();
	private final List<String[]> rates = new ArrayList<String[]>();
	private final Map<String, String> resources = new HashMap<String, String>();
	private final Map<String, Double> vouchers = new HashMap<String, Double>();
	private final Set<String> usedVouchers = new HashSet<String>();
	private final List<Double> rechargeAmounts = new ArrayList<Double>(List.of(5.0, 10.0, 20.0));
	private final Map<String, String[]> operators = new HashMap<String, String[]>();
	private final Map<String, String> activationCodes = new HashMap<String, String>();
	private final List<String> reports = new ArrayList<String>();
	private final List<String> requestLog = new ArrayList<String>();
	private final Map<String, String> failNext = new HashMap<String, String>();
	/** Message attachments by id: {sender login, recipient login} and the bytes. */
	private final Map<Long, String[]> attachmentPeers = new HashMap<Long, String[]>();
	private final Map<Long, byte[]> attachments = new HashMap<Long, byte[]>();
	private long nextAttachment = 10001;
	private final Random random = new Random();
	private int nextLogin = 4800001;
	private HttpServer server;
	private ExecutorService executor;

	public WebServer() {
		addRate("44", "United Kingdom", "0.02", "0.05");
		addRate("447", "United Kingdom mobile", "0.06", "0.05");
		addRate("48", "Poland", "0.03", "0.07");
		addRate("4850", "Poland mobile", "0.05", "0.07");
		addRate("1", "USA and Canada", "0.01", "0.04");
		setResource("tf", "en", "Invite your friends and get $1 for each one who signs up");
	}

	// ---- life cycle ----

	public synchronized WebServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public synchronized String getBaseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

	// ---- seeding and reading back ----

	public synchronized Account addAccount(String phoneNumber, String login, String password) {
		Account account = new Account(login, password, phoneNumber);
		byLogin.put(login, account);
		if (phoneNumber != null) {
			byPhone.put(phoneNumber, account);
		}
		return account;
	}

	public synchronized Account findByPhone(String phoneNumber) { return byPhone.get(phoneNumber); }
	public synchronized Account findByLogin(String login) { return byLogin.get(login); }

	/** The code last sent (SMS or call-back) to the number (country code + number), or null. */
	public synchronized String getSmsCode(String phoneNumber) {
		Pending p = pending.get(phoneNumber);
		return p == null ? null : p.code;
	}

	/** ds.ashx code for SMS to the number: 0 delivered (default), 4/6 not, 9/11/15 wrong number, 7 pending. */
	public synchronized void setDeliveryState(String phoneNumber, int code) { deliveryState.put(phoneNumber, code); }
	public synchronized void blockNumber(String phoneNumber) { blocked.add(phoneNumber); }
	/** The numbers reported through "I never got the code" (nc.ashx). */
	public synchronized List<String> getNeverGotReports() { return new ArrayList<String>(neverGot); }
	/** Without any, each account's first login digit maps to 127.0.0.1. */
	public synchronized void addSipServer(String loginPrefix, String dns) { sipServers.put(loginPrefix, dns); }
	/** rates.ashx lists the rows whose prefix starts with the country code; checkrate takes the longest match. */
	public synchronized void addRate(String prefix, String destination, String callRate, String smsRate) {
		rates.add(new String[] { prefix, destination, callRate, smsRate });
	}
	/** A res.ashx text; language as in Accept-Language ("en-US") or just "en". */
	public synchronized void setResource(String key, String language, String text) { resources.put(key + "|" + language, text); }
	public synchronized void addVoucher(String code, double amount) { vouchers.put(code, amount); }
	public synchronized void setRechargeAmounts(Double... amounts) {
		rechargeAmounts.clear();
		rechargeAmounts.addAll(List.of(amounts));
	}
	public synchronized void addOperator(String operatorCode, String name, String sipServer, int sipPort) {
		operators.put(operatorCode, new String[] { name, sipServer, String.valueOf(sipPort) });
	}
	/** An activation code whose sip_data export gives this account's SIP login. */
	public synchronized void addActivationCode(String activationCode, String login) { activationCodes.put(activationCode, login); }
	/** The activation export's problem reports, as their query strings. */
	public synchronized List<String> getReports() { return new ArrayList<String>(reports); }
	/** The last path segment of every request so far, in order. */
	public synchronized List<String> getRequestLog() { return new ArrayList<String>(requestLog); }
	/** The next request to the endpoint (e.g. "register.ashx") gets this body instead, e.g. "500". */
	public synchronized void failNext(String endpoint, String body) { failNext.put(endpoint, body); }

	// ---- read by the SIP stand-in (the provider's SIP server shares these accounts) ----

	private volatile java.util.function.Consumer<String> contactsListener = login -> {};

	/** Told the login whose uploaded contacts changed (contacts.ashx full, update or remove); called under this server's lock. */
	public void setContactsListener(java.util.function.Consumer<String> listener) { contactsListener = listener; }

	/** The login's uploaded contacts whose numbers are other accounts' phone numbers: {contact id, number, that account's login}. */
	public synchronized List<String[]> getContactMatches(String login) {
		List<String[]> matches = new ArrayList<String[]>();
		Account me = byLogin.get(login);
		for (Map.Entry<Long, JSONObject> contact : me == null ? new HashMap<Long, JSONObject>().entrySet() : me.contacts.entrySet()) {
			JSONArray numbers = contact.getValue().optJSONArray("numbers");
			for (int i = 0; numbers != null && i < numbers.length(); i++) {
				String number = String.valueOf(numbers.optJSONObject(i).optLong("number"));
				Account other = byPhone.get(number);
				if (other != null && other != me) matches.add(new String[] { String.valueOf(contact.getKey()), number, other.login });
			}
		}
		return matches;
	}

	/** The rate of the longest prefix the number starts with, {prefix, destination, call rate, SMS rate}, or null. */
	public synchronized String[] findRate(String number) {
		String[] best = null;
		for (String[] r : rates) {
			if (number.startsWith(r[0]) && (best == null || r[0].length() > best[0].length())) best = r;
		}
		return best;
	}

	// ---- dispatch ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(), endpoint = path.substring(path.lastIndexOf('/') + 1);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			String raw = new String(body, StandardCharsets.UTF_8);
			Map<String, String> f = parseForm(ex.getRequestURI().getRawQuery());
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			if (type.startsWith("multipart/")) {
				parseMultipart(body, type, f, files);
			} else if (!type.contains("xml")) {
				f.putAll(parseForm(raw));
			}
			String[] basic = basicAuth(ex.getRequestHeaders().getFirst("Authorization"));
			synchronized (this) {
				requestLog.add(endpoint);
				String forced = failNext.remove(endpoint);
				if (forced != null) {
					text(ex, forced);
				} else {
					route(ex, endpoint, f, files, basic == null ? null : auth(basic[0], basic[1]), raw);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", "500");
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String endpoint, Map<String, String> f, Map<String, byte[]> files, Account signedIn,
			String raw) throws Exception {
		Account me = auth(f.get("l"), f.get("p"));
		String bad = "406";
		switch (endpoint) {
		case "register.ashx": text(ex, register(f, null, false)); break;
		case "spn.ashx": text(ex, signedIn == null ? "414" : register(f, signedIn, true)); break;
		case "ds.ashx": text(ex, deliveryStatus(f.get("udid"))); break;
		case "nc.ashx": text(ex, f.get("pn") == null || f.get("udid") == null ? "400" : neverGot.add(f.get("pn")) ? "200" : ""); break;
		case "balancing.ashx": text(ex, servers()); break;
		case "contacts.ashx": text(ex, me == null ? bad : contacts(me, f.get("sm"), f.get("cl"))); break;
		case "avatar.ashx": avatar(ex, me, f, files); break;
		case "profile.ashx": text(ex, me == null ? bad : URLEncoder.encode(me.profile.toString(), "UTF-8")); break;
		case "pd.ashx": text(ex, me == null ? bad : personalData(me, f)); break;
		case "un.ashx": text(ex, me == null ? bad : username(me, f.get("un"))); break;
		case "rates.ashx": text(ex, countryRates(f.get("cc"))); break;
		case "checkrate.ashx": text(ex, me == null ? bad : checkRate(me, f.get("n"))); break;
		case "res.ashx": text(ex, signedIn == null ? bad : resource(f.get("k"), ex.getRequestHeaders().getFirst("Accept-Language"))); break;
		case "reco.ashx": text(ex, signedIn == null ? bad : recommend(signedIn, f.get("t"), f.get("v"))); break;
		case "search.ashx": text(ex, search(f.get("q"))); break;
		case "vm.ashx": text(ex, me == null ? bad : voicemail(me, f.get("vm"), f.get("em"))); break;
		case "pn.ashx": text(ex, me == null ? bad : pushId(me, f.get("dt"))); break;
		case "RegisterLoginPass": loginPass(ex, ex.getRequestHeaders().getFirst("Authorization"), f.get("login"), f.get("password")); break;
		case "att.ashx": attachment(ex, me, f, files.get("datafile")); break;
		case "recharge.asmx": chargeAmounts(ex, raw); break;
		case "RechargeMobile.aspx": reply(ex, 200, "text/html", topUp(f)); break;
		case "export.ashx": text(ex, export(f, ex.getRequestURI().getRawQuery())); break;
		default: reply(ex, 404, "text/plain", "");
		}
	}

	// ---- sign-up ----

	private String register(Map<String, String> f, Account signedIn, boolean update) throws JSONException {
		String cc = f.get("cc"), pn = f.get("pn"), code = f.get("code"), udid = f.get("udid");
		if (cc == null || pn == null || code == null || udid == null) return "414";
		Account owner = byPhone.get(pn);
		if (code.equals("-1") || code.equals("-2")) {
			if (cc.isEmpty() || !pn.matches("[0-9]{7,15}") || !pn.startsWith(cc)) return "421";
			if (blocked.contains(pn)) return "422";
			if (update && owner != null) return owner == signedIn ? "441" : "436";
			if (owner != null) return new JSONObject().put("l", owner.login).put("p", owner.password).toString();
			Pending p = pending.get(pn);
			if (p == null) {
				p = new Pending();
				// Four digits from 1000 up: the app takes no code below 1000.
				p.code = String.valueOf(1000 + random.nextInt(9000));
				pending.put(pn, p);
			}
			phoneOfUdid.put(udid, pn);
			return code.equals("-2") ? "202" : ++p.sms > MAX_SMS ? "403" : "201";
		}
		Pending p = pending.get(pn);
		if (f.get("p") == null || p == null) return "405";
		if (p.tries >= MAX_TRIES) return "412";
		if (!p.code.equals(code)) {
			p.tries++;
			return "405";
		}
		if (update && owner != null && owner != signedIn) return "436";
		pending.remove(pn);
		Account account = update ? signedIn : owner;
		if (account == null) account = addAccount(pn, String.valueOf(nextLogin++), f.get("p"));
		byPhone.remove(account.phoneNumber);
		account.phoneNumber = pn;
		byPhone.put(pn, account);
		account.password = f.get("p");
		return account.login;
	}

	private String deliveryStatus(String udid) {
		String pn = phoneOfUdid.get(udid);
		if (pn == null || !pending.containsKey(pn)) return "{\"s\":\"unknown\",\"c\":\"1\"}";
		int code = deliveryState.getOrDefault(pn, 0);
		return "{\"s\":\"" + (code == 0 ? "delivered" : code == 7 ? "pending" : "failed") + "\",\"c\":\"" + code + "\"}";
	}

	private String servers() throws JSONException {
		Map<String, String> table = new LinkedHashMap<String, String>();
		for (String login : byLogin.keySet()) table.put(login.substring(0, 1), "127.0.0.1");
		table.putAll(sipServers);
		JSONArray list = new JSONArray();
		for (Map.Entry<String, String> e : table.entrySet()) list.put(new JSONObject().put("prefix", e.getKey()).put("dns", e.getValue()));
		return new JSONObject().put("servers", list).toString();
	}

	// ---- contacts, avatars, profile ----

	private String contacts(Account me, String method, String list) {
		try {
			if ("verify".equals(method)) {
				JSONObject counts = new JSONObject(list);
				int numbers = 0;
				for (JSONObject contact : me.contacts.values()) {
					numbers += contact.has("numbers") ? contact.getJSONArray("numbers").length() : 0;
				}
				return counts.getInt("acc") == me.contacts.size() && counts.getInt("anc") == numbers ? "200" : "409";
			}
			if (!"full".equals(method) && !"update".equals(method) && !"remove".equals(method)) return "400";
			JSONArray items = new JSONArray(list);
			if ("full".equals(method)) me.contacts.clear();
			for (int i = 0; i < items.length(); i++) {
				if ("remove".equals(method)) {
					me.contacts.remove(items.getLong(i));
				} else {
					me.contacts.put(items.getJSONObject(i).getLong("id"), items.getJSONObject(i));
				}
			}
			contactsListener.accept(me.login);
			return "200";
		} catch (JSONException | NullPointerException e) {
			return "400";
		}
	}

	private void avatar(HttpExchange ex, Account me, Map<String, String> f, Map<String, byte[]> files) throws Exception {
		String action = String.valueOf(f.get("a"));
		Account of = byLogin.get(f.get("av"));
		if (me == null) {
			text(ex, "406");
		} else if (action.equals("check") && f.get("av") != null) {
			text(ex, avatarState(f.get("av"), of).toString());
		} else if (action.equals("check")) {
			JSONArray changed = new JSONArray();
			for (Account a : byLogin.values()) {
				if (a != me && a.avatarTs != null && a.avatarTs.compareTo(f.getOrDefault("ts", NO_AVATAR)) > 0) changed.put(avatarState(a.login, a));
			}
			text(ex, changed.toString());
		} else if (action.equals("get")) {
			boolean found = of != null && of.avatar != null;
			reply(ex, found ? 200 : 404, "image/jpeg", found ? of.avatar : new byte[0]);
		} else if (action.equals("add") && files.get("datafile") != null) {
			me.avatar = files.get("datafile");
			me.avatarTs = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
			text(ex, "200");
		} else {
			text(ex, "400");
		}
	}

	/** add: the new id (more than 3 digits) or 400 without a file; get: the bytes for the sender or recipient, else HTTP 404. */
	private void attachment(HttpExchange ex, Account me, Map<String, String> f, byte[] file) throws IOException {
		if (me == null) {
			text(ex, "406");
		} else if ("add".equals(f.get("a"))) {
			if (file != null) {
				attachments.put(nextAttachment, file);
				attachmentPeers.put(nextAttachment, new String[] { me.login, f.get("t") });
			}
			text(ex, file == null ? "400" : String.valueOf(nextAttachment++));
		} else {
			Long id = f.getOrDefault("id", "").matches("[0-9]{1,18}") ? Long.valueOf(f.get("id")) : null;
			String[] peers = attachmentPeers.get(id);
			boolean mine = peers != null && (me.login.equals(peers[0]) || me.login.equals(peers[1]));
			reply(ex, mine ? 200 : 404, "application/octet-stream", mine ? attachments.get(id) : new byte[0]);
		}
	}

	private static JSONObject avatarState(String login, Account a) throws JSONException {
		Object l = login.matches("[0-9]{1,18}") ? (Object) Long.valueOf(login) : login;
		return new JSONObject().put("l", l).put("fe", a != null && a.avatar != null ? "1" : "0")
				.put("ts", a == null || a.avatarTs == null ? NO_AVATAR : a.avatarTs);
	}

	private String personalData(Account me, Map<String, String> f) throws JSONException {
		JSONObject changes = new JSONObject();
		for (String key : new String[] { "fn", "ln", "em", "co", "ci", "sx", "tz", "bd", "sp" }) {
			if (f.get(key) != null) changes.put(key, f.get(key));
		}
		String em = changes.optString("em", "NULL");
		if (!em.equals("NULL") && !em.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "410";
		for (Account a : byLogin.values()) {
			if (a != me && !em.equals("NULL") && em.equalsIgnoreCase(a.profile.optString("em"))) return "409";
		}
		if (!changes.optString("sx", "m").matches("m|f|NULL|") || !changes.optString("tz", "0").matches("-?[0-9]{1,2}")
				|| !changes.optString("bd", "NULL").matches("NULL|[0-9]{4}-[0-9]{2}-[0-9]{2}")) return "400";
		for (Iterator<String> keys = changes.keys(); keys.hasNext();) {
			String key = keys.next(), v = changes.getString(key);
			me.profile.put(key, key.equals("tz") ? (Object) Integer.valueOf(v) : key.equals("sp") ? (Object) (v.equals("1") ? 1 : 0)
					: key.equals("bd") && v.equals("NULL") ? "" : v);
		}
		return "200";
	}

	private String username(Account me, String un) throws JSONException {
		if (un == null || !un.matches("[A-Za-z0-9_.]{3,30}")) return "400";
		for (Account a : byLogin.values()) {
			if (a != me && un.equalsIgnoreCase(a.username())) return "408";
		}
		me.profile.put("un", un);
		return "200";
	}

	// ---- rates, resources, recommendation, search, voicemail, push ----

	private String countryRates(String cc) throws JSONException {
		JSONArray calls = new JSONArray(), sms = new JSONArray();
		for (String[] r : rates) {
			if (cc != null && !cc.isEmpty() && r[0].startsWith(cc)) {
				calls.put(new JSONObject().put("d", r[1]).put("r", r[2]));
				sms.put(new JSONObject().put("d", r[1]).put("r", r[3]));
			}
		}
		return new JSONObject().put("cr", calls).put("sr", sms).toString();
	}

	private String checkRate(Account me, String number) throws JSONException {
		String n = number == null ? "" : number.replaceAll("[^0-9+]", "").replaceFirst("^(\\+|00)", "");
		String[] best = { "", "", "", "", "0" };
		for (String[] r : rates) {
			if (n.startsWith(r[0]) && r[0].length() > best[0].length()) best = r;
		}
		double rate = best[2].isEmpty() ? 0 : Double.parseDouble(best[2]);
		long minutes = rate > 0 ? (long) Math.floor(me.balance / rate) : 0;
		return new JSONObject().put("p", best[0]).put("d", best[1]).put("r", best[2]).put("s", best[3])
				.put("t", String.valueOf(minutes)).toString();
	}

	private String resource(String key, String language) throws JSONException {
		String lang = language == null ? "en" : language.replace('_', '-');
		for (String l : new String[] { lang, lang.split("-")[0], "en" }) {
			if (resources.containsKey(key + "|" + l)) return new JSONObject().put("t", resources.get(key + "|" + l)).toString();
		}
		return "404";
	}

	private String recommend(Account me, String type, String value) {
		Account by = "pn".equals(type) ? byPhone.get(value) : null;
		for (Account a : byLogin.values()) {
			if ("un".equals(type) && value != null && value.equalsIgnoreCase(a.username())) by = a;
		}
		if (me.recommender != null) return "426";
		if (by == null) return "404";
		if (by == me) return "400";
		me.recommender = by.login;
		return "200";
	}

	private String search(String query) throws JSONException {
		String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
		if (q.isEmpty()) return ""; // a blank query gets an empty reply
		JSONArray found = new JSONArray();
		for (Account a : byLogin.values()) {
			JSONObject p = a.profile;
			if (!q.isEmpty() && (set(a.username()).contains(q) || set(p.optString("fn")).contains(q) || set(p.optString("ln")).contains(q)
					|| (p.optInt("sp") == 1 && q.replaceFirst("^\\+", "").equals(a.phoneNumber)))) {
				JSONObject user = avatarState(a.login, a);
				user.remove("ts");
				found.put(user.put("fn", p.optString("fn")).put("ln", p.optString("ln")).put("co", p.optString("co")).put("un", a.username()));
			}
		}
		return found.toString();
	}

	/** A profile text in lower case, "" when unset ("NULL"). */
	private static String set(String value) {
		return "NULL".equals(value) ? "" : value.toLowerCase(Locale.ROOT);
	}

	private String voicemail(Account me, String mode, String email) throws JSONException {
		if (mode == null) return new JSONObject().put("vm", me.vmMode).put("em", me.vmEmail).toString();
		if (!mode.matches("-1|0|1")) return "400";
		me.vmMode = mode;
		me.vmEmail = email == null || email.isEmpty() ? "NULL" : email;
		return "200";
	}

	private String pushId(Account me, String id) {
		if (id == null) return "400";
		me.pushId = "NULL".equals(id) ? null : id;
		return "200";
	}

	// ---- web API login, SOAP amounts, top-up page, activation export ----

	private void loginPass(HttpExchange ex, String authorization, String login, String password) throws Exception {
		Account account = byLogin.get(login);
		for (Account a : byLogin.values()) {
			if (account == null && login != null && login.equalsIgnoreCase(a.username())) account = a;
		}
		if (authorization == null || account == null || !account.password.equals(password)) {
			reply(ex, 401, "text/plain", "");
		} else {
			text(ex, new JSONObject().put("l", account.login).put("p", account.password).toString());
		}
	}

	private void chargeAmounts(HttpExchange ex, String envelope) throws IOException {
		if (!envelope.contains("GetChargeAmounts")) {
			reply(ex, 500, "text/xml", SOAP_HEAD + "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown operation"
					+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
			return;
		}
		StringBuilder rows = new StringBuilder();
		for (Double amount : rechargeAmounts) {
			rows.append(String.format(Locale.US, "<ChargeAmount><Amount>%s</Amount><Description>$%.2f credit</Description></ChargeAmount>",
					amount, amount));
		}
		reply(ex, 200, "text/xml", SOAP_HEAD + "<GetChargeAmountsResponse xmlns=\"http://voipco.example/\"><GetChargeAmountsResult>"
				+ rows + "</GetChargeAmountsResult></GetChargeAmountsResponse></soap:Body></soap:Envelope>");
	}

	private String topUp(Map<String, String> f) {
		Account me = auth(f.get("login"), f.get("password"));
		String voucher = f.get("voucher"), result;
		if (me == null) {
			result = "<p>Transaction canceled<resultcode>40_1</resultcode></p>";
		} else if (voucher == null) {
			result = String.format(Locale.US, "<p>Balance: $%.2f</p><form method=\"post\"><input type=\"hidden\" name=\"login\" value=\"%s\"/>"
					+ "<input type=\"hidden\" name=\"password\" value=\"%s\"/><input name=\"voucher\"/><input type=\"submit\" value=\"Top up\"/>"
					+ "</form>", me.balance, me.login, me.password);
		} else if (!vouchers.containsKey(voucher)) {
			result = "<p>Transaction canceled<resultcode>41_1</resultcode></p>";
		} else if (!usedVouchers.add(voucher)) {
			result = "<p>Transaction canceled<resultcode>41_7</resultcode></p>";
		} else {
			me.balance += vouchers.get(voucher);
			result = String.format(Locale.US, "<p>Transaction approved</p><transaction>%s</transaction><p>Balance: $%.2f</p>", voucher, me.balance);
		}
		return "<html><body><h1>Top up</h1>" + result + "</body></html>";
	}

	private String export(Map<String, String> f, String query) throws JSONException {
		String function = String.valueOf(f.get("f"));
		String[] op = operators.get(f.get("opcode"));
		Account account = byLogin.get(activationCodes.get(f.get("ac")));
		if (function.equals("provider_data") && op != null) {
			String custom = new JSONObject().put("android_logo", "").put("balance_url", "")
					.put("primary_service_url", getBaseUrl() + "/VSL/export.ashx").put("backup_service_url", "").toString();
			return new JSONObject().put("ServerAddress", op[1]).put("SipServerPort", Integer.parseInt(op[2])).put("Name", op[0])
					.put("LongName", op[0]).put("CustomData", custom).toString();
		}
		if (function.equals("sip_data") && account != null) {
			return new JSONObject().put("SipLogin", account.login).put("SipPassword", account.password).put("SipDomain", "127.0.0.1").toString();
		}
		if (function.equals("raport_problem")) {
			reports.add(query);
			return "1";
		}
		return "-1"; // license always ends here: this stand-in never issues a licence serial
	}

	// ---- plumbing ----

	private Account auth(String login, String password) {
		Account a = login == null ? null : byLogin.get(login);
		return a != null && a.password.equals(password) ? a : null;
	}

	private static String[] basicAuth(String header) {
		if (header == null || !header.startsWith("Basic ")) return null;
		String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = decoded.indexOf(':');
		return colon < 0 ? null : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
			int eq = pair.indexOf('=');
			fields.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), decode(eq < 0 ? "" : pair.substring(eq + 1)));
		}
		return fields;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | IOException e) {
			return s; // the activation export's queries are not URL-encoded
		}
	}

	/** Binary-safe; takes AvatarManager's "*****" boundary and its "attachment" file part. */
	private static void parseMultipart(byte[] body, String type, Map<String, String> fields, Map<String, byte[]> files) {
		String boundary = type.replaceFirst("(?s).*boundary=\"?([^\";]+)\"?.*", "$1");
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int split = part.indexOf("\r\n\r\n");
			String headers = split < 0 ? "" : part.substring(0, split);
			String name = headers.replaceFirst("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
			if (split < 0 || name.equals(headers)) continue;
			String content = part.substring(split + 4);
			byte[] bytes = (content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content).getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename=")) {
				files.put(name, bytes);
			} else {
				fields.put(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private static void text(HttpExchange ex, String body) throws IOException {
		reply(ex, 200, body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain", body);
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		reply(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
