// A stand-in for the Barcode Scanner's CameraManager, for running here: the camera is a device, so
// its frame is the picture named by the system property albetra.camera.image.
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.File;

public final class CameraManager {
    /** The setting that names the picture the camera sees. */
    public static final String IMAGE_SETTING = "albetra.camera.image";

    private final Context context;
    private String imagePath;
    private boolean torch;

    public CameraManager(Context context) {
        this.context = context;
    }

    /** Opens the camera when the setting names a picture file; it stays closed otherwise. */
    public synchronized void openDriver(SurfaceHolder holder) {
        String path = System.getProperty(IMAGE_SETTING);
        if (path != null && new File(path).isFile()) {
            imagePath = path;
        }
    }

    public synchronized void closeDriver() {
        imagePath = null;
        torch = false;
    }

    public synchronized boolean isOpen() {
        return imagePath != null;
    }

    public synchronized boolean isTorchSupported() {
        return isOpen();
    }

    public synchronized void setTorch(boolean on) {
        torch = on && isOpen();
    }

    /** The current frame, read afresh from the picture; null when closed or not a picture. */
    public synchronized Bitmap readFrame() {
        return imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
    }

    /** The viewfinder: a centred square of 5/8 of the screen's shorter side; null when closed. */
    public synchronized Rect getFramingRect() {
        if (!isOpen()) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
        int left = (metrics.widthPixels - side) / 2;
        int top = (metrics.heightPixels - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }
}
