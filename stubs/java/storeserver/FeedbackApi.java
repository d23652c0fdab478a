package storeserver;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The store's calls for feedback (dyn2.mobi.gamestore.example/comment/feedback/): each feedback is
 * kept in memory with its fields; an online_token the sign-in stand-in did not hand out is refused
 * with INVALID_TOKEN.
 */
public class FeedbackApi {

	/** the feedbacks received, in order: content, qq, email, hwid, online_token, device_name, time */
	public static final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();

	static void register() throws Exception {
		StoreServer.route(GameApi.DYN, "/comment/feedback/", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				if (!AccountApi.online.containsKey(r.param("online_token"))) {
					return StoreServer.fail("INVALID_TOKEN");
				}
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				JSONObject feedback = new JSONObject(r.params).put("time", time);
				received.add(feedback);
				return StoreServer.ok(new JSONObject().put("time", time));
			}
		});
	}
}
