package storeserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The store's calls for the game hall's lists: recommended, specials, newest, hottest, rankings,
 * albums. Lists page by pagenum/pagesize; a short page ends them.
 */
public class HallApi {

	static void register() throws Exception {
		final List<JSONObject> recommended = games(Catalogue.root.getJSONArray("recommend"));
		final List<JSONObject> latest = new ArrayList<JSONObject>(Catalogue.games);
		Collections.sort(latest, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return b.optString("create_time").compareTo(a.optString("create_time"));
			}
		});
		final List<JSONObject> hottest = new ArrayList<JSONObject>(Catalogue.games);
		Collections.sort(hottest, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return b.optInt("downloads") - a.optInt("downloads");
			}
		});
		listRoute("/game/recommend/", recommended);
		listRoute("/game/latest/", latest);
		listRoute("/game/hottest/", hottest);
		StoreServer.route(GameApi.STC, "/game/special/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				JSONArray out = new JSONArray();
				for (JSONObject g : games(Catalogue.root.getJSONArray("specials"))) {
					out.put(new JSONObject().put("id", g.getInt("id")).put("name", g.getString("name"))
							.put("icon_img", Catalogue.IMG + "banner.png"));
				}
				return StoreServer.ok(new JSONObject().put("games", out));
			}
		});
	}

	/** A paged list of games on stc2 at path. */
	static void listRoute(String path, final List<JSONObject> list) {
		StoreServer.route(GameApi.STC, path, new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				return StoreServer.ok(new JSONObject().put("games", Catalogue.page(list,
						Integer.parseInt(r.param("pagenum")), Integer.parseInt(r.param("pagesize")))));
			}
		});
	}

	/** The catalogue's games with these ids, in that order. */
	static List<JSONObject> games(JSONArray ids) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < ids.length(); i++) {
			out.add(Catalogue.game(ids.getInt(i)));
		}
		return out;
	}
}
