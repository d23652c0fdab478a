package storeserver;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The store's file hosts: images from stubs/files (img.gamestore.example) and the game downloads
 * by the hash of their P2P url (files.gamestore.example/p2p/HASH), which the P2P engine's
 * stand-in fetches, whole or from an offset (Range: bytes=N-).
 */
public class FileApi {

	static void register() {
		StoreServer.route("img.gamestore.example", "/*", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				File file = new File(Catalogue.filesDir, r.path.substring(1));
				if (!file.isFile() || !file.getParentFile().equals(Catalogue.filesDir)) {
					return r.reply(404, "text/plain", new byte[0]);
				}
				String type = file.getName().endsWith(".gif") ? "image/gif" : "image/png";
				return r.reply(200, type, Files.readAllBytes(file.toPath()));
			}
		});
		StoreServer.route("files.gamestore.example", "/p2p/*", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				byte[] data = Catalogue.fileByHash(r.path.substring("/p2p/".length()));
				if (data == null) {
					return r.reply(404, "text/plain", new byte[0]);
				}
				r.replyHeaders.put("Accept-Ranges", "bytes");
				// a resumed transfer asks for "Range: bytes=N-": the rest from N
				String range = r.header("Range");
				if (range == null || !range.matches("bytes=\\d{1,9}-")) {
					return r.reply(200, "application/octet-stream", data);
				}
				int from = Integer.parseInt(range.substring(6, range.length() - 1));
				if (from >= data.length) {
					r.replyHeaders.put("Content-Range", "bytes */" + data.length);
					return r.reply(416, "text/plain", new byte[0]);
				}
				r.replyHeaders.put("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
				return r.reply(206, "application/octet-stream", Arrays.copyOfRange(data, from, data.length));
			}
		});
	}
}
