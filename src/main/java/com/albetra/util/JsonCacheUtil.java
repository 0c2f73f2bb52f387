/*
 * Caches JSON text as files under the application's JSON directory and reads it back as a
 * JSONObject or its string form. All I/O errors are swallowed, so callers only ever see a skipped
 * write or a null result.
 */
package com.albetra.util;

import android.text.TextUtils;

import com.albetra.FmTmApplication;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * JSON 读写操作
 */
public class JsonCacheUtil {

	/**
	 * 向JSON缓存目录写入JSONObject Entity
	 * 
	 * @param filename
	 *            保存在JSON缓存目录下的文件名
	 * @param content
	 *            JSON写入内容
	 */
	public static void backupEntity(String filename, String content) {
		// Null or empty content writes nothing and leaves any existing file in place.
		String savePath = FmTmApplication.getInstance().getJsonPath() + File.separator + filename;
		if (!TextUtils.isEmpty(content)) {
			File file = new File(savePath);
			if (file.exists()) {
				// The old file is removed before writing, so if the write then fails, no cached
				// copy remains.
				file.delete();
			}
			BufferedOutputStream bufOs = null;
			try {
				bufOs = new BufferedOutputStream(new FileOutputStream(savePath));
				if (bufOs != null) {
					// Encodes with the platform default charset, which the reader also uses when
					// decoding.
					bufOs.write(content.getBytes());
					bufOs.flush();
				}
			} catch (Exception e) {
			} finally {
				if (bufOs != null) {
					try {
						bufOs.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Returns null when the file is missing, empty, not valid JSON or unreadable; otherwise it
	 * reads the file in 10 KB chunks and parses it.
	 */
	public static JSONObject getEntityJson(String filename) {
		String savePath = FmTmApplication.getInstance().getJsonPath() + File.separator + filename;
		String jsonStr = "";
		JSONObject jsonObject = null;
		try {
			File file = new File(savePath);
			if (file.exists()) {
				InputStream stream = new FileInputStream(file);
				if (stream != null) {
					byte[] buff = new byte[1024 * 10];
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int len;
					while ((len = stream.read(buff)) != -1) {
						bos.write(buff, 0, len);
					}
					stream.close();
					jsonStr = bos.toString();
					if (!TextUtils.isEmpty(jsonStr)) {
						jsonObject = new JSONObject(jsonStr);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public static String getEntityJsonStr(String filename) {
		JSONObject jsonObject = getEntityJson(filename);
		// Gives the re-serialized object rather than the raw file text, or null in the same cases
		// as getEntityJson.
		return (jsonObject != null) ? jsonObject.toString() : null;
	}
}
