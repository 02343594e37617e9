/*
 * Runs app-wide background work when it is created. It registers the unzip toasts and the
 * self-restart receiver, and reports which offline packages are recorded as complete but absent.
 * It runs the daily analytics tasks at most once per calendar day and reports the network type.
 * onDestroy unregisters both receivers. The daily tasks store their last run time in private
 * preferences, and checkDailyTime compares that time with the current clock.
 */
package com.kk.poem.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import com.kk.poem.download.DownloadController;
import com.kk.poem.download.StatisticsReporter;
import com.kk.poem.provider.DownloadProvider;
import com.kk.poem.stats.Analytics;
import com.kk.poem.util.AppInfo;
import com.kk.poem.util.NetworkUtil;

import java.util.Calendar;
import java.util.Date;

public class WorkService extends Service {

    /**
     * Preferences file and key that hold the millisecond time of the last completed daily run.
     */
    private static final String DAILY_PREFS_NAME = "daily_things";
    private static final String TIME_KEY = "time";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        UnzipResultNotifier.register(this);
        ServiceRestarter.register(this);

        reportMissingPackages();

        checkDailyTime();

        reportNetworkType();
    }

    @Override
    public void onDestroy() {
        ServiceRestarter.unregister();
        UnzipResultNotifier.unregister(this);

        super.onDestroy();
    }

    private void checkDailyTime() {
        SharedPreferences prefs = getSharedPreferences(DAILY_PREFS_NAME, MODE_PRIVATE);
        long timeRecord = prefs.getLong(TIME_KEY, 0);

        // A stored 0 means the tasks have never completed, so they run at once.
        if (timeRecord == 0) {
            runDailyTasks(prefs);
            return;
        }

        Date timeRecordDate = new Date(timeRecord);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timeRecordDate);

        Date date = new Date(System.currentTimeMillis());
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTime(date);

        // A clock at or before the stored time, such as after the clock was set back, skips the
        // run.
        if (System.currentTimeMillis() <= timeRecord) {
            return;
        }

        // The checks compare year, then month, then day; for example, stored month 0 day 31 and
        // now month 1 day 1 of the same year triggers a run through the month check.
        if (calendarNow.get(Calendar.YEAR) > calendar.get(Calendar.YEAR)) {
            runDailyTasks(prefs);
        } else if (calendarNow.get(Calendar.MONTH) > calendar.get(Calendar.MONTH)) {
            runDailyTasks(prefs);
        } else if (calendarNow.get(Calendar.DAY_OF_MONTH) > calendar.get(Calendar.DAY_OF_MONTH)) {
            runDailyTasks(prefs);
        }
    }

    private void reportNetworkType() {
        Analytics.onEventWithParam(this, "network_type", "network_type_key", String.valueOf(NetworkUtil.getNetworkType(this)));
    }

    private void runDailyTasks(SharedPreferences prefs) {
        // Without a connection, nothing runs and no time is saved, so the next onCreate tries
        // again.
        if (!NetworkUtil.isConnected(this)) {
            return;
        }

        PackageSignatureChecker.verifySignatures(this);

        StatisticsReporter.report(this);

        reportChannel();

        reportCpuAbi();

        // Saved only after every report call has returned, so the tasks count as done for today.
        saveLastRunTime(prefs);
    }

    // Reports offline packages that are recorded as fully downloaded but are missing locally.
    private void reportMissingPackages() {
        int[] packageTypes = {1, 3, 4};
        String missedPackageName = "";
        int flagCount = 0;
        int realMissedCount = 0;
        for (int type : packageTypes) {
            String packageName = AppInfo.getTypeKey(type);
            DownloadProvider.DownloadInfo info = DownloadProvider.queryInfo(this, packageName);
            // Only records with a non-zero size, the completed flag set, and downloaded size equal
            // to size are counted.
            if (info == null || info.size == 0 || !info.completed || info.size != info.downloadedSize) {
                continue;
            }

            ++flagCount;

            if (!DownloadController.isDownloaded(type)) {
                ++realMissedCount;
                missedPackageName += packageName + "#";

                Analytics.onEventWithParam(this, "local_package_missing3", "local_package_missing_key3", packageName);
            }
        }

        // The summary is sent only when every recorded-complete package is missing; for example,
        // two complete records that are both absent send "(2): A#B#", while one absent out of two
        // sends only the per-package event.
        if (flagCount > 0 && realMissedCount > 0 && flagCount == realMissedCount) {
            Analytics.onEventWithParam(this, "local_package_missing2", "local_package_missing_key2", "(" + realMissedCount + "): " + missedPackageName);
        }
    }

    private void reportChannel() {
        String channel = AppInfo.getChannel(this);
        Analytics.onEventWithParam(this, "package_channel", "package_channel_key", channel);
    }

    private void reportCpuAbi() {
        // Combines the primary and secondary ABI as "primary(secondary)".
        String cpu = Build.CPU_ABI + "(" + Build.CPU_ABI2 + ")";
        Analytics.onEventWithParam(this, "machine_cpu", "machine_cpu_key", cpu);
    }

    private void saveLastRunTime(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(TIME_KEY, System.currentTimeMillis());
        editor.apply();
    }
}
