package storeserver;

/**
 * The store's calls for the game hall's lists: recommended, specials, newest, hottest, rankings, albums.
 */
public class HallApi {

	static void register() throws Exception {
	}
}
