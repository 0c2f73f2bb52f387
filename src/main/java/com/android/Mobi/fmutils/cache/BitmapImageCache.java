/*
 * Keeps decoded bitmaps in an LruCache keyed by URL and serves BitmapLoader and ImageLoader
 * through one get and put pair. Reads return at once, but each write is handed off: on API 14 and
 * above it goes to a thread pool sized by the CPU core count, and below that to a new AsyncTask. A
 * get just after a put may therefore not see the new bitmap yet.
 */
package com.android.Mobi.fmutils.cache;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.android.Mobi.fmutils.toolbox.ImageLoader;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * API >= 14 时使用线程池写入缓存，否则使用AsyncTask
 * 
 */
public class BitmapImageCache extends LruCache<String, Bitmap> implements
		BitmapLoader.BitmapCahe, ImageLoader.ImageCache {

	/**
	 * Created only on API 14 and above, and putToCache checks the same version before using it, so
	 * the null on older devices is never reached.
	 */
	MyThreadPool pool;

	public BitmapImageCache(int size) {
		super(size);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pool = new MyThreadPool();
		}
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		// A 100x100 ARGB_8888 bitmap has 400 row bytes, which gives 40000.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		// 代理
		putToCache(url, bitmap);
	}

	@Override
	public Bitmap getBitmapformCache(String url) {
		return get(url);
	}

	@Override
	public void putBitmaptoCache(String url, Bitmap bitmap) {
		// 代理
		putToCache(url, bitmap);
	}

	private void putToCache(final String key, final Bitmap bitmap) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					put(key, bitmap);
				}
			};
			pool.submit(runnable);
		} else {
			BitmapPutToCache task = new BitmapPutToCache();
			task.execute(key, bitmap);
		}
	}

	/**
	 * Expects params in the order key then bitmap, as putToCache passes them.
	 */
	class BitmapPutToCache extends AsyncTask<Object, Integer, String> {

		@Override
		protected String doInBackground(Object... params) {
			String key = (String) params[0];
			Bitmap bitmap = (Bitmap) params[1];
			put(key, bitmap);
			return null;
		}

	}

	public class MyThreadPool {

		private int POOL_SIZE;
		private final Executor mExecutor;

		public MyThreadPool() {

			// 构造一个线程工厂
			ThreadFactory threadFactory = new PriorityThreadFactory(
					"thread-pool", 10);
			// cpu 的核心数为线程池的 POOL_SIZE
			POOL_SIZE = getCpuCores();
			// 构造一个线程池
			BlockingQueue<Runnable> queue = new LinkedBlockingDeque<Runnable>();
			// Uses core threads equal to the core count, a maximum of 40, and keeps idle extra
			// threads for 20 seconds. With an unbounded queue, new tasks wait in the queue once
			// the core threads are busy.
			mExecutor = new ThreadPoolExecutor(POOL_SIZE, 40, 20,
					TimeUnit.SECONDS, queue, threadFactory);

		}

		public void submit(Runnable r) {
			mExecutor.execute(r);
		}

		/**
		 * Counts the CPU cores listed under /sys/devices/system/cpu,
		 * falling back to 1 on failure
		 */
		public int getCpuCores() {
			int length;
			try {
				File dir = new File("/sys/devices/system/cpu/");
				class CpuFilter implements FileFilter {
					@Override
					public boolean accept(File pathname) {
						// Counts only "cpu" followed by one digit, so cpu0 through cpu3 give 4.
						return Pattern.matches("cpu[0-9]", pathname.getName());
					}
				}
				File[] files = dir.listFiles(new CpuFilter());
				length = files.length;
			} catch (Exception e) {
				e.printStackTrace();
				// A directory that can't be listed makes listFiles return null, and the resulting
				// exception also ends here.
				length = 1;
			}
			return length;
		}
	}

	/**
	 * 自定义一个 ThreadFactory(线程工厂) ，实现基本的功能即可
	 */
	public class PriorityThreadFactory implements ThreadFactory {

		private final String mName;
		private final AtomicInteger mNumber = new AtomicInteger();
		private final int mPriority;

		public PriorityThreadFactory(String name, int priority) {
			mName = name;
			mPriority = priority;
		}

		@Override
		public Thread newThread(Runnable r) {
			// Threads are named thread-pool-0, thread-pool-1 and so on. The priority is set inside
			// run, so it takes effect on the new thread once it starts.
			return new Thread(r, mName + '-' + mNumber.getAndIncrement()) {
				@Override
				public void run() {
					setPriority(mPriority);
					super.run();
				}
			};
		}
	}
}
