package com.evberel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the ads' pictures: each address is downloaded once into a cache file (getCachePath) on a
 * worker thread, and the picture is set on the main thread. An address that cannot be had leaves
 * the view as it is.
 */
final class ImageLoader {
    private static ImageLoader instance;
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());

    private ImageLoader() {
    }

    static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /** The cache file of an address, in the app's temporary folder, named by its MD5. */
    static String getCachePath(String url) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            File dir = new File(System.getProperty("java.io.tmpdir"), "evberel");
            return new File(dir, String.format("%032x", new BigInteger(1, md5))).getPath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    void displayImage(final String url, final ImageView view) {
        // The view remembers the address it waits for, so a recycled row shows only its own picture.
        view.setTag(url);
        executor.execute(new Runnable() {
            public void run() {
                final Bitmap bitmap = load(url);
                if (bitmap != null) {
                    main.post(new Runnable() {
                        public void run() {
                            if (url.equals(view.getTag())) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }
        });
    }

    private static Bitmap load(String url) {
        File file = new File(getCachePath(url));
        if (!file.exists()) {
            File part = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
            try {
                file.getParentFile().mkdirs();
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    conn.disconnect();
                }
                if (!part.renameTo(file)) {
                    return null;
                }
            } catch (IOException e) {
                part.delete();
                return null;
            }
        }
        return BitmapFactory.decodeFile(file.getPath());
    }
}
