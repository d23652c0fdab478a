package storeserver;

/**
 * The store's calls for search: keywords, suggestions, game and guide results.
 */
public class SearchApi {

	static void register() throws Exception {
	}
}
