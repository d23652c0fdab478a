package storeserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The store's calls for search: the popular keywords (stc2 keyword/list/), suggestions for the
 * typed text (dyn3 search/suggest/kw3/), and the games and guides whose names, descriptions or
 * titles hold a keyword (dyn2 search/game/ and search/guide/, paged by pagenum/pagesize; a short
 * page ends them), all from the catalogue.
 */
public class SearchApi {

	static final String DYN3 = "dyn3.gamestore.example";
	/** suggestions per answer */
	static final int SUGGESTIONS = 10;

	static void register() throws Exception {
		StoreServer.route(GameApi.STC, "/keyword/list/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				return StoreServer.ok(Catalogue.root.getJSONArray("keywords"));
			}
		});
		StoreServer.route(DYN3, "/search/suggest/kw3/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				Set<String> words = new LinkedHashSet<String>();
				JSONArray keywords = Catalogue.root.getJSONArray("keywords");
				for (int i = 0; i < keywords.length(); i++) {
					words.add(keywords.getString(i));
				}
				for (JSONObject g : Catalogue.games) {
					words.add(g.getString("name"));
				}
				JSONArray out = new JSONArray();
				for (String w : words) {
					if (out.length() < SUGGESTIONS && holds(w, r.param("q"))) {
						out.put(w);
					}
				}
				return StoreServer.ok(new JSONObject().put("words", out));
			}
		});
		StoreServer.route(GameApi.DYN, "/search/game/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				List<JSONObject> found = new ArrayList<JSONObject>();
				for (JSONObject g : Catalogue.games) {
					if (holds(g.getString("name") + "\n" + g.getString("description"), r.param("keyword"))) {
						found.add(g);
					}
				}
				return StoreServer.ok(new JSONObject().put("games", Catalogue.page(found,
						Integer.parseInt(r.param("pagenum")), Integer.parseInt(r.param("pagesize")))));
			}
		});
		StoreServer.route(GameApi.DYN, "/search/guide/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				int pagenum = Integer.parseInt(r.param("pagenum"));
				int pagesize = Integer.parseInt(r.param("pagesize"));
				JSONArray guides = Catalogue.root.getJSONArray("guides");
				JSONArray out = new JSONArray();
				for (int i = 0, skip = (pagenum - 1) * pagesize; i < guides.length() && out.length() < pagesize; i++) {
					JSONObject guide = guides.getJSONObject(i);
					if (holds(guide.getString("title"), r.param("keyword")) && skip-- <= 0) {
						out.put(GuideApi.datedGuideJson(guide));
					}
				}
				return StoreServer.ok(new JSONObject().put("guides", out));
			}
		});
	}

	/** Whether text holds the word, ignoring case; a blank word matches nothing. */
	private static boolean holds(String text, String word) {
		return word.trim().length() > 0 && text.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT));
	}
}
