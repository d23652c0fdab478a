package p2pengine;

import com.solletia.player.util.NetTaskInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the P2P download engine behind DownloadTaskManager's qnet_* natives (the JNI
 * library stubs/native/kwjni.c forwards each call here). A task is a P2P url
 * (qvod://size|HASH|name|); running, it fetches http://files.gamestore.example/p2p/HASH from the
 * store stand-in on its own thread, from where it stopped (Range), into name.!mv in the download
 * folder, renamed to name when complete. The system property p2p.rate caps each transfer in
 * bytes per second (default 64 KB/s, 0 no cap). Tasks are kept in the root folder's p2ptasks.
 */
public class P2pEngine {

	static final String SERVER = "http://files.gamestore.example/p2p/";
	static final int OK = 0, FALSE = -1, DISK_NOT_ENOUGH = -13, BUFFER_NOT_ENOUGH = -15;
	/**
	 * NetTaskInfo.status. A finished task stays running (the engine would seed it) until it is
	 * paused, as the app expects: it completes a download it sees running in full, then pauses it.
	 * Paused in full it is done, which the app's poll leaves to the record it completed.
	 */
	static final int RUNNING = 1, PAUSED = 2, DONE = 4;

	/** upper-case hash → task, in the order they were created */
	private static final Map<String, Task> tasks = new LinkedHashMap<String, Task>();
	private static File root, downDir;
	private static boolean upload = true, network = true;

	public static synchronized int init(String path) {
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return FALSE;
		}
		root = dir;
		File list = new File(root, "p2ptasks");
		try {
			for (String line : list.isFile() ? Files.readAllLines(list.toPath()) : new ArrayList<String>()) {
				String[] parts = line.split("\t");
				String[] f = fields(parts[0]);
				if (parts.length == 2 && f != null && !tasks.containsKey(key(f[1]))) {
					tasks.put(key(f[1]), new Task(parts[0], f, new File(parts[1])));
				}
			}
		} catch (IOException e) {
			return FALSE;
		}
		return OK;
	}

	/** Stops every transfer and forgets the tasks until the next init reads them back. */
	public static synchronized void uninit() {
		for (Task t : tasks.values()) {
			t.stop();
		}
		tasks.clear();
	}

	public static String getP2pVersion() {
		return "p2pengine stand-in 1.0";
	}

	public static synchronized int setDefaultDownPath(String path) {
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return FALSE;
		}
		downDir = dir;
		return OK;
	}

	/** Kept only: the stand-in uploads to no peers. */
	public static synchronized int setUploadStatus(boolean open) {
		upload = open;
		return OK;
	}

	/**
	 * Kept only: the app passes false when downloads are for wifi alone, and checks for wifi itself
	 * before it starts one, so the transfers go on.
	 */
	public static synchronized int setNetworkStatus(boolean open) {
		network = open;
		return OK;
	}

	/**
	 * Adds the url's task (or finds it again) and starts it, as the app expects a new download to
	 * run at once; writes the 40 hash characters into pHash.
	 */
	public static synchronized int createTask(String url, byte[] pHash) {
		String[] f = fields(url);
		if (root == null || f == null) {
			return FALSE;
		}
		Task t = tasks.get(key(f[1]));
		if (t == null) {
			File dir = downDir != null ? downDir : root;
			if (!dir.isDirectory() && !dir.mkdirs() || dir.getUsableSpace() < Long.parseLong(f[0].substring(7))) {
				return DISK_NOT_ENOUGH;
			}
			t = new Task(url, f, dir);
			tasks.put(key(f[1]), t);
			save();
		}
		if (pHash != null) {
			System.arraycopy(t.hash.getBytes(StandardCharsets.US_ASCII), 0, pHash, 0, Math.min(40, pHash.length));
		}
		t.start();
		return OK;
	}

	public static synchronized int runTask(String hash) {
		Task t = find(hash);
		if (t == null) {
			return FALSE;
		}
		t.start();
		return OK;
	}

	/** Stops the transfer and keeps the part file. */
	public static synchronized int pauseTask(String hash) {
		Task t = find(hash);
		if (t == null) {
			return FALSE;
		}
		t.stop();
		return OK;
	}

	/** Stops and forgets the task; its files are the app's to delete. */
	public static synchronized int deleteTask(String hash) {
		Task t = find(hash);
		if (t == null) {
			return FALSE;
		}
		t.stop();
		tasks.remove(key(hash));
		save();
		return OK;
	}

	/** Fills info, or leaves its hash null and answers FALSE when there is no such task. */
	public static synchronized int queryTaskByHash(String hash, NetTaskInfo info) {
		Task t = find(hash);
		if (t == null) {
			return FALSE;
		}
		t.fill(info);
		return OK;
	}

	/**
	 * Fills the slots in order, or answers BUFFER_NOT_ENOUGH when they are too few; count[0] gets
	 * the number of tasks.
	 */
	public static synchronized int queryTaskInfo(NetTaskInfo[] infos, int[] count) {
		if (count != null && count.length > 0) {
			count[0] = tasks.size();
		}
		if (infos == null || infos.length < tasks.size()) {
			return BUFFER_NOT_ENOUGH;
		}
		int i = 0;
		for (Task t : tasks.values()) {
			if (infos[i] == null) {
				infos[i] = new NetTaskInfo();
			}
			t.fill(infos[i++]);
		}
		return OK;
	}

	/** qvod://size|HASH|name| → {"qvod://size", HASH, name}, or null when it is no such url. */
	private static String[] fields(String url) {
		String[] f = url == null ? new String[0] : url.split("\\|");
		return f.length >= 3 && f[0].matches("qvod://\\d{1,18}") && f[1].matches("[0-9A-Fa-f]{40}")
				&& f[2].length() > 0 ? f : null;
	}

		private static String key(String hash) {
		return hash.toUpperCase(Locale.US);
	}

	private static Task find(String hash) {
		return hash == null ? null : tasks.get(key(hash));
	}

	/** The task list in root/p2ptasks, a "url TAB folder" line each. */
	private static void save() {
		List<String> lines = new ArrayList<String>();
		for (Task t : tasks.values()) {
			lines.add(t.url + "\t" + t.dir.getPath());
		}
		try {
			Files.write(new File(root, "p2ptasks").toPath(), lines);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** One download; a thread moves it while it runs. */
	static class Task implements Runnable {
		final String url, hash, name;
		final long total;
		final File dir;
		volatile long done;
		volatile int status = PAUSED, rate;
		private Thread worker;

		/** f: the url's fields; a complete file makes it finished (paused), a part file its start. */
		Task(String url, String[] f, File dir) {
			this.url = url;
			this.hash = f[1];
			this.total = Long.parseLong(f[0].substring(7));
			this.name = f[2];
			this.dir = dir;
			if (file().length() == total && file().isFile()) {
				done = total;
			} else {
				done = part().length();
			}
		}

		File part() {
			return new File(dir, name + ".!mv");
		}

		File file() {
			return new File(dir, name);
		}

		synchronized void start() {
			if (status == PAUSED) {
				status = RUNNING;
			}
			if (status == RUNNING && worker == null && done < total) {
				worker = new Thread(this, "p2p " + name);
				worker.setDaemon(true);
				worker.start();
			}
		}

		synchronized void stop() {
			if (status == RUNNING) {
				status = PAUSED;
			}
			rate = 0;
			if (worker != null) {
				worker.interrupt();
				worker = null;
			}
		}

		synchronized void fill(NetTaskInfo info) {
			info.hash = hash.getBytes(StandardCharsets.US_ASCII);
			info.szFileName = name;
			info.filelen = total;
			info.totaldownload = done;
			info.status = status == PAUSED && done >= total ? DONE : status;
			info.downloadrate = rate;
		}

		/** Fetches until done or stopped; a failed connection is tried again a second later. */
		public void run() {
			while (fetch()) {
				rate = 0;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		/** One connection from the done offset; false when this thread is to end. */
		private boolean fetch() {
			Thread me = Thread.currentThread();
			HttpURLConnection conn = null;
			OutputStream out = null;
			try {
				synchronized (this) {
					if (worker != me) {
						return false;
					}
					done = part().length();
					if (done >= total) {
						return finish();
					}
				}
				conn = (HttpURLConnection) new URL(SERVER + hash).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				conn.setRequestProperty("Range", "bytes=" + done + "-");
				int code = conn.getResponseCode();
				if (code != 200 && code != 206) {
					throw new IOException("HTTP " + code + " for " + hash);
				}
				InputStream in = conn.getInputStream();
				if (code == 200) {
					in.skipNBytes(done); // a server without ranges sends it all
				}
				synchronized (this) {
					if (worker != me) {
						return false;
					}
					dir.mkdirs();
					out = new FileOutputStream(part(), true);
				}
				long start = System.currentTimeMillis(), got = 0;
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf, 0, (int) Math.min(buf.length, total - done))) > 0; ) {
					synchronized (this) {
						if (worker != me) {
							return false;
						}
						out.write(buf, 0, n);
						done += n;
						got += n;
						if (done >= total) {
							out.close();
							return finish();
						}
					}
					long cap = Long.getLong("p2p.rate", 64 * 1024);
					if (cap > 0) {
						Thread.sleep(n * 1000L / cap);
					}
					rate = (int) (got * 1000 / Math.max(1, System.currentTimeMillis() - start));
				}
				return true;
			} catch (IOException e) {
				return true;
			} catch (InterruptedException e) {
				return false;
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					// nothing more to write
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		/** Called holding the lock with the part file complete: renames it, the task is done. */
		private boolean finish() {
			file().delete();
			if (!part().renameTo(file())) {
				return true;
			}
			rate = 0;
			worker = null;
			return false;
		}
	}
}
