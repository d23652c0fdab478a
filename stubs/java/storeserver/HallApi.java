package storeserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The store's calls for the game hall's lists: recommended, specials, newest, hottest, rankings,
 * albums. Lists page by pagenum/pagesize (an album's games by page/page_size); a short page ends
 * them. Rankings and albums list the catalogue's games by id.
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
		final JSONArray rankings = Catalogue.root.getJSONArray("rankings");
		StoreServer.route(GameApi.STC, "/ranking/list/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				JSONArray out = new JSONArray();
				for (int i = 0; i < rankings.length(); i++) {
					JSONObject k = rankings.getJSONObject(i);
					out.put(new JSONObject().put("id", k.getInt("id")).put("name", k.getString("name"))
							.put("icon_img", Catalogue.IMG + k.getString("icon")).put("description", k.getString("description")));
				}
				return StoreServer.ok(new JSONObject().put("rankings", out));
			}
		});
		StoreServer.route(GameApi.STC, "/ranking/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				for (int i = 0; i < rankings.length(); i++) {
					JSONObject k = rankings.getJSONObject(i);
					if (String.valueOf(k.getInt("id")).equals(r.param("id"))) {
						return StoreServer.ok(new JSONObject().put("games", Catalogue.page(games(k.getJSONArray("games")),
								Integer.parseInt(r.param("pagenum")), Integer.parseInt(r.param("pagesize")))));
					}
				}
				return StoreServer.fail("no such ranking");
			}
		});
		final JSONArray albums = Catalogue.root.getJSONArray("albums");
		StoreServer.route(GameApi.STC, "/album/list/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				JSONArray out = new JSONArray();
				for (int i = 0; i < albums.length(); i++) {
					JSONObject a = albums.getJSONObject(i);
					out.put(album(a).put("create_time", a.getString("create_time"))
							.put("game_count", a.getJSONArray("games").length()));
				}
				return StoreServer.ok(out);
			}
		});
		// album/<slug>/, paged by page and page_size
		StoreServer.route(GameApi.STC, "/album/*", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				for (int i = 0; i < albums.length(); i++) {
					JSONObject a = albums.getJSONObject(i);
					if (r.path.equals("/album/" + a.getString("slug") + "/")) {
						List<JSONObject> list = games(a.getJSONArray("games"));
						return StoreServer.ok(album(a).put("update_time", a.getString("update_time")).put("total", list.size())
								.put("games", Catalogue.page(list, Integer.parseInt(r.param("page")), Integer.parseInt(r.param("page_size")))));
					}
				}
				return StoreServer.fail("no such album");
			}
		});
	}

	/** An album's fields that both album calls answer. */
	static JSONObject album(JSONObject a) throws Exception {
		return new JSONObject().put("slug", a.getString("slug")).put("name", a.getString("name"))
				.put("description", a.getString("description")).put("img", Catalogue.IMG + a.getString("img"));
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
