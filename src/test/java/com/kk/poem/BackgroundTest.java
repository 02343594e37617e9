/*
 * Robolectric tests for work the app does outside its main screens. The shortcut activity either
 * opens the installed main app or extracts and installs the bundled apk. The work service runs its
 * once-a-day tasks and answers local broadcasts, and it reports downloaded packages whose files
 * are missing. The crash handler writes a report and passes the crash on. Analytics calls are
 * checked through their log lines under the MobclickAgent tag, gathered by events(), and the daily
 * tasks are gated by the "time" long in the "daily_things" preferences, which the tests read and
 * rewrite.
 */
package com.kk.poem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.kk.poem.activity.ShortCutActivity;
import com.kk.poem.provider.DownloadProvider;
import com.kk.poem.service.WorkService;
import com.kk.poem.util.AppGlobals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private Application app;
    /**
     * The crash test installs handlers for the whole JVM; the handler found at setup is restored
     * after each test so later tests do not inherit them.
     */
    private Thread.UncaughtExceptionHandler savedHandler;

    @Before
    public void setUp() {
        Host.freshInstall();
        app = RuntimeEnvironment.getApplication();
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    @Test
    public void shortcutOpensInstalledMainApp() {
        ComponentName main = new ComponentName("com.kk.poem", "com.kk.poem.MainActivity");
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.kk.poem"));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // A launcher filter on MainActivity of com.kk.poem makes the main app look installed.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});

        ShortCutActivity shortcut = Robolectric.buildActivity(ShortCutActivity.class).setup().get();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertTrue(shortcut.isFinishing());
        // With the main app present, the bundled apk is not extracted.
        assertFalse(new File(AppGlobals.rootDir + "apk/kkpoem.apk").exists());
    }

    @Test
    public void shortcutWithoutMainAppInstallsBundledApk() throws Exception {
        ShortCutActivity shortcut = Robolectric.buildActivity(ShortCutActivity.class).setup().get();
        assertTrue(shortcut.isFinishing());

        Intent install = null;
        // No installer start is expected right after setup, so the loop calls Host.run(50) and
        // checks again, at most 100 times; a start that never comes then fails the assertion below
        // instead of hanging.
        for (int t = 0; t < 100 && install == null; t++) {
            Host.run(50);
            install = shadowOf(app).getNextStartedActivity();
        }
        File apk = new File(AppGlobals.rootDir + "apk/kkpoem.apk");
        assertNotNull("installer not started", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        byte[] asset = app.getAssets().open("kkpoem.apk").readAllBytes();
        // The extracted file must hold the same bytes as the asset; both are compared as UTF-8
        // text.
        assertEquals(new String(asset, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        Host.run(100);
        assertTrue(events().contains("onEvent install_normal {install_normal_key=true}"));
    }

    @Test
    public void serviceRunsDailyTasksOncePerDayAndRestarts() {
        // A WorkService start is already queued before the test starts anything itself.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(WorkService.class.getName(), start.getComponent().getClassName());

        ServiceController<WorkService> first = Robolectric.buildService(WorkService.class, start).create();
        assertTrue(events().contains("onEvent package_channel {package_channel_key=kkpoem}"));
        assertTrue(events().contains("onEvent machine_cpu"));
        // Robolectric's default active network is mobile, so that type is reported.
        assertTrue(events().contains("onEvent network_type {network_type_key=" + ConnectivityManager.TYPE_MOBILE + "}"));
        long stored = daily().getLong("time", 0);
        // A positive stored time marks that the day's tasks ran.
        assertTrue(stored > 0);
        first.destroy();

        // The same day: nothing again.
        ShadowLog.reset();
        // The log was cleared first so that only this second run's events are checked.
        Robolectric.buildService(WorkService.class, start).create().destroy();
        assertFalse(events().contains("package_channel"));
        assertEquals(stored, daily().getLong("time", 0));

        // The next day: again.
        daily().edit().putLong("time", stored - 24L * 3600 * 1000).commit();
        ShadowLog.reset();
        // With the record moved back exactly 24 hours (86,400,000 ms), this run counts as a later
        // day.
        ServiceController<WorkService> service = Robolectric.buildService(WorkService.class, start).create();
        assertTrue(events().contains("package_channel"));

        // The unzip toast PackageDownloader's broadcast asks for.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.kk.poem.ts300.action.broadcast_unzip_finished")
                        .putExtra("param_unzip_result", true).putExtra("param_unzip_background", false)
                        .putExtra("param_unzip_type", 1));
        // Idling the main looper delivers the local broadcast and lets the toast be shown.
        shadowOf(Looper.getMainLooper()).idle();
        // A successful, not-background unzip of type 1 shows this toast.
        assertEquals("注释辅助包下载完成", ShadowToast.getTextOfLatestToast());

        // The self restart DownloadActivity sends: foreground, then the process ends a second later.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.kk.poem.ts300.action.broadcast_self_restart"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The next scheduled task falls 1000 ms after the current uptime.
        assertEquals(SystemClock.uptimeMillis() + 1000,
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
        // (not run: it is System.exit, which would end the test JVM)
    }

    @Test
    public void dailyTasksSkippedOfflineAndWhenRecordIsAhead() {
        // With no active network, the daily tasks and the time record are skipped, yet the network
        // type is still reported, as -1.
        Host.network(-1);
        Robolectric.buildService(WorkService.class).create().destroy();
        assertFalse(events().contains("package_channel"));
        assertEquals(0, daily().getLong("time", 0));
        assertTrue(events().contains("onEvent network_type {network_type_key=-1}"));

        // Clock set back behind the stored day: skipped until the clock passes it.
        Host.network(ConnectivityManager.TYPE_MOBILE);
        long ahead = System.currentTimeMillis() + 24L * 3600 * 1000;
        // A record one day ahead of the clock counts as already done, so nothing runs and the
        // record stays as written.
        daily().edit().putLong("time", ahead).commit();
        ShadowLog.reset();
        Robolectric.buildService(WorkService.class).create().destroy();
        assertFalse(events().contains("package_channel"));
        assertEquals(ahead, daily().getLong("time", 0));
    }

    @Test
    public void missingPackageSummaryOnlyWhenAllCompleteRecordsLackTheirFile() throws Exception {
        // zhujie complete but its file is gone; yiwen recorded but not complete.
        record("zhujie", 500, 500, true);
        record("yiwen", 500, 200, false);
        Robolectric.buildService(WorkService.class).create().destroy();
        assertTrue(events().contains("onEvent local_package_missing3 {local_package_missing_key3=zhujie}"));
        // The summary gives the count in parentheses, then each key followed by '#'.
        assertTrue(events().contains("onEvent local_package_missing2 {local_package_missing_key2=(1): zhujie#}"));
        // Only completed records are checked for a file, so the incomplete yiwen is never
        // reported.
        assertFalse(events().contains("local_package_missing_key3=yiwen"));

        // shangxi complete with its file present: zhujie alone is reported, no summary.
        record("shangxi", 700, 700, true);
        File dict = new File(AppGlobals.rootDir + "dict/");
        dict.mkdirs();
        File shangxi = new File(dict, "poem_shangxi.db");
        // A completed package counts as present when rootDir/dict/poem_<key>.db exists.
        assertTrue(shangxi.createNewFile());
        ShadowLog.reset();
        Robolectric.buildService(WorkService.class).create().destroy();
        shangxi.delete();
        assertTrue(events().contains("local_package_missing_key3=zhujie"));
        assertFalse(events().contains("local_package_missing_key3=shangxi"));
        // One complete package still has its file, so the summary event is not sent.
        assertFalse(events().contains("local_package_missing2"));
    }

    /** The host's part: Robolectric answers no process memory figures, a device does. */
    @Implements(ActivityManager.class)
    public static class ProcessMemoryShadow extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                infos[i].dalvikPss = 4096;
                infos[i].nativePss = 2048;
            }
            return infos;
        }
    }

    @Test
    @Config(shadows = ProcessMemoryShadow.class)
    public void crashWritesReportAndReachesPreviousHandler() throws Exception {
        AtomicReference<Throwable> handed = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.set(e));
        // The app's handler is installed over the one set just above, so the test can see what the
        // app's handler passes on.
        app.onCreate();   // the Application installs its handler over the one before it

        File crashDir = new File(AppGlobals.rootDir + "crash/");
        RuntimeException crash = crashOnThread();
        assertSame(crash, handed.get());
        File[] files = crashDir.listFiles();
        // There is exactly one report per crash; each is deleted after checking so the next count
        // starts from zero.
        assertEquals(1, files.length);
        // Fourteen digits, an underscore, three digits, then .txt.
        assertTrue(files[0].getName().matches("\\d{14}_\\d{3}\\.txt"));
        String report = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("App Version: 1.7.15(R62)"));
        assertTrue(report, report.contains("PackageName: com.kk.poem.sc300"));
        assertTrue(report, report.contains("AppMemory: 6291456 Bytes(6.00MB)"));
        assertTrue(report, report.contains("ExternalPartitionAvail: "));
        assertTrue(report, report.contains("IllegalStateException: page lost"));
        // The cause chain is written too, from the IOException built in crashOnThread.
        assertTrue(report, report.contains("Caused by: java.io.IOException: disk"));
        files[0].delete();

        // A platform that refuses the device id: the report is still written.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // Without the phone-state permission, the device id is written as null and the report is
        // still written.
        crashOnThread();
        files = crashDir.listFiles();
        assertEquals(1, files.length);
        report = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("DeviceId: null") && report.contains("IllegalStateException: page lost"));
        files[0].delete();

        // Without storage no file, but the crash is still handed on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        handed.set(null);
        crash = crashOnThread();
        assertSame(crash, handed.get());
        assertEquals(0, crashDir.listFiles().length);
    }

    private static RuntimeException crashOnThread() throws InterruptedException {
        RuntimeException crash = new IllegalStateException("page lost", new IOException("disk"));
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        // The default handler runs on the crashing thread before that thread ends, so after join
        // the handler has finished and its effects can be checked.
        thread.join();
        return crash;
    }

    private void record(String key, long size, long downloaded, boolean completed) {
        // Stored through DownloadProvider; the key is what the missing-package events name, and
        // the expected file name poem_<key>.db is built from it.
        DownloadProvider.DownloadInfo info = new DownloadProvider.DownloadInfo();
        info.key = key;
        info.url = "http://data.example/kkpoem/files/" + key + ".zip";
        info.size = size;
        info.downloadedSize = downloaded;
        info.completed = completed;
        DownloadProvider.saveInfo(app, info);
    }

    private SharedPreferences daily() {
        return app.getSharedPreferences("daily_things", Context.MODE_PRIVATE);
    }

    private static String events() {
        StringBuilder out = new StringBuilder();
        // Each analytics call is matched by substring in this newline-joined text of the
        // MobclickAgent log lines.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            out.append(item.msg).append('\n');
        }
        return out.toString();
    }

    private static PackageInfo packageInfo(String name) {
        // Just enough package data for the package manager shadow to install it.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }
}
