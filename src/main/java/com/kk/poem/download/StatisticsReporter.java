package com.kk.poem.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.kk.poem.stats.Analytics;
import com.kk.poem.util.AppInfo;

/**
 * Daily report of the data package states (types 1 to 7). A state is sent when it differs from
 * the one last reported for that type, so unchanged packages are not sent every day.
 */
public class StatisticsReporter {

    private static final String PREFS_NAME = "package_stats";
    private static final int FIRST_TYPE = 1;
    private static final int LAST_TYPE = 7;

    public static void report(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (int type = FIRST_TYPE; type <= LAST_TYPE; type++) {
            String key = AppInfo.getTypeKey(type);
            String state = getState(context, type);
            // A type never reported reads as "", which getState never returns, so every type is
            // sent on the first report.
            if (!state.equals(prefs.getString(key, ""))) {
                Analytics.onEventWithParam(context, "package_state", "package_state_key",
                        key + ":" + state);
                // Only a state whose event was sent is stored; unchanged types keep their old
                // entry.
                editor.putString(key, state);
            }
        }
        // One apply after the loop writes all changed states together.
        editor.apply();
    }

    /**
     * Forgets the state last reported for the type (a download of it is starting), so the next
     * report sends its state again.
     */
    public static void reset(Context context, int type) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(AppInfo.getTypeKey(type)).apply();
    }

    /**
     * "upgrade" below the required version, "installed", "paused" or "none".
     */
    private static String getState(Context context, int type) {
        // A downloaded package reports "upgrade" or "installed" whatever its paused state;
        // "paused" is checked only when it is not downloaded.
        if (DownloadController.isDownloaded(type)) {
            return DownloadController.needsUpgrade(context, type) ? "upgrade" : "installed";
        }
        return DownloadController.hasPausedDownload(context, type) ? "paused" : "none";
    }
}
