package storeserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The store's calls for a game's page: details, related games, comments, its guides. Comments are
 * kept in memory per game, newest first; the author is the signed-in user's nick, or what the app
 * sends for a device that is not signed in.
 */
public class DetailApi {

	/** game id → its comments, newest first */
	static final Map<Integer, List<JSONObject>> comments = new ConcurrentHashMap<Integer, List<JSONObject>>();
	private static final AtomicInteger commentIds = new AtomicInteger(1);

	static void register() throws Exception {
		StoreServer.route(GameApi.STC, "/game/detail/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				JSONObject g = Catalogue.game(id(r));
				return g == null ? StoreServer.fail("ERR.GAME_NOT_EXIST") : StoreServer.ok(gameJson(g));
			}
		});
		StoreServer.route(GameApi.STC, "/game/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				JSONObject g = Catalogue.game(id(r));
				return g == null ? StoreServer.fail("ERR.GAME_NOT_EXIST") : StoreServer.ok(gameJson(g));
			}
		});
		// the other games of its category
		StoreServer.route(GameApi.STC, "/game/relative_recommends/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				JSONObject game = Catalogue.game(id(r));
				JSONArray out = new JSONArray();
				for (JSONObject g : Catalogue.games) {
					if (game != null && g != game && g.getString("category").equals(game.getString("category"))) {
						out.put(new JSONObject().put("id", g.getInt("id")).put("name", g.getString("name"))
								.put("icon_img", Catalogue.IMG + g.getString("icon")));
					}
				}
				return StoreServer.ok(new JSONObject().put("games", out));
			}
		});
		StoreServer.route(GameApi.STC, "/game/guides/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				List<JSONObject> list = new ArrayList<JSONObject>();
				JSONArray guides = Catalogue.root.getJSONArray("guides");
				for (int i = 0; i < guides.length(); i++) {
					if (guides.getJSONObject(i).getInt("game_id") == id(r)) {
						list.add(GuideApi.datedGuideJson(guides.getJSONObject(i)));
					}
				}
				return StoreServer.ok(new JSONObject().put("guides", page(list, r)));
			}
		});
		StoreServer.route(GameApi.DYN, "/comment/list/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				return StoreServer.ok(new JSONObject().put("comments", page(commentsOf(id(r)), r)));
			}
		});
		StoreServer.route(GameApi.DYN, "/comment/comment/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				String user = AccountApi.online.get(r.param("online_token"));
				if (user == null) {
					return StoreServer.fail("INVALID_TOKEN");
				}
				if (Catalogue.game(id(r)) == null) {
					return StoreServer.fail("ERR.GAME_NOT_EXIST");
				}
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				String author = user.length() > 0 ? AccountApi.accounts.get(user).getString("nick") : r.param("author");
				JSONObject c = new JSONObject().put("id", String.valueOf(commentIds.getAndIncrement()))
						.put("author", author).put("device_name", r.param("device_name")).put("time", time)
						.put("content", r.param("content")).put("rating", Integer.parseInt(r.param("rating")));
				List<JSONObject> list = commentsOf(id(r));
				synchronized (list) {
					list.add(0, c);
				}
				return StoreServer.ok(new JSONObject().put("time", time));
			}
		});
	}

	/** The game as game/ and game/detail/ answer it: its time as "date time". */
	static JSONObject gameJson(JSONObject g) throws Exception {
		JSONObject out = Catalogue.gameJson(g);
		return out.put("create_time", Catalogue.dateTime(out.getString("create_time")));
	}

	static List<JSONObject> commentsOf(int gameId) {
		List<JSONObject> list = comments.get(gameId);
		if (list == null) {
			comments.putIfAbsent(gameId, new ArrayList<JSONObject>());
			list = comments.get(gameId);
		}
		return list;
	}

	private static int id(StoreServer.Request r) {
		return Integer.parseInt(r.param("id"));
	}

	/** list[(pagenum-1)*pagesize ...]; a short page ends it. */
	private static JSONArray page(List<JSONObject> list, StoreServer.Request r) {
		int pagesize = Integer.parseInt(r.param("pagesize"));
		JSONArray out = new JSONArray();
		synchronized (list) {
			for (int i = Math.max(0, (Integer.parseInt(r.param("pagenum")) - 1) * pagesize); i < list.size()
					&& out.length() < pagesize; i++) {
				out.put(list.get(i));
			}
		}
		return out;
	}
}
