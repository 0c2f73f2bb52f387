// A stand-in for the Barcode Scanner's capture screen, for running here: its camera (see
// camera.CameraManager) sees a picture, which zxing core decodes on the main thread once the preview starts.
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
    protected BeepManager beepManager;

    private CameraManager cameraManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SurfaceHolder previewHolder;
    private boolean hasSurface;

    private final Runnable decodeFrame = new Runnable() {
        @Override
        public void run() {
            Bitmap frame = cameraManager.readFrame();
            Result result = frame == null ? null : decode(frame);
            if (result != null) {
                beepManager.playBeepSoundAndVibrate();
                handleDecodeInternally(result, frame);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraManager = new CameraManager(getApplication());
        beepManager = new BeepManager(this);
    }

    /**
     * Starts the camera once the layout's preview SurfaceView has its surface; without a preview
     * view the camera starts at once, since the picture it sees needs no surface.
     */
    @Override
    protected void onResume() {
        super.onResume();
        beepManager.updatePrefs();
        SurfaceView preview = findSurfaceView(getWindow().getDecorView());
        previewHolder = preview == null ? null : preview.getHolder();
        if (previewHolder == null || hasSurface) {
            initCamera(previewHolder);
        } else {
            previewHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(decodeFrame);
        cameraManager.closeDriver();
        if (previewHolder != null && !hasSurface) {
            previewHolder.removeCallback(this);
        }
        super.onPause();
    }

    private static SurfaceView findSurfaceView(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView found = findSurfaceView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /** Opens the camera and, when it opened, starts the preview: its first frame is decoded next. */
    protected void initCamera(SurfaceHolder surfaceHolder) {
        if (cameraManager.isOpen()) {
            return;
        }
        cameraManager.openDriver(surfaceHolder);
        if (cameraManager.isOpen()) {
            restartPreviewAfterDelay(0L);
        }
    }

    /** Scans again after delayMS milliseconds. */
    public void restartPreviewAfterDelay(long delayMS) {
        handler.removeCallbacks(decodeFrame);
        if (cameraManager.isOpen()) {
            handler.postDelayed(decodeFrame, delayMS);
        }
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /** Called on the main thread with each code found and the frame it was found in. */
    protected void handleDecodeInternally(Result rawResult, Bitmap barcode) {
    }

    private static Result decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(bitmap, hints);
        } catch (NotFoundException e) {
            return null;
        }
    }
}
