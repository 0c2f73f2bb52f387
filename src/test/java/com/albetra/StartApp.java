package com.albetra;

import android.app.Activity;
import android.app.LocalActivityManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test (the test command doesn't run it): the README's start command. Starts the replacement server, launches
 * com.albetra.SplashActivity as the launcher does, lets the splash pass and prints the screen that then shows: its
 * activity, the tab it hosts and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void startServer() {
        System.out.println("replacement server: " + AppRun.startServer());
    }

    @Test
    public void start() {
        FmTmActivityGroup group = AppRun.launch();
        if (group == null) {
            System.out.println("the splash opened no screen");
            return;
        }
        System.out.println("screen: " + group.getClass().getName());
        LocalActivityManager tabs = group.getLocalActivityManager();
        Activity tab = tabs.getCurrentActivity();
        System.out.println("tab: " + (tab == null ? "none" : tab.getClass().getName()));
        for (String text : AppRun.texts(group.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
