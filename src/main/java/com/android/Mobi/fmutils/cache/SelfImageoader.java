package com.android.Mobi.fmutils.cache;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.NetworkResponse;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.ImageRequest;
import com.android.Mobi.fmutils.toolbox.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * 该类是ImageLoader的具体实现版本<br>
 * 重写了父类的{@link #buildRequest(String, int, int)}方法使得具有更加强大的功能<br>
 * 
 */
public class SelfImageoader extends ImageLoader {

	private AssetManager mAssetManager;
	private Resources resources;

	/**
	 * FMutils.getController() must already hold a context when this loader is built, since assets
	 * and resources are taken from it once here.
	 */
	public SelfImageoader(RequestQueue queue, ImageLoader.ImageCache imageCache) {
		super(queue, imageCache);
		// The assets, raw and drawable schemes read from the context that FMutils.init was given.
		Context context = FMutils.getController().getContext();
		mAssetManager = context.getAssets();
		resources = context.getResources();
	}

	@Override
	public ImageRequest buildRequest(final String requestUrl, int maxWidth,
			int maxHeight) {

		ImageRequest request = null;

		if (requestUrl.startsWith("assets://")) {

			request = new ImageRequest(requestUrl.substring("assets://".length()),
					maxWidth, maxHeight) {
				@Override
				public NetworkResponse perform() {
					NetworkResponse response;
					try {

						InputStream in = mAssetManager.open(getUrl());
						byte[] data = toBytes(in);
						response = new NetworkResponse(data, "UTF-8");

					} catch (IOException e) {
						// 如果读取出现IO异常，返回一个空的数据
						response = new NetworkResponse(new byte[1], "UTF-8");
					}
					// After an IOException the response holds a one-byte array, not a zero-length
					// one.
					return response;
				}

			};

		} else if (requestUrl.startsWith("sdcard://")) {

			request = new ImageRequest(requestUrl.substring("sdcard://".length()),
					maxWidth, maxHeight) {
				@Override
				public NetworkResponse perform() {
					NetworkResponse response;
					try {
						FileInputStream in = new FileInputStream(getUrl());
						byte[] data;
						try {
							data = toBytes(in);
						} finally {
							in.close();
						}
						response = new NetworkResponse(data, "UTF-8");

					} catch (IOException e) {
						// 如果读取出现IO异常，返回一个空的数据
						response = new NetworkResponse(new byte[1], "UTF-8");
					}
					return response;
				}

			};

		} else if (requestUrl.startsWith("http://")
				|| requestUrl.startsWith("https://")) {

			request = new ImageRequest(requestUrl, maxWidth, maxHeight);

		} else if (requestUrl.startsWith("raw://")) {

			request = new ImageRequest(requestUrl.substring("raw://".length()),
					maxWidth, maxHeight) {
				@Override
				public NetworkResponse perform() {
					NetworkResponse response;
					try {
						String id = requestUrl.substring("raw://".length(),
								requestUrl.length());
						int resId = Integer.parseInt(id);
						InputStream in = resources.openRawResource(resId);
						byte[] data = toBytes(in);
						response = new NetworkResponse(data, "UTF-8");

					} catch (IOException e) {
						// 如果读取出现IO异常，返回一个空的数据
						response = new NetworkResponse(new byte[1], "UTF-8");
					}
					return response;
				}

			};
			// 本地资源请求不设置缓存过期时间
			return request;

		} else if (requestUrl.startsWith("drawable://")) {

			request = new ImageRequest(
					requestUrl.substring("drawable://".length()), maxWidth,
					maxHeight) {
				@Override
				public NetworkResponse perform() {
					String id = requestUrl.substring("drawable://".length(),
							requestUrl.length());
					int resId = Integer.parseInt(id);
					// Decoded and re-encoded as PNG at quality 100, so the bytes are PNG whatever
					// the resource's own format.
					byte[] bytes = toBytes(resId, resources);
					return new NetworkResponse(bytes, "UTF-8");
				}

			};
			return request;

		} else {
			// 不支持的地址
			return null;
		}

		makeRequest(request);
		return request;
	}

	public void makeRequest(ImageRequest request) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// API 9 and above caches results for 10 days, while older versions pass a null unit
			// and 0.
			request.setCacheExpireTime(TimeUnit.DAYS, 10);
		} else {
			request.setCacheExpireTime(null, 0);
		}
	}

	private static byte[] toBytes(int resId, Resources res) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// Any failure, including a null bitmap from an undecodable resource, is swallowed, and
			// the bytes written so far are returned, possibly none.
			Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

		} catch (Exception e) {
		}
		return baos.toByteArray();
	}

	/**
	 * An IOException thrown during the copy is passed on to the caller.
	 */
	private static byte[] toBytes(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		copy(input, output);
		return output.toByteArray();
	}

	private static int copy(InputStream input, OutputStream output)
			throws IOException {
		// A count above Integer.MAX_VALUE comes back as -1; toBytes ignores this value.
		long count = copyLarge(input, output);
		if (count > Integer.MAX_VALUE) {
			return -1;
		}
		return (int) count;
	}

	public static long copyLarge(InputStream input, OutputStream output)
			throws IOException {
		// Reads 4096-byte chunks until read returns -1, so a 10000-byte stream read in full chunks
		// arrives as 4096, 4096 and 1808. Neither stream is closed here.
		byte[] buffer = new byte[1024 * 4];
		long count = 0L;

		while (true) {
			int n = input.read(buffer);
			if (-1 == n) {
				break;
			}
			output.write(buffer, 0, n);
			count += n;
		}

		return count;
	}
}
