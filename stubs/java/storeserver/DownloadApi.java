package storeserver;

/**
 * The store's calls for download records: start, finish, cancel.
 */
public class DownloadApi {

	static void register() throws Exception {
	}
}
