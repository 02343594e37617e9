/*
 * Forwards lifecycle, event and error statistics to MobclickAgent and to the b.a() calls from
 * com.yy.hiidostatis. In debug mode every public method except init does nothing, and init then
 * only turns off MobclickAgent's crash catching. Outside debug mode, init picks the MobclickAgent
 * key from the package name and starts both with the same channel. The activity and event methods
 * then send each report to both with DEFAULT_UID, while reportError goes to MobclickAgent only.
 */
package com.kk.poem.stats;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.kk.poem.util.AppConstants;
import com.kk.poem.util.AppGlobals;
import com.kk.poem.util.AppInfo;
import com.kk.poem.util.ErrorLogger;
import com.umeng.analytics.MobclickAgent;
import com.yy.hiidostatis.a.b;
import com.yy.hiidostatis.a.d;
import com.yy.hiidostatis.defs.e.l;

import java.util.HashMap;
import java.util.Map;

public class Analytics {
    /**
     * User id of 0, passed on every b.a() report and returned by the d callback at start.
     */
    private static final long DEFAULT_UID = 0;
    /**
     * Public and mutable: empty until init sets it, and left empty in debug mode.
     */
    public static String UMENG_APP_KEY = "";
    private static final String HIIDO_APP_KEY = "YOUR_HIIDO_APP_KEY";

    public static void init(Application app) {
        if (ErrorLogger.isDebugMode()) {
            //禁用自动崩溃SDK
            MobclickAgent.setCatchUncaughtExceptions(false);
        } else {
            // Package names are tested in order, and the first match sets the key.
            if (AppConstants.gsPackage.equals(app.getPackageName())) {
                UMENG_APP_KEY = "YOUR_UMENG_APP_KEY_GS";
            } else if (AppConstants.scPackage.equals(app.getPackageName())) {
                UMENG_APP_KEY = "YOUR_UMENG_APP_KEY_SC";
            } else if (AppConstants.tsPackage.equals(app.getPackageName())) {
                UMENG_APP_KEY = "YOUR_UMENG_APP_KEY_TS";
            } else if (AppConstants.xxbbgsPackage.equals(app.getPackageName())) {
                UMENG_APP_KEY = "YOUR_UMENG_APP_KEY_XXBBGS";
            } else {
                // For an unknown package UMENG_APP_KEY stays empty and is still passed to Umeng; the
                // package name is logged.
                ErrorLogger.log(app.getPackageName());
            }
            // Read once and given to both start calls, so both see the same channel.
            String channelName = AppInfo.getChannel(app);
            MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(app, UMENG_APP_KEY, channelName));
            // The configuration with k set to false is handed over before the start call below.
            b.a_2 config = new b.a_2();
            config.k = false;
            b.a().a(config);
            b.a().a(app, HIIDO_APP_KEY, null, channelName, new d() {
                @Override
                public long a() {
                    return DEFAULT_UID;
                }
            });
        }
    }

    public static void onResume(Activity activity) {
        if (!ErrorLogger.isDebugMode()) {
            MobclickAgent.onResume(activity);
            b.a().a(DEFAULT_UID, activity);
        }
    }

    public static void onPause(Activity activity) {
        if (!ErrorLogger.isDebugMode()) {
            MobclickAgent.onPause(activity);
            b.a().a(activity, b.b_2.REPORT_ON_FUTURE_RESUME);
        }
    }


    public static void onEvent(Context context, String eventId) {
        if (!ErrorLogger.isDebugMode()) {
            MobclickAgent.onEvent(context, eventId);
            b.a().c(DEFAULT_UID, eventId);
        }
    }

    /**
     * Both sends carry the same single pair; a null key or value goes into the HashMap unchanged.
     */
    public static void onEventWithParam(Context context, String eventId, String paramKey1, String paramValue1) {
        if (!ErrorLogger.isDebugMode()) {
            //友盟采用map传递参数
            Map<String, String> map = new HashMap<>();
            map.put(paramKey1, paramValue1);
            MobclickAgent.onEvent(context, eventId, map);
            //YY统计采用参数对象传递参数
            l params = new l();
            params.a(paramKey1, paramValue1);
            b.a().a(DEFAULT_UID, eventId, null, params);
        }
    }

    /**
     * If the two keys are equal, the map keeps only the later value, while params.a is still
     * called once per pair.
     */
    public static void onEventWithTwoParams(Context context, String eventId, String paramKey1, String paramValue1, String paramKey2, String paramValue2) {
        if (!ErrorLogger.isDebugMode()) {
            //友盟采用map传递参数
            Map<String, String> map = new HashMap<>();
            map.put(paramKey1, paramValue1);
            map.put(paramKey2, paramValue2);
            MobclickAgent.onEvent(context, eventId, map);
            //YY统计采用参数对象传递参数
            l params = new l();
            params.a(paramKey1, paramValue1);
            params.a(paramKey2, paramValue2);
            b.a().a(DEFAULT_UID, eventId, null, params);
        }
    }

    public static void onEventWithThreeParams(Context context, String eventId, String paramKey1, String paramValue1, String paramKey2, String paramValue2, String paramKey3, String paramValue3) {
        if (!ErrorLogger.isDebugMode()) {
            //友盟采用map传递参数
            Map<String, String> map = new HashMap<>();
            map.put(paramKey1, paramValue1);
            map.put(paramKey2, paramValue2);
            map.put(paramKey3, paramValue3);
            MobclickAgent.onEvent(context, eventId, map);
            //YY统计采用参数对象传递参数
            l params = new l();
            params.a(paramKey1, paramValue1);
            params.a(paramKey2, paramValue2);
            params.a(paramKey3, paramValue3);
            b.a().a(DEFAULT_UID, eventId, null, params);
        }
    }

    public static void reportError(String head, String reason) {
        if (!ErrorLogger.isDebugMode()) {
            // With versionName "1.2" and versionCode 12 this gives "1.2(R12)", so the value sent
            // is "head 1.2(R12): reason".
            String packageVersion = AppGlobals.versionName + "(R" + AppGlobals.versionCode + ")";
            Map<String, String> map = new HashMap<>();
            map.put(StatKeys.ERROR_REPORT_KEY, head + " " + packageVersion + ": " + reason);
            // Uses AppGlobals.appContext rather than a passed context, so callers need no context
            // of their own.
            MobclickAgent.onEvent(AppGlobals.appContext, StatKeys.ERROR_REPORT, map);
        }
    }
}
