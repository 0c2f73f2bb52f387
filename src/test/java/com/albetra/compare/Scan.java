package com.albetra.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.albetra.AppRun;
import com.albetra.FmTmActivityGroup;
import com.albetra.R;
import com.albetra.mine.account.CompleteNameAndHeadActivity;
import com.albetra.mine.account.LoginActivity;
import com.albetra.parity.FMComparePriceActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.BitMatrix;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

/** Steps shared by the scan and price comparison tests: the camera's picture, the capture screen, dialogs and toasts. */
public final class Scan {

    private Scan() {
    }

    /** A PNG of the code drawn by zxing core, in a temporary file; its path. The margin leaves the code inside a gallery crop frame. */
    public static String picture(String text, BarcodeFormat format) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 240, 160,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        int margin = 120;
        BufferedImage image = new BufferedImage(matrix.getWidth() + 2 * margin, matrix.getHeight() + 2 * margin, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int cx = x - margin, cy = y - margin;
                boolean dark = cx >= 0 && cy >= 0 && cx < matrix.getWidth() && cy < matrix.getHeight() && matrix.get(cx, cy);
                image.setRGB(x, y, dark ? 0 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("code", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file.getAbsolutePath();
    }

    /** Launches the app as a device the server hasn't seen (so logged out) and returns its tab host. */
    public static FmTmActivityGroup launch() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("j10" + System.nanoTime());
        OPEN.clear();
        return AppRun.launch();
    }

    /** Opens the scan screen from the bottom bar; the camera then sees the given picture (none: it stays closed). */
    public static FMCaptureActivity openCapture(FmTmActivityGroup group, String picture) {
        return openCapture(group.findViewById(R.id.group_bottom_scan), picture);
    }

    /** Opens the scan screen with a scan button; the camera then sees the given picture (none: it stays closed). */
    public static FMCaptureActivity openCapture(View button, String picture) {
        button.performClick();
        FMCaptureActivity capture = opened(FMCaptureActivity.class);
        if (picture != null) {
            System.setProperty(CameraManager.IMAGE_SETTING, picture);
            // the host makes no surface: the preview's holder reports it made
            SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
            shadowOf(preview).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceCreated(preview.getHolder()));
            // the camera keeps the picture it opened with; the setting is left unset for other tests
            AppRun.idleUntil(() -> capture.getCameraManager().isOpen(), 5000);
            System.clearProperty(CameraManager.IMAGE_SETTING);
        }
        return capture;
    }

    /**
     * The activity the app starts next, built and set up, waiting for it; intents to other apps (no component) are
     * passed over. Fails when another of the app's activities or none is started.
     */
    public static <T extends Activity> T opened(Class<T> expected) {
        Intent[] next = new Intent[1];
        AppRun.idleUntil(() -> {
            do {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            } while (next[0] != null && next[0].getComponent() == null);
            return next[0] != null;
        }, 5000);
        assertNotNull(expected.getSimpleName() + " was not started", next[0]);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        // as the system does, the activities that finished are closed before the new one shows
        for (Iterator<ActivityController<?>> it = OPEN.iterator(); it.hasNext();) {
            ActivityController<?> open = it.next();
            if (open.get().isFinishing()) {
                open.pause().stop().destroy();
                it.remove();
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, next[0]).setup();
        OPEN.add(controller);
        AppRun.settle(300);
        return controller.get();
    }

    /** The activities opened by {@link #opened} and not yet closed. */
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    /** Scans a product's barcode from the start and returns its price comparison, once shown. */
    public static FMComparePriceActivity compare(String barcode) throws Exception {
        openCapture(launch(), picture(barcode, BarcodeFormat.EAN_13));
        FMComparePriceActivity compare = opened(FMComparePriceActivity.class);
        AppRun.idleUntil(() -> compare.findViewById(R.id.head_comment) != null, 5000);
        return compare;
    }

    /** Registers a new user on the login screen (with its name screen) and returns to the screen before. */
    public static void register(LoginActivity login, String nickname) {
        ((EditText) login.findViewById(R.id.et_account)).setText("j10u" + System.nanoTime() + "@example.com");
        ((EditText) login.findViewById(R.id.et_password)).setText("secret1");
        login.findViewById(R.id.btn_register).performClick();
        CompleteNameAndHeadActivity complete = opened(CompleteNameAndHeadActivity.class);
        ((EditText) complete.findViewById(R.id.et_nickname)).setText(nickname);
        complete.findViewById(R.id.btn_done).performClick();
        AppRun.idleUntil(complete::isFinishing, 5000);
        shadowOf(login).receiveResult(complete.getIntent(), shadowOf(complete).getResultCode(), shadowOf(complete).getResultIntent());
        AppRun.settle(300);
        assertTrue(login.isFinishing());
    }

    /** Clicks the shown text's nearest clickable view (the text or a row holding it). */
    public static void clickText(View root, String text) {
        View view = find(root, text);
        assertNotNull("no " + text + " in " + AppRun.texts(root), view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text of the latest toast, plain or with the app's own toast view. */
    public static String toast() {
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        View view = ShadowToast.getLatestToast().getView();
        return view == null ? ShadowToast.getTextOfLatestToast() : ((TextView) view.findViewById(R.id.text)).getText().toString();
    }

    /** The message of the dialog shown last (the app's CustomDialog). */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.text_message)).getText().toString();
    }

    /** Clicks a button of the dialog shown last. */
    public static void clickDialog(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        AppRun.settle(300);
    }
}
