package com.evberel;

import android.content.Intent;
import android.view.View;

import com.albetra.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test (the test command doesn't run it): the offer wall's task screen as a host app starts it. Starts
 * MkynjoNativeActivity, lets its loads answer (the ad service's stand-in has no offers) and prints the texts the
 * task page, then the deep-task page, shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MkynjoExample {

    @Test
    public void run() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MkynjoNativeActivity.class);
        MkynjoNativeActivity wall = Robolectric.buildActivity(MkynjoNativeActivity.class, start).setup().get();
        AppRun.idleUntil(() -> wall.resultLayout.isShown(), 5000);
        System.out.println("title bar: " + AppRun.texts(wall.titleText.getRootView().findViewById(625355)));
        System.out.println("task page: " + AppRun.texts((View) wall.resultLayout.getParent()));
        wall.findViewById(625373).performClick();
        AppRun.idleUntil(() -> wall.resultLayoutPage2.isShown(), 5000);
        System.out.println("deep-task page: " + AppRun.texts((View) wall.resultLayoutPage2.getParent()));
    }
}
