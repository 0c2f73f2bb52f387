package com.albetra.plan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.albetra.AppRun;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.FMShoppingPlanDetailEntity;
import com.albetra.entity.FMShoppingPlanEntity;
import com.albetra.view.ShoppingPlanListView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Steps shared by the shopping plan tests. The plan screens pulse an endless animation while a list is empty, which a
 * host idling until nothing is left to do would follow for ever: once a plan screen opens, frames come only as the
 * clock is advanced here (see frames), and the view animations run on them.
 */
final class Plans {

    private Plans() {
    }

    /** Frames come only as the clock is advanced. */
    static void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** Launches the app and opens the shopping plans from Home. */
    static ActivityController<FMShoppingPlanActivity> open() {
        AppRun.launch();
        pauseFrames();
        FmTmApplication.getInstance().getHomeActivity().findViewById(R.id.llayout_home_shopping_plan).performClick();
        return started(null, FMShoppingPlanActivity.class);
    }

    /** A PNG of an EAN-13 barcode, which the camera stand-in then sees; its path. */
    static String barcodePicture(String code) throws Exception {
        BitMatrix matrix = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 400, 200);
        BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("ean", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    /** The activity the app started last, built and set up; it must be of the given class. */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> expected) {
        Intent next = from == null ? shadowOf(FmTmApplication.getInstance()).getNextStartedActivity()
                : shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError(expected.getSimpleName() + " was not started: " + next);
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        frames(50);
        return controller;
    }

    /**
     * Lets ms pass, running the main looper's tasks as they fall due, each taking a millisecond as on a device: the
     * plan lists' scrollers post themselves until their time is up, which a host that stops the clock while it runs
     * tasks would repeat for ever. Frames, and the view animations on them, come as the time passes.
     */
    static void frames(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        for (long now = SystemClock.uptimeMillis(); now < end; now = SystemClock.uptimeMillis()) {
            long next = looper.getNextScheduledTaskTime().toMillis();
            if (next != 0 && next <= now) {
                looper.runOneTask();
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            } else {
                ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(end - now, next == 0 ? 16 : Math.min(16, next - now))));
            }
        }
    }

    /** Lets time pass until the condition holds (the server answering on the app's network threads), 10 s at most. */
    static boolean until(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            frames(20);
        }
        return true;
    }

    /** The soft keyboard goes away: the window shrank for it and grows back. */
    static void hideKeyboard(Activity activity) {
        View root = activity.findViewById(R.id.keyboardLayout);
        int width = root.getWidth(), height = root.getHeight();
        root.layout(0, 0, width, height / 2);
        root.layout(0, 0, width, height);
        frames(50);
    }

    /** A quick horizontal finger stroke across a view at height y. */
    static void swipe(View view, float fromX, float toX, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, y, 0));
        frames(1000);
    }

    /** Swipes the row at a list position away, leftwards (delete) or rightwards. */
    static void swipeRow(View pullView, ListView list, int position, boolean left) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = list.getTop() + row.getTop() + row.getHeight() / 2f;
        swipe(pullView, left ? 300 : 20, left ? 20 : 300, y);
    }

    /** A slow finger pull down a view, released far below where it started. */
    static void pullDown(View view) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int i = 1; i <= 10; i++) {
            frames(48);
            view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100,
                    50 + 35 * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 400, 0));
        frames(300);
    }

    /** The plans' list view. */
    static ListView list(FMShoppingPlanActivity plans) {
        return ((ShoppingPlanListView) plans.findViewById(R.id.listview)).mListView;
    }

    /** Adds a plan with the add button and names it in the name editor (empty: the name is left as it is). */
    static FMShoppingPlanEntity create(FMShoppingPlanActivity plans, String name) {
        plans.findViewById(R.id.add).performClick();
        frames(50);
        FMEditPlanNameActivity editor = started(plans, FMEditPlanNameActivity.class).get();
        ((EditText) editor.findViewById(R.id.planName)).setText(name);
        hideKeyboard(editor);
        frames(50);
        return FMShoppingPlanManager.getInstance().getPlanList().get(0);
    }

    /** Puts goods into a plan as the app's add paths do: first in the manager's list, then in the store. */
    static void addGoods(int planId, String name, String goodsId, String promotion) {
        FMShoppingPlanDetailEntity goods = new FMShoppingPlanDetailEntity(0, planId, name, "", "1", "", goodsId, promotion, 0);
        FMShoppingPlanManager.getInstance().insertPlanDetail(goods);
        FMShoppingPlanManager.getInstance().insertDBPlanDetail(goods);
    }

    /** The name a plan row shows. */
    static String rowName(ListView list, int position) {
        return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.planName))
                .getText().toString();
    }

    /** The store the plan manager reads and writes (that of the application it was made with). */
    static ShoppingPlanDB store() {
        try {
            Field db = FMShoppingPlanManager.class.getDeclaredField("db");
            db.setAccessible(true);
            return (ShoppingPlanDB) db.get(FMShoppingPlanManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The stored plan with this id, or null. */
    static FMShoppingPlanEntity stored(int id) {
        for (FMShoppingPlanEntity plan : store().getPlanList()) {
            if (plan.getId() == id) {
                return plan;
            }
        }
        return null;
    }

    /** The text of the latest toast, the app's own toast view or a plain one. */
    static String toast() {
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        View view = ShadowToast.getLatestToast().getView();
        TextView text = view == null ? null : (TextView) view.findViewById(R.id.text);
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
    }
}
