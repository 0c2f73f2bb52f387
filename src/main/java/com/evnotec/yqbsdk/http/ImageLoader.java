/*
 * Decides where an image for a URL lives and starts its download if needed, running on the
 * client's cached pool. The directory is the app's external Pictures files directory, falling back
 * to the cache directory, and the file name comes from the generator applied to the URL. Under the
 * per-URL monitor it reuses an existing file when the listener agrees. Otherwise it queues an
 * ImageLoadTask on the image pool with the same name, directory and monitor.
 */
package com.evnotec.yqbsdk.http;

import android.content.Context;
import android.os.Environment;

import com.evnotec.yqbsdk.util.LogUtils;
import com.evnotec.yqbsdk.util.StorageUtils;
import com.evnotec.yqbsdk.util.naming.FileNameGenerator;
import com.evnotec.yqbsdk.util.naming.Md5FileNameGenerator;

import java.io.File;

public class ImageLoader implements Runnable {

	private String url;
	private ImageLoadListener listener;
	private AsyncHttpClient client;
	private String fileName;
	private File fileDir;
	private Object lock;
	
	
	/**
	 * Uses Md5FileNameGenerator when no generator is given.
	 */
	public ImageLoader(Context context, String url,
			ImageLoadListener listener, AsyncHttpClient client) {
		this(context,url,listener,client,new Md5FileNameGenerator());
	}

	public ImageLoader(Context context, String url,
			ImageLoadListener listener,AsyncHttpClient client, FileNameGenerator fileNameGenerator) {
		this.url = url;
		this.listener = listener;
		this.client = client;
		this.fileDir = StorageUtils.getExternalDir(context, Environment.DIRECTORY_PICTURES);
		// getExternalDir returns null when external storage is unmounted, the permission is
		// missing, or the directory cannot be created.
		if(this.fileDir == null){
			this.fileDir = StorageUtils.getCacheDir(context, true);
		}
			
		this.fileName = fileNameGenerator.generate(url);
		// The monitor is keyed by the URL string, so loads of one URL with different generators
		// still share it.
		this.lock = client.getFileLock(url);
	}

	@Override
	public void run() {
		
		//防同一图片文件的重复下载
		synchronized (this.lock) {
			File imageFile = new File(this.fileDir,this.fileName);
			//判断文件是否存在,不存在则加入后台任务队列
			if (imageFile.exists() && this.listener.checkTaskFinished()) {
				LogUtils.d("image file already exist");
				this.listener.onLoadFinished(imageFile);
			} else {
				this.client.submitImageTask(new ImageLoadTask(this.url,this.fileName,this.fileDir,this.listener,this.lock));
			}
		}
	}

}
