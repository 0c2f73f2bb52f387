/*
 * Downloads one image and reports it to the listener, running on the image pool under the per-URL
 * monitor. It writes first to a temp file whose name comes from the URL plus a suffix, then copies
 * that to the destination and deletes the temp file. Because it re-checks the destination under
 * the lock, a task for the same URL that finished earlier leads to reuse instead of a second
 * download.
 */
package com.evnotec.yqbsdk.http;

import com.evnotec.yqbsdk.util.FileUtils;
import com.evnotec.yqbsdk.util.LogUtils;
import com.evnotec.yqbsdk.util.naming.FileNameGenerator;
import com.evnotec.yqbsdk.util.naming.Md5FileNameGenerator;

import java.io.File;
import java.io.IOException;

public class ImageLoadTask implements Runnable {
	private static final String CACHE_SYMBOL = "_tmp";
	private String url;
	private String fileName;
	private File fileDir;
	private ImageLoadListener listener;
	private FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();
	private Object lock;

	public ImageLoadTask(String url,String fileName,File fileDir,ImageLoadListener listener,Object lock){
		this.url = url;
		this.fileName = fileName;
		this.fileDir = fileDir;
		this.listener = listener;
		this.lock = lock;
	}
	@Override
	public void run() {
		// Same monitor ImageLoader held; by the time this runs ImageLoader has released it, so
		// another load of the URL may have completed meanwhile.
		synchronized (this.lock) {
			boolean success = true;
			File dstFile = new File(this.fileDir,this.fileName);
			if(dstFile.exists() && this.listener.checkTaskFinished()){
				//文件已存在
				LogUtils.d("image file is downloaded");
				this.listener.onLoadFinished(dstFile);
			}else{
				LogUtils.d("start to download image file");
				String cacheName = new StringBuilder(String.valueOf(this.url)).append(CACHE_SYMBOL).toString();
				String tempFileName = this.fileNameGenerator.generate(cacheName);
				File tempFile = new File(this.fileDir,tempFileName);
				//写到临时文件
				try {
					FileUtils.write2SDFromHttp(tempFile, url);
				} catch (IOException e) {
					success = false;
				}
				//copy到目标文件
				if(success){
					try {
						// overlay true deletes an existing destination first; on a copy error the
						// partly written destination is removed.
						FileUtils.copyfile(tempFile, dstFile, true);
					}catch(IOException e){
						dstFile.delete();
						success = false;
					}
				}
				//删除临时文件
				tempFile.delete();
				//回调
				if(success){
					this.listener.onLoadFinished(dstFile);
				}else{
					// The failure callback still gets the destination path, which may not exist.
					this.listener.onLoadFailed(dstFile);
				}
			}
		}
		
	}

}
