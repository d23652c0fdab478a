/*
 * Names and SQL text for a local SQLite database: the database file name, a schema version, and
 * four tables (search keywords, recent searches, app records and download records). Each table has
 * a table-name constant plus column-name constants. The CREATE TABLE strings are built by
 * concatenating those constants, so renaming a column constant also renames the column in the
 * generated statement. The two keyword tables get an integer autoincrement key. The app and
 * download tables use a varchar `_id` primary key whose value the inserting code must supply.
 */
package com.solletia.kuaiwan.store;

public class KuaiWanDBConstants {
	
	public final static String DATABASENAME = "kuaiwangames.db";
	public final static int DATABASE_VERSION = 3;
	
	//关键字表
	public final static String TABLE_KEYWORDS = "keywords";
	public final static String KEYWORDS_NAME = "keyword_name";
	/**
	 * The name `_id` is the row-id column name that Android's CursorAdapter requires, and it is
	 * reused as the key name in all four tables.
	 */
	public final static String KEYWORDS_ID = "_id";
	
	public final static String TABLE_LATEST_SEARCH = "latest_search";
	public final static String LATEST_KEYWORDS_NAME = "latest_keyword_name";
	public final static String LATEST_KEYWORDS_ID = "_id";
	
	//应用表
	public final static String TABLE_APP_INFOS = "app_infos";
	public final static String APP_ID = "_id";
	public final static String APP_NAME = "app_name";
	public final static String APP_PACKAGENAME = "packagename";
	public final static String APP_URL = "app_url";
	public final static String ICON_URL = "icon_url";
	public final static String APP_STATUS = "app_status";
	public final static String APP_VERSION_CODE = "version_code";
	public final static String APP_VERSION_NAME = "version_name";
	
	//下载状态表
	public final static String TABLE_DOWNLOADFILE_INFOS =  "download_file_infos";
	public final static String DOWNLOAD_APP_ID = "_id";
	public final static String DOWNLOAD_DOWNLOAD_ID = "download_id";
	public final static String DOWNLOAD_APP_GAME_CLASS = "game_class";
	public final static String DOWNLOAD_APP_NAME = "app_name";
	public final static String DOWNLOAD_APP_PACKAGENAME = "package_name";
	/**
	 * Column names in the download table mirror many of the app-table names but are separate
	 * constants. The two tables can therefore diverge, as package_name here versus packagename in
	 * app_infos.
	 */
	public final static String DOWNLOAD_APP_HASH = "app_hash";
	public final static String DOWNLOAD_HTTP_URL = "http_url";
	public final static String DOWNLOAD_P2P_URL = "p2p_url";
	public final static String DOWNLOAD_APP_ZIP_EXTRACT_PATH = "zip_extract_path";
	public final static String DOWNLOAD_APK_FILE_PATH = "apk_file_path";
	public final static String DOWNLOAD_FILE_TYPE = "file_type";
	public final static String DOWNLOAD_TOTAL_SIZE = "total_size";
	public final static String DOWNLOAD_TOTAL_SIZE_STRING = "total_size_string";
	public final static String DOWNLOAD_CURRENT_SIZE = "current_size";
	public final static String DOWNLOAD_STATE = "app_download_state";
	public final static String DOWNLOAD_SPEED = "app_download_speed";
	public final static String DOWNLOAD_SPEED_VALUE = "app_download_speed_value";
	public final static String DOWNLOAD_APP_VERSION_CODE = "app_version_code";
	public final static String DOWNLOAD_APP_VERSION_NAME = "app_version_name";
	public final static String DOWNLOAD_ICON_URL = "icon_url";
	
	
	//创建表
	public final static String CREATE_TABLE_KEYWORDS_SQL =
	        "create table " + TABLE_KEYWORDS + " (" + KEYWORDS_ID                       
	        + " integer primary key autoincrement," + KEYWORDS_NAME  + " varchar(30)" 
	        + ");"; 
	 
	/**
	 * Same shape as the keywords table: an autoincrement integer id and a 30-character name
	 * column. SQLite does not enforce varchar lengths, so longer strings are still stored.
	 */
	public final static String CREATE_TABLE_LATEST_SEARCH_SQL =
	        "create table " + TABLE_LATEST_SEARCH + " (" + LATEST_KEYWORDS_ID                    
	        + " integer primary key autoincrement," + LATEST_KEYWORDS_NAME  + " varchar(30)" 
	        + ");"; 
	
	/**
	 * `_id` is a text primary key, so a plain INSERT of an id that already exists fails with a
	 * constraint error. Callers must update or replace instead.
	 */
	public final static String CREATE_TABLE_APP_INFOS_SQL =
	        "create table " + TABLE_APP_INFOS + " (" + APP_ID                       
	        + " varchar(20) PRIMARY KEY, " + APP_NAME  + " varchar(20)" +","+APP_PACKAGENAME + " varchar(50)" 
			+","+APP_URL +" varchar(100)" +","+ICON_URL+" varchar(100)" +","+APP_STATUS+" INTEGER" +","+APP_VERSION_CODE+" INTEGER"+","+APP_VERSION_NAME+" varchar(50)"
	        + ");";
	
	/**
	 * Keyed by the app id, so the table holds at most one download row per app. Sizes and the
	 * speed text are stored as varchar, while the speed value, state and version code are
	 * integers. Code reading sizes back gets strings and must convert them.
	 */
	public final static String CREATE_DOWNLOADFILE_INFOS_SQL =
	        "create table " + TABLE_DOWNLOADFILE_INFOS + " (" + DOWNLOAD_APP_ID                       
	        + " varchar(20) PRIMARY KEY," + DOWNLOAD_DOWNLOAD_ID  + " varchar(50)" +","+DOWNLOAD_APP_GAME_CLASS+ " varchar(20)" +","+DOWNLOAD_APP_ZIP_EXTRACT_PATH + " varchar(100)" 
			+","+DOWNLOAD_APK_FILE_PATH +" varchar(100)" +","+DOWNLOAD_HTTP_URL+" varchar(100)" +","+DOWNLOAD_P2P_URL +" varchar(100)"+","+DOWNLOAD_APP_HASH
			+" varchar(50)"+","+DOWNLOAD_FILE_TYPE+" varchar(10)" +","+DOWNLOAD_APP_NAME+" varchar(50)" +","+DOWNLOAD_APP_VERSION_CODE+" integer"+","+DOWNLOAD_APP_PACKAGENAME+ " varchar(50)"+","
		    +DOWNLOAD_APP_VERSION_NAME+" varchar(20)"+","+DOWNLOAD_ICON_URL+" varchar(100)"+","+DOWNLOAD_TOTAL_SIZE+" varchar(20)"+","+DOWNLOAD_TOTAL_SIZE_STRING+" varchar(20)"
			+","+DOWNLOAD_CURRENT_SIZE+" varchar(20)"+","+DOWNLOAD_SPEED+" varchar(20)"+","+DOWNLOAD_SPEED_VALUE+" integer"+","+DOWNLOAD_STATE+" integer"
	        + ");"; 
	
	
	 
}
