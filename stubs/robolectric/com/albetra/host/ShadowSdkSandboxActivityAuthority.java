// A stand-in for an SDK-sandbox check that Robolectric can't answer at SDK 35: a Robolectric shadow.
package com.albetra.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's part, not the app's: at SDK 35 ActivityThread.performLaunchActivity asks whether an intent starts an
 * SDK-sandbox activity through a package manager call that Robolectric doesn't support, which breaks the tabs that
 * FmTmActivityGroup hosts through LocalActivityManager. No intent of this app does.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
