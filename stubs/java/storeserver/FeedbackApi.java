package storeserver;

/**
 * The store's calls for feedback.
 */
public class FeedbackApi {

	static void register() throws Exception {
	}
}
