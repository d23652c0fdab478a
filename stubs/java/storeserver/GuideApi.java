package storeserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's calls for the guides: the recommended list (stc2 guide/recommend/, paged, with
 * total_number) and the guide pages themselves (guide.gamestore.example/guide/ID.html, a small
 * HTML page built from each guide's body).
 */
public class GuideApi {

	static final String PAGES = "http://guide.gamestore.example/guide/";

	static void register() throws Exception {
		final List<JSONObject> guides = new ArrayList<JSONObject>();
		JSONArray all = Catalogue.root.getJSONArray("guides");
		for (int i = 0; i < all.length(); i++) {
			guides.add(all.getJSONObject(i));
		}
		StoreServer.route(GameApi.STC, "/guide/recommend/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				int pagesize = Integer.parseInt(r.param("pagesize"));
				JSONArray out = new JSONArray();
				for (int i = Math.max(0, (Integer.parseInt(r.param("pagenum")) - 1) * pagesize); i < guides.size()
						&& out.length() < pagesize; i++) {
					out.put(guideJson(guides.get(i)));
				}
				return StoreServer.ok(new JSONObject().put("guides", out).put("total_number", guides.size()));
			}
		});
		StoreServer.route("guide.gamestore.example", "/guide/*", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				for (JSONObject g : guides) {
					if (r.path.equals("/guide/" + g.getInt("id") + ".html")) {
						String html = "<html><head><meta charset=\"utf-8\"><title>" + g.getString("title")
								+ "</title></head><body><h3>" + g.getString("title") + "</h3><p>" + g.getString("body")
								+ "</p></body></html>";
						return r.reply(200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
					}
				}
				return r.reply(404, "text/plain", new byte[0]);
			}
		});
	}

	/** A guide as search/guide/ and game/guides/ answer it: its times as "date time", as the game calls send theirs. */
	static JSONObject datedGuideJson(JSONObject g) throws Exception {
		JSONObject out = guideJson(g);
		String time = Catalogue.dateTime(out.getString("create_time"));
		return out.put("create_time", time).put("update_time", time);
	}

	/** A guide as the app's Guide.setGuideInfos reads it: its own fields and its game's. */
	static JSONObject guideJson(JSONObject g) throws Exception {
		JSONObject game = Catalogue.gameJson(Catalogue.game(g.getInt("game_id")));
		return new JSONObject().put("id", String.valueOf(g.getInt("id")))
				.put("url", PAGES + g.getInt("id") + ".html").put("update_time", g.getString("create_time"))
				.put("create_time", g.getString("create_time")).put("game_id", game.getInt("id"))
				.put("icon_img", game.getString("icon_img")).put("read_times", g.getInt("read_times"))
				.put("title", g.getString("title")).put("name", game.getString("name"))
				.put("size", game.getString("size")).put("http_url", game.getString("http_url"))
				.put("p2p_url", game.getString("p2p_url")).put("package_name", game.getString("package_name"))
				.put("version_code", game.getInt("version_code")).put("game_class", game.getString("game_class"));
	}
}
