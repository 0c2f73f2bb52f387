/*
 * Lets a NetworkImageView use bitmaps for its default and error images. A bitmap that is set takes
 * precedence, and the resource id from NetworkImageView is used only while the bitmap is null.
 */
package com.android.Mobi.fmutils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * NetworkImageView whose default and error images are bitmaps.
 */
public class NetBitmapworkImageView extends NetworkImageView {

    private Bitmap mDefaultBitmap;
    private Bitmap mErrorBitmap;

    public NetBitmapworkImageView(Context context) {
        super(context);
    }

    public NetBitmapworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetBitmapworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDefaultImageBitmap(Bitmap defaultImage) {
        mDefaultBitmap = defaultImage;
        // The bitmap shows at once only if neither a loaded image nor the error image is showing
        // for the current URL.
        applyDefaultImage();
    }

    public void setErrorImageBitmap(Bitmap errorImage) {
        // Nothing changes on screen now; the bitmap is used at the next failed load.
        mErrorBitmap = errorImage;
    }

    @Override
    void showDefaultImage() {
        if (mDefaultBitmap != null) {
            setImageBitmap(mDefaultBitmap);
        } else {
            super.showDefaultImage();
        }
    }

    @Override
    void showErrorImage() {
        if (mErrorBitmap != null) {
            setImageBitmap(mErrorBitmap);
        } else {
            super.showErrorImage();
        }
    }
}
