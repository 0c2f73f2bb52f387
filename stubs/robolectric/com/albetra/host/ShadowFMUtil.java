// A stand-in for the app's native library Runa (libRuna.so), for running the app in Robolectric: a shadow of FMUtil.
package com.albetra.host;

import com.albetra.util.FMUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app's native library "Runa" (libRuna.so), which no file holds, for running the app in
 * Robolectric: FMUtil's static initializer loads it and its native methods sign requests and read device
 * parameters. Here the class initializes without the library, a signature is the MD5 of the signed text
 * (the replacement server does not check it) and the device knows no parameters.
 */
@Implements(FMUtil.class)
public class ShadowFMUtil {

    @RealObject
    private FMUtil realObject;

    /** Sets FMUtil's static fields as its own initializer does, leaving out System.loadLibrary("Runa"). */
    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(FMUtil.class, "TAG_NETWORK", "TAG_NETWORK");
        ReflectionHelpers.setStaticField(FMUtil.class, "cache1", "fmr");
        ReflectionHelpers.setStaticField(FMUtil.class, "cache2", "tmbj");
    }

    @Implementation
    protected String Runa(String udid) {
        return realObject.getMD5Str32(udid);
    }

    @Implementation
    protected String Runa2(byte[] str) {
        return realObject.getMD5Str32(new String(str, StandardCharsets.UTF_8));
    }

    @Implementation
    public String getParam(int type) {
        return "";
    }
}
