// Stand-in for the Umeng analytics SDK: every call is only written to the log, nothing is sent.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static class UMAnalyticsConfig {
        final String appKey;
        final String channel;

        public UMAnalyticsConfig(Context context, String appKey, String channel) {
            this.appKey = appKey;
            this.channel = channel;
        }
    }

    /**
     * Unlike the real Umeng SDK, which on true installs a handler that records uncaught crashes,
     * this stub installs no handler at all.
     */
    public static void setCatchUncaughtExceptions(boolean enabled) {
        Log.i(TAG, "setCatchUncaughtExceptions " + enabled);
    }

    public static void startWithConfigure(UMAnalyticsConfig config) {
        Log.i(TAG, "start key=" + config.appKey + " channel=" + config.channel);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        Log.i(TAG, "onEvent " + eventId + " " + params);
    }
}
