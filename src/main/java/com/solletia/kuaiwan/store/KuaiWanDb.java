/*
 * Wraps a single SQLiteOpenHelper over four tables. The download table is the one used most: whole
 * rows and states are written by app id, and progress from the P2P engine by hash. Reads go
 * through queryDownloadApps, queryString and readStrings, and each closes its cursor in a finally
 * block. Table and column names come from KuaiWanDBConstants.
 */
package com.solletia.kuaiwan.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solletia.kuaiwan.data.DownloadApp;

import java.util.ArrayList;
import java.util.HashSet;

import static com.solletia.kuaiwan.store.KuaiWanDBConstants.*;

/**
 * Local SQLite store for keywords, recent searches and download records. One instance per
 * process, bound to the application context. Public methods are synchronized because the UI
 * thread and the download poll thread both use it. Values always go in as bind arguments.
 */
public class KuaiWanDb extends SQLiteOpenHelper {

	private static KuaiWanDb mInstance = null;

	private KuaiWanDb(Context context) {
		// The database file is opened, or created, only on the first getReadableDatabase or
		// getWritableDatabase call, not here.
		super(context, DATABASENAME, null, DATABASE_VERSION);
	}

	/**
	 * The application context of the first caller is kept for the life of the process.
	 */
	public static synchronized KuaiWanDb getInstance(Context context) {
		if (mInstance == null) {
			Context app = context.getApplicationContext();
			// getApplicationContext can return null on some contexts, so the given context is used
			// in that case.
			mInstance = new KuaiWanDb(app != null ? app : context);
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite calls this only when the database file does not exist yet, so every table has to
		// be created here.
		db.execSQL(CREATE_TABLE_KEYWORDS_SQL);
		db.execSQL(CREATE_TABLE_LATEST_SEARCH_SQL);
		db.execSQL(CREATE_TABLE_APP_INFOS_SQL);
		db.execSQL(CREATE_DOWNLOADFILE_INFOS_SQL);
	}

	/**
	 * No migration: every table is dropped and recreated, so stored rows are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_KEYWORDS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LATEST_SEARCH);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_INFOS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADFILE_INFOS);
		// Recreating through onCreate keeps the upgraded schema the same as on a fresh install.
		onCreate(db);
	}

	//下载表

	/** 所有下载记录 **/
	public synchronized ArrayList<DownloadApp> getDownloadAppList() {
		// A null where clause selects every row.
		return queryDownloadApps(null, null);
	}

	/** 状态为 3（等待）的下载记录 **/
	public synchronized ArrayList<DownloadApp> getWaitingDownloadAppList() {
		return queryDownloadApps(DOWNLOAD_STATE + "=?", "3");
	}

	/**
	 * First record with this package name, or null.
	 */
	public synchronized DownloadApp getDownloadAppByPkgName(String pkgName) {
		if (pkgName == null) {
			return null;
		}
		// Nothing keeps package names unique here, and the query has no ORDER BY, so with
		// duplicates the row returned is whichever SQLite yields first.
		ArrayList<DownloadApp> list = queryDownloadApps(DOWNLOAD_APP_PACKAGENAME + "=?", pkgName);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Writes the full row; an existing row with the same appId is replaced, which also clears its
	 * download_id.
	 */
	public synchronized void saveDownloadApp(DownloadApp app) {
		ContentValues cv = new ContentValues();
		cv.put(DOWNLOAD_APP_ID, String.valueOf(app.appId));
		cv.put(DOWNLOAD_DOWNLOAD_ID, app.downloadId);
		cv.put(DOWNLOAD_APP_GAME_CLASS, app.game_class);
		cv.put(DOWNLOAD_APP_ZIP_EXTRACT_PATH, app.zip_extract_path);
		cv.put(DOWNLOAD_APK_FILE_PATH, app.apkFilePath);
		cv.put(DOWNLOAD_HTTP_URL, app.httpUrl);
		cv.put(DOWNLOAD_P2P_URL, app.p2pUrl);
		cv.put(DOWNLOAD_APP_HASH, app.hash);
		cv.put(DOWNLOAD_FILE_TYPE, app.fileType);
		cv.put(DOWNLOAD_APP_NAME, app.appName);
		cv.put(DOWNLOAD_APP_VERSION_CODE, app.versionCode);
		cv.put(DOWNLOAD_APP_PACKAGENAME, app.packageName);
		cv.put(DOWNLOAD_ICON_URL, app.iconUrl);
		// Sizes are stored as text, and queryDownloadApps reads them back with parseLong.
		cv.put(DOWNLOAD_TOTAL_SIZE, String.valueOf(app.totalSize));
		cv.put(DOWNLOAD_TOTAL_SIZE_STRING, app.totalSizeString);
		cv.put(DOWNLOAD_CURRENT_SIZE, String.valueOf(app.currentSize));
		cv.put(DOWNLOAD_SPEED, app.speed);
		cv.put(DOWNLOAD_SPEED_VALUE, app.speedValue);
		cv.put(DOWNLOAD_STATE, app.state);
		getWritableDatabase().insertWithOnConflict(TABLE_DOWNLOADFILE_INFOS, null, cv,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Progress from the P2P engine, keyed by hash: the engine's objects carry no appId, and their
	 * apkFilePath is the bare file name.
	 */
	public synchronized void updateDownloadApp(DownloadApp app) {
		ContentValues cv = new ContentValues();
		cv.put(DOWNLOAD_TOTAL_SIZE, String.valueOf(app.totalSize));
		cv.put(DOWNLOAD_CURRENT_SIZE, String.valueOf(app.currentSize));
		cv.put(DOWNLOAD_SPEED, app.speed);
		cv.put(DOWNLOAD_SPEED_VALUE, app.speedValue);
		cv.put(DOWNLOAD_STATE, app.state);
		cv.put(DOWNLOAD_APK_FILE_PATH, app.apkFilePath);
		// Rows are matched by hash, so a record gets no progress until its hash has been stored
		// through saveDownloadApp or updateDownloadAppState.
		updateByHash(app.hash, cv);
	}

	/** 按 appId 更新状态和 hash **/
	public synchronized void updateDownloadAppState(DownloadApp app) {
		ContentValues cv = new ContentValues();
		cv.put(DOWNLOAD_STATE, app.state);
		cv.put(DOWNLOAD_APP_HASH, app.hash);
		// This is the step that ties an appId row to its hash, so that later hash-keyed updates
		// can find that row.
		updateByAppId(app.appId, cv);
	}

	public synchronized void updateDownloadFileState(int appId, int state) {
		ContentValues cv = new ContentValues();
		cv.put(DOWNLOAD_STATE, state);
		updateByAppId(appId, cv);
	}

	public synchronized void updateDownloadFileStateByHash(String hash, int state) {
		ContentValues cv = new ContentValues();
		cv.put(DOWNLOAD_STATE, state);
		updateByHash(hash, cv);
	}

	/** 更新下载文件路径 **/
	public synchronized void updateFileUrlByAppHash(String hash, String path) {
		ContentValues cv = new ContentValues();
		cv.put(DOWNLOAD_APK_FILE_PATH, path);
		updateByHash(hash, cv);
	}

	public synchronized void saveFileTypeByAppHash(String hash, String type) {
		ContentValues cv = new ContentValues();
		cv.put(DOWNLOAD_FILE_TYPE, type);
		updateByHash(hash, cv);
	}

	public synchronized void updateDownloadIdByAppId(int appId, String downloadId) {
		ContentValues cv = new ContentValues();
		cv.put(DOWNLOAD_DOWNLOAD_ID, downloadId);
		updateByAppId(appId, cv);
	}

	public synchronized void updateAppDownloadSpeedByAppId(int appId, String speed) {
		ContentValues cv = new ContentValues();
		cv.put(DOWNLOAD_SPEED, speed);
		updateByAppId(appId, cv);
	}

	/** zip 解压路径，无记录时为 null **/
	public synchronized String getZipExtractPathByHash(String hash) {
		return queryString(DOWNLOAD_APP_ZIP_EXTRACT_PATH, DOWNLOAD_APP_HASH, hash);
	}

	/** 无记录时为 null **/
	public synchronized String getDownloadAppHashByAppId(int appId) {
		return queryString(DOWNLOAD_APP_HASH, DOWNLOAD_APP_ID, String.valueOf(appId));
	}

	public synchronized String getDownloadIdByHash(String hash) {
		return queryString(DOWNLOAD_DOWNLOAD_ID, DOWNLOAD_APP_HASH, hash);
	}

	/** The _id as text, or null. **/
	public synchronized String getAppIdByHash(String hash) {
		return queryString(DOWNLOAD_APP_ID, DOWNLOAD_APP_HASH, hash);
	}

	/** 下载文件路径，无记录时为 null **/
	public synchronized String getFileUrlByAppId(int appId) {
		return queryString(DOWNLOAD_APK_FILE_PATH, DOWNLOAD_APP_ID, String.valueOf(appId));
	}

	/** 下载状态，无记录时为 -1 **/
	public synchronized int getAppStateByAppId(int appId) {
		Cursor c = getReadableDatabase().query(TABLE_DOWNLOADFILE_INFOS,
				new String[] { DOWNLOAD_STATE }, DOWNLOAD_APP_ID + "=?",
				new String[] { String.valueOf(appId) }, null, null, null);
		try {
			// -1 lies outside the stored states, so callers can tell "no row" apart from any real
			// state.
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	public synchronized void deleteDownloadAppByAppId(int appId) {
		getWritableDatabase().delete(TABLE_DOWNLOADFILE_INFOS, DOWNLOAD_APP_ID + "=?",
				new String[] { String.valueOf(appId) });
	}

	//关键字表

	/**
	 * One page of keywords in insertion order; pageNo starts at 1.
	 */
	public synchronized ArrayList<String> getKeywords(int pageNo, int pageSize) {
		// LIMIT and OFFSET are bound as text. The offset is (pageNo - 1) * pageSize, and any
		// pageNo of 1 or below gives offset 0. For example, pageNo 3 with pageSize 20 gives LIMIT
		// 20 OFFSET 40. The long cast keeps the product from overflowing int.
		Cursor c = getReadableDatabase().rawQuery("SELECT " + KEYWORDS_NAME + " FROM "
				+ TABLE_KEYWORDS + " ORDER BY " + KEYWORDS_ID + " LIMIT ? OFFSET ?",
				new String[] { String.valueOf(pageSize),
						String.valueOf((long) Math.max(pageNo - 1, 0) * pageSize) });
		return readStrings(c, new ArrayList<String>());
	}

	public synchronized HashSet<String> getAllKeywords() {
		Cursor c = getReadableDatabase().query(TABLE_KEYWORDS, new String[] { KEYWORDS_NAME },
				null, null, null, null, null);
		// Collecting into a HashSet drops keywords that are stored more than once.
		return readStrings(c, new HashSet<String>());
	}

	public synchronized void clearKeywords() {
		getWritableDatabase().delete(TABLE_KEYWORDS, null, null);
	}

	/** 在一个事务中追加关键字 **/
	public synchronized void saveKeywords(ArrayList<String> keywords) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// One ContentValues is reused, and each put replaces the previous keyword before its
			// insert.
			ContentValues cv = new ContentValues();
			for (String keyword : keywords) {
				cv.put(KEYWORDS_NAME, keyword);
				db.insert(TABLE_KEYWORDS, null, cv);
			}
			// db.insert reports a failed row by returning -1 rather than throwing, so the
			// remaining rows still commit. Only an exception that escapes the loop skips this line
			// and rolls back the whole batch.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Recent searches, oldest first.
	 */
	public synchronized ArrayList<String> getLatestKeywords() {
		Cursor c = getReadableDatabase().query(TABLE_LATEST_SEARCH,
				new String[] { LATEST_KEYWORDS_NAME }, null, null, null, null,
				LATEST_KEYWORDS_ID);
		return readStrings(c, new ArrayList<String>());
	}

	//内部方法

	private void updateByAppId(int appId, ContentValues cv) {
		// When no row has this appId, nothing changes and no error is raised.
		getWritableDatabase().update(TABLE_DOWNLOADFILE_INFOS, cv, DOWNLOAD_APP_ID + "=?",
				new String[] { String.valueOf(appId) });
	}

	/** A null hash matches no row. **/
	private void updateByHash(String hash, ContentValues cv) {
		if (hash != null) {
			getWritableDatabase().update(TABLE_DOWNLOADFILE_INFOS, cv, DOWNLOAD_APP_HASH + "=?",
					new String[] { hash });
		}
	}

	/**
	 * Column of the first row where keyColumn equals key, or null (also for a null key).
	 */
	private String queryString(String column, String keyColumn, String key) {
		if (key == null) {
			return null;
		}
		Cursor c = getReadableDatabase().query(TABLE_DOWNLOADFILE_INFOS, new String[] { column },
				keyColumn + "=?", new String[] { key }, null, null, null, "1");
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Fills whichever collection is passed in, so a list keeps order and duplicates while a set
	 * drops duplicates. The cursor is closed even if a read fails.
	 */
	private <T extends java.util.Collection<String>> T readStrings(Cursor c, T out) {
		try {
			while (c.moveToNext()) {
				out.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return out;
	}

	/**
	 * Rows are read by column name; sizes are stored as text and read back as long (0 when empty).
	 */
	private ArrayList<DownloadApp> queryDownloadApps(String where, String arg) {
		ArrayList<DownloadApp> list = new ArrayList<DownloadApp>();
		// Null columns select every column, which the reads by name below depend on.
		Cursor c = getReadableDatabase().query(TABLE_DOWNLOADFILE_INFOS, null, where,
				arg == null ? null : new String[] { arg }, null, null, null);
		try {
			while (c.moveToNext()) {
				DownloadApp app = new DownloadApp();
				// getColumnIndexOrThrow throws IllegalArgumentException when a column is missing,
				// so the table must hold every column read here.
				app.appId = c.getInt(c.getColumnIndexOrThrow(DOWNLOAD_APP_ID));
				app.downloadId = c.getString(c.getColumnIndexOrThrow(DOWNLOAD_DOWNLOAD_ID));
				app.game_class = c.getString(c.getColumnIndexOrThrow(DOWNLOAD_APP_GAME_CLASS));
				app.zip_extract_path = c.getString(c.getColumnIndexOrThrow(DOWNLOAD_APP_ZIP_EXTRACT_PATH));
				app.apkFilePath = c.getString(c.getColumnIndexOrThrow(DOWNLOAD_APK_FILE_PATH));
				app.httpUrl = c.getString(c.getColumnIndexOrThrow(DOWNLOAD_HTTP_URL));
				app.p2pUrl = c.getString(c.getColumnIndexOrThrow(DOWNLOAD_P2P_URL));
				app.hash = c.getString(c.getColumnIndexOrThrow(DOWNLOAD_APP_HASH));
				app.fileType = c.getString(c.getColumnIndexOrThrow(DOWNLOAD_FILE_TYPE));
				app.appName = c.getString(c.getColumnIndexOrThrow(DOWNLOAD_APP_NAME));
				app.versionCode = c.getInt(c.getColumnIndexOrThrow(DOWNLOAD_APP_VERSION_CODE));
				app.packageName = c.getString(c.getColumnIndexOrThrow(DOWNLOAD_APP_PACKAGENAME));
				app.iconUrl = c.getString(c.getColumnIndexOrThrow(DOWNLOAD_ICON_URL));
				app.totalSize = parseLong(c.getString(c.getColumnIndexOrThrow(DOWNLOAD_TOTAL_SIZE)));
				app.totalSizeString = c.getString(c.getColumnIndexOrThrow(DOWNLOAD_TOTAL_SIZE_STRING));
				app.currentSize = parseLong(c.getString(c.getColumnIndexOrThrow(DOWNLOAD_CURRENT_SIZE)));
				app.speed = c.getString(c.getColumnIndexOrThrow(DOWNLOAD_SPEED));
				app.speedValue = c.getInt(c.getColumnIndexOrThrow(DOWNLOAD_SPEED_VALUE));
				app.state = c.getInt(c.getColumnIndexOrThrow(DOWNLOAD_STATE));
				list.add(app);
			}
		} finally {
			c.close();
		}
		return list;
	}

	private static long parseLong(String value) {
		try {
			// Surrounding spaces are trimmed first, so " 123 " gives 123. Null, an empty string or
			// any text that does not parse gives 0.
			return value == null ? 0 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
