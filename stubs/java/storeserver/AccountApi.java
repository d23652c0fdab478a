package storeserver;

import com.solletia.kuaiwan.personalcenter.util.Rijndael_Algorithm;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the sign-in service (user.dyn.mobi.gamestore.example/account/): accounts from the
 * catalogue and those registered since, device sessions, cookies and online tokens, all kept in
 * memory and checked as the app's parsers expect. Passwords and cookies travel encrypted with the
 * session's request_key (Rijndael_Algorithm). Also registration, generated names, password finding
 * (by email, or by a phone's verify code), password change, nickname, and binding a phone with the
 * verify code the service "sends": verifyCodes keeps the last code per phone, as the phone shows it.
 */
public class AccountApi {

	static final String HOST = "user.dyn.mobi.gamestore.example";

	/** username → account */
	static final Map<String, JSONObject> accounts = new ConcurrentHashMap<String, JSONObject>();
	/** request_token → request_key of a device login */
	static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** online_token → username, or "" for a device that is not logged in */
	static final Map<String, String> online = new ConcurrentHashMap<String, String>();
	/** phone number → the last verify code sent to it, as the phone would show it */
	public static final Map<String, String> verifyCodes = new ConcurrentHashMap<String, String>();
	/** reset_verify → username, after a phone proved the account's owner */
	static final Map<String, String> resets = new ConcurrentHashMap<String, String>();
	private static final AtomicInteger generated = new AtomicInteger(10000);

	static void register() throws Exception {
		JSONArray list = Catalogue.root.getJSONArray("accounts");
		for (int i = 0; i < list.length(); i++) {
			JSONObject a = new JSONObject(list.getJSONObject(i).toString());
			a.put("user_id", String.valueOf(1000 + i)).put("cookie", a.optString("cookie"));
			accounts.put(a.getString("username"), a);
		}
		registerMore();
		StoreServer.route(HOST, "/account/prelog/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				String token = token();
				String key = token().substring(0, 16);
				String onlineToken = token();
				sessions.put(token, key);
				online.put(onlineToken, "");
				return StoreServer.ok(new JSONObject().put("request_token", token).put("request_key", key)
						.put("expire_tick", 600).put("user_id", "").put("is_authenticated", false)
						.put("nick", "").put("online_token", onlineToken));
			}
		});
		StoreServer.route(HOST, "/account/login/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				String key = sessions.get(r.param("request_token"));
				if (key == null) {
					return StoreServer.fail("ERR.REQUEST_TOKEN_EXPIRED");
				}
				JSONObject account;
				String password = Rijndael_Algorithm.decrypt(key, r.param("password"));
				if (password.length() > 0) {
					account = accounts.get(r.param("account"));
					if (account == null) {
						return StoreServer.fail("ERR.USER_NOT_EXIST");
					}
					if (!account.getString("password").equals(password)) {
						return StoreServer.fail("ERR.USER_PASSWORD_NOT_MATCH");
					}
				} else {
					account = byCookie(Rijndael_Algorithm.decrypt(key, r.param("cookie")));
					if (account == null) {
						return StoreServer.fail("ERR.USER_COOKIE_EXPIRED");
					}
				}
				if ("1".equals(r.param("create_cookie")) || account.getString("cookie").length() == 0) {
					account.put("cookie", token());
				}
				String onlineToken = token();
				online.put(onlineToken, account.getString("username"));
				return StoreServer.ok(new JSONObject().put("username", account.getString("username"))
						.put("user_id", account.getString("user_id")).put("nick", account.getString("nick"))
						.put("kuaibi", "0").put("mobile", account.getString("mobile"))
						.put("online_token", onlineToken)
						.put("cookie", Rijndael_Algorithm.encrypt(key, account.getString("cookie")))
						.put("avatar_img", Catalogue.IMG + "icon_2.png"));
			}
		});
	}

	private static JSONObject byCookie(String cookie) throws Exception {
		return by("cookie", cookie);
	}

	/** The account whose field holds value (never for an empty value). */
	private static JSONObject by(String field, String value) throws Exception {
		for (JSONObject a : accounts.values()) {
			if (value.length() > 0 && value.equals(a.getString(field))) {
				return a;
			}
		}
		return null;
	}

	/** A call made for the account logged in with online_token. */
	abstract static class UserApi implements StoreServer.Api {
		public Object handle(StoreServer.Request r) throws Exception {
			JSONObject account = accounts.get(String.valueOf(online.get(r.param("online_token"))));
			return account == null ? StoreServer.fail("ERR.USER_SESSION_NOT_EXIST") : handle(r, account);
		}

		abstract Object handle(StoreServer.Request r, JSONObject account) throws Exception;
	}

	/** Whether code is the one last sent to mobile; a code serves once. */
	private static boolean verified(String mobile, String code) {
		return code.length() > 0 && verifyCodes.remove(mobile, code);
	}

	static void registerMore() throws Exception {
		StoreServer.route(HOST, "/account/logout/", new UserApi() {
			Object handle(StoreServer.Request r, JSONObject account) throws Exception {
				online.remove(r.param("online_token"));
				account.put("cookie", ""); // the login ends: its cookie is refused from now on
				String onlineToken = token();
				online.put(onlineToken, "");
				return StoreServer.ok(new JSONObject().put("msg", "").put("online_token", onlineToken)
						.put("user_id", "").put("is_authenticated", false).put("nick", ""));
			}
		});
		StoreServer.route(HOST, "/account/check/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				return accounts.containsKey(r.param("account")) ? StoreServer.fail("ERR.USER_ALREADY_EXIST")
						: StoreServer.ok(null);
			}
		});
		StoreServer.route(HOST, "/account/register/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				String name = r.param("account");
				if (name.length() == 0 || r.param("password").length() == 0) {
					return StoreServer.fail("ERR.INVALID_ARGS");
				}
				JSONObject a = new JSONObject().put("username", name).put("password", r.param("password"))
						.put("nick", name).put("email", "").put("mobile", "").put("cookie", "")
						.put("user_id", String.valueOf(1000 + accounts.size()));
				return accounts.putIfAbsent(name, a) != null ? StoreServer.fail("ERR.USER_ALREADY_EXIST")
						: StoreServer.ok(null);
			}
		});
		StoreServer.route(HOST, "/account/generate/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				String name;
				do {
					name = "wanjia" + generated.incrementAndGet();
				} while (accounts.containsKey(name));
				return StoreServer.ok(new JSONObject().put("username", name));
			}
		});
		StoreServer.route(HOST, "/account/mobile/verify/get/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				if (!online.containsKey(r.param("online_token"))) {
					return StoreServer.fail("ERR.USER_SESSION_NOT_EXIST");
				}
				if (!r.param("mobile").matches("\\d{11}")) {
					return StoreServer.fail("ERR.INVALID_ARGS");
				}
				verifyCodes.put(r.param("mobile"), String.valueOf(100000 + new Random().nextInt(900000)));
				return StoreServer.ok(null);
			}
		});
		StoreServer.route(HOST, "/account/mobile/bind/", new UserApi() {
			Object handle(StoreServer.Request r, JSONObject account) throws Exception {
				String mobile = r.param("mobile");
				boolean unbind = "true".equals(r.param("unbind"));
				if (unbind && !mobile.equals(account.getString("mobile"))) {
					return StoreServer.fail("ERR.MOBILE_NOT_VERIFIED");
				}
				if (!verified(mobile, r.param("mobile_verify"))) {
					return StoreServer.fail("ERR.WRONG_MOBILE_VERIFY");
				}
				account.put("mobile", unbind ? "" : mobile);
				return StoreServer.ok(null);
			}
		});
		StoreServer.route(HOST, "/account/password/find/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				JSONObject account;
				String resetVerify = "";
				if (r.param("email").length() > 0) {
					account = by("email", r.param("email"));
					if (account == null) {
						return StoreServer.fail("ERR.USER_NOT_EXIST");
					}
				} else {
					account = by("mobile", r.param("mobile"));
					if (account == null) {
						return StoreServer.fail("ERR.MOBILE_NOT_VERIFIED");
					}
					if (!verified(r.param("mobile"), r.param("mobile_verify"))) {
						return StoreServer.fail("ERR.WRONG_MOBILE_VERIFY");
					}
					resetVerify = token();
					resets.put(resetVerify, account.getString("username"));
				}
				return StoreServer.ok(new JSONObject().put("username", account.getString("username"))
						.put("user_id", account.getString("user_id")).put("reset_verify", resetVerify));
			}
		});
		StoreServer.route(HOST, "/account/password/mobile/reset/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				JSONObject account = accounts.get(r.param("account"));
				if (account == null || !account.getString("user_id").equals(r.param("user_id"))
						|| !resets.remove(r.param("reset_verify"), r.param("account"))) {
					return StoreServer.fail("ERR.WRONG_RESET_VERIFY");
				}
				if (r.param("password").length() == 0) {
					return StoreServer.fail("ERR.INVALID_ARGS");
				}
				account.put("password", r.param("password"));
				return StoreServer.ok(new JSONObject().put("username", account.getString("username")));
			}
		});
		StoreServer.route(HOST, "/account/password/change/", new UserApi() {
			Object handle(StoreServer.Request r, JSONObject account) throws Exception {
				if (!account.getString("password").equals(r.param("old_password"))) {
					return StoreServer.fail("ERR.USER_PASSWORD_NOT_MATCH");
				}
				if (r.param("new_password").length() == 0) {
					return StoreServer.fail("ERR.INVALID_ARGS");
				}
				account.put("password", r.param("new_password"));
				return StoreServer.ok(null);
			}
		});
		StoreServer.route(HOST, "/account/profile/edit/", new UserApi() {
			Object handle(StoreServer.Request r, JSONObject account) throws Exception {
				String nick = r.param("nick");
				if (nick.trim().length() == 0 || nick.length() > 10) {
					return StoreServer.fail("ERR.USER_NICK_NOT_VALID");
				}
				account.put("nick", nick);
				return StoreServer.ok(null);
			}
		});
	}

	static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
