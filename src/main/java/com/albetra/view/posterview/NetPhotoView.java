package com.albetra.view.posterview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.albetra.R;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Two stacked photo views. The background shows the default or error image, and the front shows
 * the loaded bitmap, fading in on top.
 */
public class NetPhotoView extends FrameLayout {
    private String mUrl;
    private int mErrorImageId;
    private ImageLoader.ImageContainer mImageContainer;
    private ImageLoader mImageLoader;
    private PhotoView frontPhotoView, bgPhotoView;
    private Bitmap frontBitmap, baseBitmap;
    private String mDefaultImagePath;
    private OnSingleTaopListener mListener;
    /**
     * While false, loadImageIfNecessary does nothing, so no request starts. Turning it on asks for
     * a layout pass, which starts the request.
     */
    private boolean isLoad = true;

    public interface OnSingleTaopListener {
        void onSingleTap();
    }

    public void setLoad(boolean isLoad) {
        this.isLoad = isLoad;
        requestLayout();
    }

    public NetPhotoView(Context context) {
        super(context);
        init();
    }

    public NetPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NetPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        bgPhotoView = new PhotoView(getContext());
        frontPhotoView = new PhotoView(getContext());
        frontPhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frontPhotoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

            @Override
            public void onPhotoTap(View view, float x, float y) {
                if (mListener != null)
                    mListener.onSingleTap();
            }
        });
        bgPhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.addView(bgPhotoView, layoutParams);
        // The front view is added last so it draws over the background.
        this.addView(frontPhotoView, layoutParams);
    }

    /**
     * Sets the URL of the image that should be loaded into this view. The
     * request itself is started during the next layout pass.
     *
     * @param url   The URL that should be loaded into this view.
     * @param imageLoader ImageLoader that will be used to make the request.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        // A new URL drops the pending request and the shown bitmap, so the new image loads.
        if (!TextUtils.equals(url, mUrl) && mImageContainer != null) {
            mImageContainer.cancelRequest();
            mImageContainer = null;
            frontBitmap = null;
        }
        mUrl = url;
        mImageLoader = imageLoader;
        // The URL has potentially changed. See if we need to load it.
        loadImageIfNecessary(false);
    }

    /**
     * Sets the path of the default image file to be used for this view until
     * the attempt to load it completes.
     */
    public void setDefaultImagePath(String defaultImagePath) {
        mDefaultImagePath = defaultImagePath;
    }

    /**
     * Sets the error image resource ID to be used for this view in the event
     * that the image requested fails to load.
     */
    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    /**
     * Loads the image for the view if it isn't already loaded.
     *
     * @param isInLayoutPass
     *            True if this was invoked from a layout pass, false otherwise.
     */
    private void loadImageIfNecessary(final boolean isInLayoutPass) {
        // Skipped once a front bitmap is held, so later layout passes do not start another
        // request.
        if (frontBitmap == null && isLoad) {
            // An empty or null URL cancels any pending request and shows only the default image.
            if (TextUtils.isEmpty(mUrl)) {
                if (mImageContainer != null) {
                    mImageContainer.cancelRequest();
                    mImageContainer = null;
                }
                setDefaultImageOrNull();
                return;
            }

            // the request is only started from a layout pass, and only once while it is pending
            if (!isInLayoutPass || mImageContainer != null) {
                return;
            }

            // load the image.
            mImageContainer = mImageLoader.get(mUrl, new ImageLoader.ImageListener() {

                @Override
                public void onSuccess(final ImageLoader.ImageContainer response, boolean isImmediate) {
                    // An immediate result during layout is reposted with isImmediate false, so the
                    // views are changed after the layout pass rather than inside it.
                    if (isImmediate && isInLayoutPass) {
                        post(new Runnable() {

                            @Override
                            public void run() {
                                onSuccess(response, false);

                            }
                        });
                        return;
                    }

                    // if there was a bitmap.
                    frontBitmap = response.getBitmap();
                    // A successful response without a bitmap falls back to the default image.
                    if (frontBitmap != null) {
                        setLoadingAnimation();
                    } else {
                        setDefaultImageOrNull();
                    }
                }

                @Override
                public void onError(FMutilsError error) {
                    // 0 means no error image was set, and the background keeps what it already
                    // shows.
                    if (mErrorImageId != 0) {
                        bgPhotoView.setImageResource(mErrorImageId);
                    }
                }
            });
        }
    }

    /**
     * Sets the bitmap of the default image.
     */
    private void setDefaultImageOrNull() {
        // The default file is decoded on the calling thread. Without a path, the background is
        // cleared.
        if (!TextUtils.isEmpty(mDefaultImagePath)) {
            baseBitmap = BitmapFactory.decodeFile(mDefaultImagePath);
            bgPhotoView.setImageBitmap(baseBitmap);
        } else {
            bgPhotoView.setImageBitmap(null);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleanup runs only for a view that started a request. It recycles both bitmaps, so they
        // must not be drawn anywhere else afterwards.
        if (mImageContainer != null) {
            // If the view was bound to an image request, cancel it and clear
            // out the image from the view.
            setBgVisible(true);
            mImageContainer.cancelRequest();
            frontPhotoView.setImageBitmap(null);
            frontPhotoView.setVisibility(GONE);
            if (frontBitmap != null && !frontBitmap.isRecycled()) {
                frontBitmap.recycle();
            }
            bgPhotoView.setImageBitmap(null);
            if (baseBitmap != null && !baseBitmap.isRecycled()) {
                baseBitmap.recycle();
            }
            // also clear out the container and the bitmaps so we can reload the image if
            // necessary.
            mImageContainer = null;
            frontBitmap = null;
            baseBitmap = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    private void setBgVisible(boolean visible) {
        bgPhotoView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Puts the loaded bitmap on the front view over the bg color and fades it from alpha 0 to 1
     * over 299 ms.
     */
    private void setLoadingAnimation() {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        frontPhotoView.setImageBitmap(frontBitmap);
        frontPhotoView.setVisibility(VISIBLE);
        frontPhotoView.setBackgroundColor(getResources().getColor(R.color.bg));
        animation.setDuration(299);
        frontPhotoView.startAnimation(animation);

    }

    public void setOnSingleTapListener(OnSingleTaopListener listener) {
        mListener = listener;
    }

}
