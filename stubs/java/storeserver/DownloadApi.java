package storeserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The store's calls for download records (dyn2.mobi.gamestore.example): download/start/ hands out
 * a download id for the game and records it; download/finish/ and download/cancel/ record the end
 * of a download it handed out. The records are kept in memory, in the order they came.
 */
public class DownloadApi {

	/** One call: what (start, finish, cancel), the game's id and the download id. */
	public static class Record {
		public final String what, gameId, downloadId;

		Record(String what, String gameId, String downloadId) {
			this.what = what;
			this.gameId = gameId;
			this.downloadId = downloadId;
		}

		@Override
		public String toString() {
			return what + " " + gameId + " " + downloadId;
		}
	}

	public static final List<Record> records = Collections.synchronizedList(new ArrayList<Record>());
	/** download id → game id, for every id handed out */
	private static final Map<String, String> handedOut = new HashMap<String, String>();
	private static int lastId = 5000;

	static void register() throws Exception {
		StoreServer.route(GameApi.DYN, "/download/start/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				JSONObject game = Catalogue.game(Integer.parseInt(r.param("id")));
				if (game == null) {
					return StoreServer.fail("NO_SUCH_GAME");
				}
				String downloadId;
				synchronized (handedOut) {
					downloadId = String.valueOf(++lastId);
					handedOut.put(downloadId, r.param("id"));
				}
				records.add(new Record("start", r.param("id"), downloadId));
				return StoreServer.ok(new JSONObject().put("game_id", game.getInt("id")).put("id", downloadId));
			}
		});
		for (final String what : new String[] { "finish", "cancel" }) {
			StoreServer.route(GameApi.DYN, "/download/" + what + "/", new StoreServer.Api() {
				public Object handle(StoreServer.Request r) throws Exception {
					synchronized (handedOut) {
						if (!r.param("game_id").equals(handedOut.get(r.param("id")))) {
							return StoreServer.fail("NO_SUCH_DOWNLOAD");
						}
					}
					records.add(new Record(what, r.param("game_id"), r.param("id")));
					return StoreServer.ok(null);
				}
			});
		}
	}
}
