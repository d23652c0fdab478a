package storeserver;

import com.solletia.kuaiwan.personalcenter.util.Rijndael_Algorithm;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the sign-in service (user.dyn.mobi.gamestore.example/account/): accounts from the
 * catalogue and those registered since, device sessions, cookies and online tokens, all kept in
 * memory and checked as the app's parsers expect. Passwords and cookies travel encrypted with the
 * session's request_key (Rijndael_Algorithm).
 */
public class AccountApi {

	static final String HOST = "user.dyn.mobi.gamestore.example";

	/** username → account */
	static final Map<String, JSONObject> accounts = new ConcurrentHashMap<String, JSONObject>();
	/** request_token → request_key of a device login */
	static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** online_token → username, or "" for a device that is not logged in */
	static final Map<String, String> online = new ConcurrentHashMap<String, String>();

	static void register() throws Exception {
		JSONArray list = Catalogue.root.getJSONArray("accounts");
		for (int i = 0; i < list.length(); i++) {
			JSONObject a = new JSONObject(list.getJSONObject(i).toString());
			a.put("user_id", String.valueOf(1000 + i)).put("cookie", a.optString("cookie"));
			accounts.put(a.getString("username"), a);
		}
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
		for (JSONObject a : accounts.values()) {
			if (cookie.length() > 0 && cookie.equals(a.getString("cookie"))) {
				return a;
			}
		}
		return null;
	}

	static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
