package storeserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the billing server (pay.gamestore.example): the purchase and charge records of the
 * account logged in with online_token. Nothing is ever paid here, so every account's records are
 * empty, page after page, and its balance (the login's kuaibi) stays 0.
 */
public class PayApi {

	static final String HOST = "pay.gamestore.example";

	static void register() throws Exception {
		StoreServer.Api records = new AccountApi.UserApi() {
			Object handle(StoreServer.Request r, JSONObject account) throws Exception {
				return StoreServer.ok(new JSONObject().put("purchases", new JSONArray())
						.put("charges", new JSONArray()));
			}
		};
		StoreServer.route(HOST, "/mobile/user/purchase/list/", records);
		StoreServer.route(HOST, "/mobile/kuaibi/charge/list/", records);
	}
}
