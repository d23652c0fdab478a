package storeserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The store stand-in's data: stubs/catalogue.json (games, emulators, rankings, albums, guides,
 * keywords, accounts) and the files it serves. Images are files in stubs/files; each game's
 * download (an apk, a zip holding an apk, a swf, rom or cso) is built from its catalogue entry and
 * served by its SHA-1 hash, which the P2P url carries.
 */
public class Catalogue {

	public static final String IMG = "http://img.gamestore.example/";
	public static final String FILES = "http://files.gamestore.example/";

	static JSONObject root;
	static File filesDir;
	static final List<JSONObject> games = new ArrayList<JSONObject>();
	private static final Map<Integer, JSONObject> byId = new HashMap<Integer, JSONObject>();
	/** download name → bytes, and hash → download name */
	private static final Map<String, byte[]> downloads = new HashMap<String, byte[]>();
	private static final Map<String, String> names = new HashMap<String, String>();

	static void load(File stubs) throws Exception {
		root = new JSONObject(new String(Files.readAllBytes(new File(stubs, "catalogue.json").toPath()), "UTF-8"));
		filesDir = new File(stubs, "files");
		JSONArray list = root.getJSONArray("games");
		for (int i = 0; i < list.length(); i++) {
			JSONObject g = list.getJSONObject(i);
			games.add(g);
			byId.put(g.getInt("id"), g);
			addDownload(downloadName(g), buildFile(g.getString("file"), g.getString("package_name"),
					g.getInt("version_code"), g.getInt("size_kb")));
		}
		JSONObject emulators = root.getJSONObject("emulators");
		for (String key : new String[] { "ion", "rom", "psp" }) {
			JSONObject e = emulators.getJSONObject(key);
			addDownload(e.getString("file"), buildFile("apk", e.getString("package_name"), e.getInt("version_code"), 96));
		}
	}

	static JSONObject game(int id) {
		return byId.get(id);
	}

	/** A catalogue time ("2013-07-01T09:30:00Z") as "date time", as the game and guide calls send it. */
	static String dateTime(String time) {
		return time.replace('T', ' ').replace("Z", "");
	}

	/** The game as the app's parsers read it. */
	static JSONObject gameJson(JSONObject g) throws Exception {
		String name = downloadName(g);
		JSONArray shots = new JSONArray();
		JSONArray s = g.getJSONArray("shots");
		for (int i = 0; i < s.length(); i++) {
			shots.put(IMG + s.getString(i));
		}
		return new JSONObject().put("id", g.getInt("id")).put("name", g.getString("name"))
				.put("icon_img", IMG + g.getString("icon")).put("size", sizeText(downloads.get(name).length))
				.put("game_class", g.getString("game_class")).put("rating", g.getDouble("rating"))
				.put("p2p_url", p2pUrl(name)).put("http_url", FILES + "http/" + name)
				.put("version_name", g.getString("version_name")).put("version_code", g.getInt("version_code"))
				.put("package_name", g.getString("package_name"))
				.put("zip_extract_path", g.getString("zip_extract_path")).put("has_ad", g.getBoolean("has_ad"))
				.put("category", g.getString("category")).put("language", g.getString("language"))
				.put("create_time", g.getString("create_time")).put("shot_imgs", shots)
				.put("description", g.getString("description")).put("permissions", g.getJSONArray("permissions"));
	}

	/** games[(pagenum-1)*pagesize ...] as app game objects; a short page ends the list. */
	static JSONArray page(List<JSONObject> list, int pagenum, int pagesize) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = Math.max(0, (pagenum - 1) * pagesize); i < list.size() && out.length() < pagesize; i++) {
			out.put(gameJson(list.get(i)));
		}
		return out;
	}

	/** qvod://size|HASH|name| */
	static String p2pUrl(String downloadName) throws Exception {
		byte[] data = downloads.get(downloadName);
		return "qvod://" + data.length + "|" + sha1(data) + "|" + downloadName + "|";
	}

	/** The download with this hash, or null. */
	static byte[] fileByHash(String hash) {
		String name = names.get(hash.toUpperCase(Locale.US));
		return name == null ? null : downloads.get(name);
	}

	static byte[] fileByName(String name) {
		return downloads.get(name);
	}

	/** The file a game downloads as: its package for an apk, its id for a swf or cso. */
	static String downloadName(JSONObject g) throws Exception {
		String type = g.getString("file");
		if (type.equals("apk") || type.equals("zip")) {
			return g.getString("package_name") + "." + type;
		}
		return g.getInt("id") + "." + type;
	}

	static String sizeText(long bytes) {
		return bytes >= 1024 * 1024 ? String.format(Locale.US, "%.1fMB", bytes / 1048576f)
				: String.format(Locale.US, "%.1fKB", bytes / 1024f);
	}

	private static void addDownload(String name, byte[] data) throws Exception {
		downloads.put(name, data);
		names.put(sha1(data), name);
	}

	/**
	 * An apk is a zip holding its manifest text and a filler entry of sizeKb; a zip game holds
	 * such an apk; swf, rom and cso files are a header line and filler.
	 */
	private static byte[] buildFile(String type, String pkg, int versionCode, int sizeKb) throws Exception {
		String head = type + " " + pkg + " " + versionCode + "\n";
		byte[] filler = new byte[sizeKb * 1024];
		for (int i = 0; i < filler.length; i++) {
			filler[i] = (byte) ((i * 31 + head.hashCode()) >> 3);
		}
		if (type.equals("apk")) {
			return zip(new String[] { "AndroidManifest.xml", "classes.dex" },
					new byte[][] { ("package=" + pkg + "\nversionCode=" + versionCode + "\n").getBytes("UTF-8"), filler });
		}
		if (type.equals("zip")) {
			return zip(new String[] { pkg + ".apk" }, new byte[][] { buildFile("apk", pkg, versionCode, sizeKb) });
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(head.getBytes("UTF-8"));
		out.write(filler);
		return out.toByteArray();
	}

	private static byte[] zip(String[] entries, byte[][] contents) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.setLevel(0);
		for (int i = 0; i < entries.length; i++) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			zip.write(contents[i]);
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	static String sha1(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
