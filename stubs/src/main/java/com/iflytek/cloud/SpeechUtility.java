package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * Stand-in for iFlytek's MSC SDK (not the vendor's code): keeps the utility created with
 * "appid=..."; the other components are created only after it, and answer on the main looper.
 */
public class SpeechUtility {
    private static SpeechUtility utility;

    public static SpeechUtility createUtility(Context context, String params) {
        // context and params are ignored in this stub, whereas the SDK reads the appid from
        // params.
        utility = new SpeechUtility();
        return utility;
    }

    /** Null before createUtility; else the component, whose listener hears of it on the main looper. */
    static <T> T create(final InitListener listener, T component) {
        if (utility == null) {
            return null;
        }
        if (listener != null) {
            post(() -> listener.onInit(0));
        }
        return component;
    }

    /** The key "params" with null clears every parameter. */
    static boolean setParameter(Map<String, String> params, String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
