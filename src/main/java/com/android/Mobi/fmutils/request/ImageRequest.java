package com.android.Mobi.fmutils.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.NetworkResponse;
import com.android.Mobi.fmutils.ParseError;
import com.android.Mobi.fmutils.Request;
import com.android.Mobi.fmutils.Response;

/**
 * GET of an image, decoded into a Bitmap. A positive maxWidth or maxHeight lets the decoder
 * subsample by powers of two while the picture stays at least that large; 0 means no limit.
 */
public class ImageRequest extends Request<Bitmap> {

    private final int mMaxWidth;
    private final int mMaxHeight;
    private final Bitmap.Config mConfig;

    /** For ImageLoader, which sets the Listener itself. */
    public ImageRequest(String url, int maxWidth, int maxHeight) {
        this(url, null, maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
    }

    /** @param config decoding config; null lets the decoder choose */
    public ImageRequest(String url, Listener<Bitmap> listener, int maxWidth, int maxHeight,
            Bitmap.Config config) {
        super(0, url, listener);
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mConfig = config;
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        byte[] data = response.data;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = mConfig;
        if (mMaxWidth > 0 || mMaxHeight > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while (fits(options.outWidth / (sample * 2), mMaxWidth)
                    && fits(options.outHeight / (sample * 2), mMaxHeight)) {
                sample *= 2;
            }
            options.inSampleSize = sample;
            options.inJustDecodeBounds = false;
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError e) {
            return Response.error(new ParseError(e));
        }
        if (bitmap == null) {
            return Response.error(new ParseError(new IllegalArgumentException(
                    "Not an image: " + getUrl())));
        }
        return Response.success(bitmap, response);
    }

    private static boolean fits(int size, int max) {
        return max <= 0 || size >= max;
    }
}
