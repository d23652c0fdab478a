/*
 * Extracts each zip entry into a target folder and returns the name of the first .apk file met in
 * the archive's entry order. Each entry's path is resolved and checked by isInsideTarget before
 * anything is created, and entries that resolve outside the folder are skipped. An error is
 * printed and stops extraction, and files already written stay in place.
 */
package com.solletia.kuaiwan.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipUtils {
	static final int BUFFER = 4096;

	/**
	 * @api:解压文件到目标目录，返回其中第一个 .apk 文件的文件名
	 */
	public static String unzip(String zipFilePath, String targetPath) {
		String apkfile_name=null;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zipFilePath);
			Enumeration<? extends ZipEntry> emu = zipFile.entries();

			while (emu.hasMoreElements()) {
				ZipEntry entry = emu.nextElement();
				if (entry.isDirectory()) {
					File file = new File(targetPath + File.separator + entry.getName());
					if (!isInsideTarget(file, targetPath)) {
						continue;
					}
					file.mkdirs();
					System.out.println(file.getAbsolutePath());
					continue;
				}
				File file = new File(targetPath + File.separator + entry.getName());
				if (!isInsideTarget(file, targetPath)) {
					continue;
				}
				BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
				String entryName=file.getName();
				int length=entryName.length();
				// The outer if has no braces and governs the nested checks; only the file name is
				// kept, not its folder, it must be longer than ".apk" itself, and the suffix match
				// is case-sensitive.
				if(apkfile_name==null)
					if(entryName.length()>4){
						if(entryName.substring(length-4, length).equals(".apk")){
							apkfile_name=entryName;
						}
					}
					
				File parent = file.getParentFile();
	
				if (parent != null && (!parent.exists())) {
					parent.mkdirs();
				} 
	
				FileOutputStream fos = new FileOutputStream(file);
				BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER);
	
				try {
					byte data[] = new byte[BUFFER];
					int count;
					while ((count = bis.read(data, 0, BUFFER)) != -1) {
						bos.write(data, 0, count);
					}
	
					bos.flush();
				} finally {
					bos.close();
					bis.close();
				}
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (zipFile != null) {
					zipFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Null when no .apk was found; after an error it holds whatever name was found before the
		// failure.
		return apkfile_name;
	}

	// 防止条目名中的 "../" 把文件写到目标目录之外
	private static boolean isInsideTarget(File file, String targetPath) throws IOException {
		// The trailing separator stops a sibling folder such as "/data/out2" from passing as
		// inside "/data/out".
		String target = new File(targetPath).getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(target);
	}
}
