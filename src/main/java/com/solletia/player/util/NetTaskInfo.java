/*
 * Plain holder that the native P2P engine's queries fill, one instance per task, with no behaviour
 * besides a toString for logging.
 */
package com.solletia.player.util;

/**
 * One P2P task as the native engine reports it (qnet_queryTaskByHash, qnet_queryTaskInfo fill
 * these fields). hash stays null in a slot the engine did not fill.
 */
public class NetTaskInfo {
	/** 40-byte task hash */
	public byte[] hash;
	/** the file's name, after the last backslash, up to the first '|' */
	public String szFileName;
	/** 文件总大小 (bytes) */
	public long filelen;
	/** 已下载大小 (bytes) */
	public long totaldownload;
	/** 1 downloading, 2 paused, 4 done */
	public int status;
	/** 下载速度 (bytes/s) */
	public int downloadrate;

	@Override
	public String toString() {
		// The hash bytes become text in the platform default charset, and an unfilled slot prints
		// null instead of failing; progress prints as downloaded/total bytes.
		return "NetTaskInfo[" + (hash == null ? null : new String(hash)) + ", " + szFileName + ", "
				+ totaldownload + "/" + filelen + ", status " + status + ", rate " + downloadrate + "]";
	}
}
