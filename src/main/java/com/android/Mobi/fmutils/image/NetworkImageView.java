package com.android.Mobi.fmutils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.android.Mobi.fmutils.toolbox.ImageLoader;

/**
 * ImageView that shows the image at a URL through an ImageLoader: the default image until it
 * arrives, the error image if it fails. Setting another URL drops the load of the last one.
 */
public class NetworkImageView extends ImageView {

    private String mUrl;
    private float mCorner;
    private ImageLoader.ImageContainer mContainer;
    /** true once the image or the error image shows for the current URL. */
    private boolean mDone;
    private int mDefaultImageId;
    private int mErrorImageId;
    private int mMyTag;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** @param url null or empty shows the default image */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        load(url, imageLoader, 0);
    }

    /**
     * Like setImageUrl, with the corners rounded by corner times the shorter side (0.5 and more
     * give a circle), as BitmapLoader.getRoundedCircle does.
     */
    public void setcornerImageUrl(String url, ImageLoader imageLoader, float corner) {
        load(url, imageLoader, corner);
    }

    /** Shown while no image has arrived; 0 shows nothing. */
    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
        applyDefaultImage();
    }

    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    public void setmyTag(int tag) {
        mMyTag = tag;
    }

    void applyDefaultImage() {
        if (!mDone) {
            showDefaultImage();
        }
    }

    void showDefaultImage() {
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
        }
    }

    void showErrorImage() {
        if (mErrorImageId != 0) {
            setImageResource(mErrorImageId);
        }
    }

    private void load(String url, ImageLoader imageLoader, final float corner) {
        if (mContainer != null) {
            if (TextUtils.equals(url, mUrl) && corner == mCorner) {
                return;
            }
            mContainer.cancelRequest();
            mContainer = null;
        }
        mUrl = url;
        mCorner = corner;
        mDone = false;
        showDefaultImage();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        mContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onSuccess(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                if (bitmap != null) {
                    mDone = true;
                    setImageBitmap(corner > 0
                            ? new BitmapLoader(null, null).getRoundedCircle(bitmap, corner)
                            : bitmap);
                }
            }

            @Override
            public void onError(FMutilsError error) {
                mDone = true;
                showErrorImage();
            }
        });
    }
}
