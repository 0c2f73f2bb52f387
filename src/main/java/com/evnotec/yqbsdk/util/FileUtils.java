/*
 * Streaming file helpers that use an 8 KB buffer. write2SDFromHttp downloads a URL, after passing
 * it through HttpUtils.server, straight into a file. copyfile copies one file to another and can
 * overwrite an existing target. Both close their streams in finally blocks and let IOException
 * reach the caller, which is how ImageLoadTask detects a failure.
 */
package com.evnotec.yqbsdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtils {
	
	/**
	 * 8 * 1024 = 8192 bytes per read and write.
	 */
	private static final int BUFF_SIZE = 8 * 1024;

	public static void write2SDFromHttp(File toFile, String url)
			throws IOException {
		URL address;
		HttpURLConnection conn = null;
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			address = new URL(HttpUtils.server(url));
			conn = (HttpURLConnection) address.openConnection();
			// The output file is created before the response is read, so a failed connection can
			// leave an empty or partial file for the caller to remove.
			fos = new FileOutputStream(toFile);
			is = conn.getInputStream();

			byte[] buf = new byte[BUFF_SIZE];

			// 循环读取
			int len = 0;
			while ((len = is.read(buf)) != -1) {

				fos.write(buf, 0, len);
			}

			fos.flush();

		} finally {
			if (fos != null) {
				fos.close();
			}
			
			if(is != null){
				is.close();
			}

			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Returns false without copying when the source is not a readable regular file, or when the
	 * destination exists and overlay is false; returns true only after every byte has been
	 * written.
	 */
	public static boolean copyfile(File srcFile, File dstFile,Boolean overlay) throws IOException {
		boolean copy = false;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		//判断文件是否存在
		if(srcFile.exists() && srcFile.isFile() && srcFile.canRead()){
			//是否覆盖
			if(dstFile.exists()){
				if(overlay){
					dstFile.delete();
				}else{
					return copy;
				}
			}
			//目录是否存在
			if(!dstFile.getParentFile().exists()){
				dstFile.getParentFile().mkdirs();
			}
			try {
				fis = new FileInputStream(srcFile);
				fos = new FileOutputStream(dstFile);
				byte[] buf = new byte[BUFF_SIZE];
				int len = 0;
				while((len = fis.read(buf)) != -1){
					fos.write(buf,0,len);
				}
				
				copy = true;
			}finally{
				if(fis != null){
					fis.close();
				}
				
				if(fos != null){
					fos.close();
				}
			}
			
			
		}
		
		return copy;
	}
}
