package storeserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * The store's game calls: stc2.mobi.gamestore.example (lists, details, client update) and
 * dyn2.mobi.gamestore.example (updates of installed games), answered from the catalogue.
 */
public class GameApi {

	static final String STC = "stc2.mobi.gamestore.example";
	static final String DYN = "dyn2.mobi.gamestore.example";

	static void register() throws Exception {
		StoreServer.route(STC, "/update/client/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				JSONObject client = Catalogue.root.getJSONObject("client");
				JSONObject emulators = Catalogue.root.getJSONObject("emulators");
				JSONObject data = new JSONObject().put("version_code", client.getInt("version_code"))
						.put("update_log", client.getString("update_log"))
						.put("force_update", client.getInt("force_update"))
						.put("update_url", "").put("client_p2p_url", "").put("client_size", "");
				for (String key : new String[] { "ion", "rom", "psp" }) {
					JSONObject e = emulators.getJSONObject(key);
					data.put(key + "_p2p_url", Catalogue.p2pUrl(e.getString("file")))
							.put(key + "_version_code", e.getInt("version_code"));
				}
				return StoreServer.ok(data);
			}
		});
		StoreServer.route(DYN, "/update/game/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				List<String> asked = Arrays.asList(r.param("package_names").split(","));
				JSONArray games = new JSONArray();
				for (JSONObject g : Catalogue.games) {
					if (asked.contains(g.getString("package_name"))) {
						JSONObject app = Catalogue.gameJson(g);
						games.put(new JSONObject().put("id", g.getInt("id"))
								.put("package_name", app.getString("package_name"))
								.put("version_code", app.getInt("version_code"))
								.put("version_name", app.getString("version_name")).put("url", app.getString("p2p_url")));
					}
				}
				return StoreServer.ok(new JSONObject().put("games", games));
			}
		});
	}
}
