package storeserver;

/**
 * The store's calls for a game's page: details, related games, comments, its guides.
 */
public class DetailApi {

	static void register() throws Exception {
	}
}
