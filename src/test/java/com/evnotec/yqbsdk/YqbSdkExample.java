/*
 * Drives the ingot SDK against the app's own local server and prints each outcome rather than
 * asserting it. A one-element boolean array carries state from the anonymous listeners back to the
 * test method, because those classes can only capture effectively final locals. Each wait polls
 * that flag for up to 5000 ms.
 */
package com.evnotec.yqbsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.albetra.AppRun;
import com.albetra.R;
import com.evnotec.yqbsdk.http.RequestListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test (the test command doesn't run it): the ingot SDK as a host app calls it. Points the SDK at the
 * replacement server (yqbsdk.server), calls SDKManager.init, opens the ingot page with YqbSDK.open, confirms the
 * mobile-data prompt as a user would, then exchanges and asks the balance, printing what comes of each.
 */
@RunWith(RobolectricTestRunner.class)
public class YqbSdkExample {

    @Test
    public void run() {
        System.setProperty("yqbsdk.server", AppRun.startServer());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("SDKManager.init: " + SDKManager.init(host, "demo-game", "demo-key", "demo-user"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("service started: " + (service == null ? "none" : service.getComponent().getClassName()));
        // answered becomes true on an exchange failure and false again on either balance callback;
        // each idleUntil waits for the next change.
        final boolean[] answered = new boolean[1];
        // Only the open and exchange-failure callbacks are overridden here.
        YqbSDK sdk = new YqbSDK(host, new DefaultYqbListener() {
            @Override
            public void onYqbOpen() {
                System.out.println("listener: onYqbOpen");
            }

            @Override
            public void onExchangeFail(int errorCode, String errorMessage) {
                System.out.println("listener: onExchangeFail " + errorCode + " " + errorMessage);
                answered[0] = true;
            }
        });

        sdk.open();
        // The SDK gets 300 ms to show its prompt before the latest dialog is read; null means no
        // dialog was shown.
        AppRun.settle(300);
        Dialog prompt = ShadowDialog.getLatestDialog();
        System.out.println("open shows: " + (prompt == null ? "nothing" : AppRun.texts(prompt.getWindow().getDecorView())));
        // The prompt is clicked only while it is still showing, so the run carries on when none
        // came up.
        if (prompt != null && prompt.isShowing()) {
            prompt.findViewById(R.id.positiveButton).performClick();
        }
        AppRun.settle(1500);
        Intent page = shadowOf(host).getNextStartedActivity();
        System.out.println("ingot page opened: " + (page == null ? "no (the server gave no page)" : page.getComponent()));

        sdk.exchange("default", 1);
        // Only an exchange failure sets answered here, so a successful exchange is neither printed
        // nor ends this wait early.
        AppRun.idleUntil(() -> answered[0], 5000);
        sdk.getYqbBalance(new RequestListener() {
            public void onSuccess(String result) {
                System.out.println("balance: " + result);
                answered[0] = false;
            }

            public void onFail(int statusCode, String description) {
                System.out.println("balance failed: " + statusCode + " " + description);
                answered[0] = false;
            }
        });
        AppRun.idleUntil(() -> !answered[0], 5000);
        // destroy is called last, after the balance wait.
        sdk.destroy();
    }
}
