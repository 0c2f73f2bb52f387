package com.albetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albetra.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app in its host as a user starts it: the replacement server in-process, SplashActivity launched as
 * the launcher does, the main looper idled while the network threads answer. Shared by the tests and the start
 * command (StartApp).
 */
public final class AppRun {

    private AppRun() {
    }

    /**
     * The replacement server the app is pointed at (StubServerListener starts it before the tests); started here
     * when a test runs without that listener.
     */
    public static synchronized String startServer() {
        if (System.getProperty("albetra.server") == null) {
            System.setProperty("albetra.server", StubServer.start(0));
        }
        return System.getProperty("albetra.server");
    }

    /**
     * false: every HTTP request of the app fails as without a network (it goes through a proxy port that nothing
     * listens on); true: requests reach the server again.
     */
    public static void serverReachable(boolean reachable) {
        if (reachable) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
            return;
        }
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.nonProxyHosts", "");
    }

    /** Idles the main looper until the condition holds or the time runs out; returns the condition. */
    public static boolean idleUntil(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper for a while, letting answers arrive. */
    public static void settle(long millis) {
        idleUntil(() -> false, millis);
    }

    /** The activity started last by the app, built and set up; null when none was started. */
    public static <T extends Activity> T startNext(Class<T> expected) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            return null;
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The next activity the app starts, waiting for it up to the given time; null when none was started. */
    public static Intent awaitStarted(long millis) {
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
        return started[0];
    }

    /**
     * Launches SplashActivity with the launcher's intent, lets the splash pass and opens the tab host it starts,
     * waiting until the start request has answered and Home shows its data.
     */
    public static FmTmActivityGroup launch() {
        // The device's sticky network broadcast, which the tab host's receiver waits for.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        FmTmActivityGroup group = startNext(FmTmActivityGroup.class);
        idleUntil(() -> FmTmApplication.getInstance().getStartEntity() != null
                && FmTmApplication.getInstance().getHomeActivity() != null
                && !FmTmApplication.getInstance().getHomeActivity().isProgLayoutVisible(), 10000);
        settle(500);
        return group;
    }

    /**
     * A finger pull on a pull-to-refresh view: down from its top (fromEnd false) or, scrolled to its end, up
     * (fromEnd true), released past the loading layout so that the view's refresh listener is called.
     */
    public static void pull(com.handmark.pulltorefresh.library.PullToRefreshBase<?> view, boolean fromEnd) {
        View inner = view.getRefreshableView();
        if (inner instanceof android.widget.ListView) {
            android.widget.ListView list = (android.widget.ListView) inner;
            list.setSelection(fromEnd ? list.getCount() - 1 : 0);
        } else {
            inner.scrollTo(0, fromEnd ? Integer.MAX_VALUE / 2 : 0);
        }
        settle(50);
        long time = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f, step = fromEnd ? -40 : 40;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + i * 10,
                    android.view.MotionEvent.ACTION_MOVE, x, y + step * i, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 300, android.view.MotionEvent.ACTION_UP,
                x, y + step * 20, 0));
    }

    /** The first view of the type in the tree, else null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the shown TextViews (buttons and edits included) under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
