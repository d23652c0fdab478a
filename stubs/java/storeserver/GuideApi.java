package storeserver;

/**
 * The store's calls for the guides: the recommended list and the guide pages.
 */
public class GuideApi {

	static void register() throws Exception {
	}
}
