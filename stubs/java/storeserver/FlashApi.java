package storeserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The store's calls for the emulator games: the flash, rom and psp lists (the catalogue's games
 * of that game_class, paged), a flash game's config on dyn2.gamehub.example with its joystick
 * image from the image host, and the stats servers, which keep every posted document.
 */
public class FlashApi {

	/** The bodies posted to stats.example/doc/ and stats.gamehub.example/doc/, in order. */
	public static final List<String> docs = Collections.synchronizedList(new ArrayList<String>());

	static void register() throws Exception {
		for (String type : new String[] { "flash", "rom", "psp" }) {
			HallApi.listRoute("/game/" + type + "/list/", games(type));
		}
		// only a flash game has a config; the app falls back to its old one or says so
		StoreServer.route("dyn2.gamehub.example", "/emulator/config/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				JSONObject g = r.param("game_id").matches("\\d{1,9}") ? Catalogue.game(Integer.parseInt(r.param("game_id"))) : null;
				if (g == null || !g.getString("game_class").equals("flash")) {
					return r.reply(404, "text/plain", new byte[0]);
				}
				return StoreServer.ok(new JSONObject().put("game_id", g.getInt("id"))
						.put("joystick_img", Catalogue.IMG + "joystick.png"));
			}
		});
		StoreServer.Api stats = new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				docs.add(new String(r.body, "UTF-8"));
				return StoreServer.ok(null);
			}
		};
		StoreServer.route("stats.example", "/doc/", stats);
		StoreServer.route("stats.gamehub.example", "/doc/", stats);
	}

	private static List<JSONObject> games(String gameClass) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject g : Catalogue.games) {
			if (g.getString("game_class").equals(gameClass)) {
				out.add(g);
			}
		}
		return out;
	}
}
