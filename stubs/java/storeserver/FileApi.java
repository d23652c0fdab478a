package storeserver;

import java.io.File;
import java.nio.file.Files;

/**
 * The store's file hosts: images from stubs/files (img.gamestore.example) and the game downloads
 * by the hash of their qvod url (files.gamestore.example/qvod/HASH), which the P2P engine's
 * stand-in fetches.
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
		StoreServer.route("files.gamestore.example", "/qvod/*", new StoreServer.Api() {
			public Object handle(StoreServer.Request r) throws Exception {
				byte[] data = Catalogue.fileByHash(r.path.substring("/qvod/".length()));
				return data == null ? r.reply(404, "text/plain", new byte[0])
						: r.reply(200, "application/octet-stream", data);
			}
		});
	}
}
