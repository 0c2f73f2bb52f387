/*
 * Base exception for the request framework. Each constructor also puts one diagnostic entry into a
 * map, which toMessage returns. The entry's key depends on the constructor used, or is the message
 * itself when a cause is given, and absent values are stored as the string "null".
 */
package com.android.Mobi.fmutils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class FMutilsError extends Exception {
    public final NetworkResponse networkResponse;
    private Map<String, Object> map;

    public FMutilsError() {
        map = new HashMap<String, Object>();
        networkResponse = null;
        map.put("empty", "Unkonw Exception");
    }

    public FMutilsError(NetworkResponse response) {
        map = new HashMap<String, Object>();
        networkResponse = response;
        // A null response is stored as the string "null", so the map value is never null.
        Object content = response == null ? "null" : response;
        map.put("response", content);
    }

    public FMutilsError(String exceptionMessage) {
        super(exceptionMessage);
        map = new HashMap<String, Object>();
        networkResponse = null;
        exceptionMessage = TextUtils.isEmpty(exceptionMessage) ? "null" : exceptionMessage;
        map.put("excetion", exceptionMessage);
    }

    public FMutilsError(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
        map = new HashMap<String, Object>();
        networkResponse = null;
        if (TextUtils.isEmpty(exceptionMessage)) {
            exceptionMessage = "exceptionMessage";
        }
        // The message becomes the key; an empty or null message is replaced, so the key is never
        // empty.
        map.put(exceptionMessage, reason == null ? "null" : reason);
    }

    public FMutilsError(Throwable reason) {
        super(reason);
        networkResponse = null;
        map = new HashMap<String, Object>();
        map.put("cause", reason == null ? "null" : reason);
    }

    public Map<String, Object> toMessage() {
        // Returns the internal map itself, so changes made by callers show up in later calls.
        return map;
    }

}
