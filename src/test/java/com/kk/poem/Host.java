package com.kk.poem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kk.poem.activity.DetailActivity;
import com.kk.poem.activity.MainActivity;
import com.kk.poem.activity.SplashActivity;
import com.kk.poem.annotation.ZhujieDatabase;
import com.kk.poem.data.DataLoader;
import com.kk.poem.data.shangxi.AppreciationDataCache;
import com.kk.poem.data.yiwen.TranslationDataCache;
import com.kk.poem.database.PoemDatabase;
import com.kk.poem.database.PoemQuery;
import com.kk.poem.download.PackageDownloader;
import com.kk.poem.provider.PoemProvider;
import com.kk.poem.service.ServiceRestarter;
import com.kk.poem.service.UnzipResultNotifier;
import com.kk.poem.util.AppConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a device, for the start and the tests: mounted external storage with room,
 * running the main looper while the app's threads work, and launching the activities the app starts.
 */
public final class Host {

    private Host() {
    }

    /** External storage mounted with 400 MB free, as on a device with an SD card. */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With ShadowStatFs's 4096-byte blocks, 100000 available blocks give 409600000 bytes,
        // about 400 MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 200000, 100000, 100000);
    }

    /**
     * What a new process of the app starts without. Each test has new storage, while the app's
     * static state would carry over from the test before: the poem and package databases (which
     * make their folder once and stay open on the old files), the broadcast manager made for the
     * old Application (and kept by the classes that use it), the detail's list of poem ids and the
     * chosen title.
     */
    public static void freshProcess() {
        try {
            for (Class<?> type : new Class<?>[] {PoemDatabase.class, ZhujieDatabase.class,
                    TranslationDataCache.class, AppreciationDataCache.class}) {
                // Each instance is detached before it is closed, so nothing can reach the closed
                // object through the static field.
                Object instance = setStatic(type, "instance", null);
                if (instance != null) {
                    // The four classes share no type, only a close method, so it is called by
                    // name.
                    type.getMethod("close").invoke(instance);
                }
            }
            DetailActivity.poemIds = new LinkedHashSet<Integer>();
            // The broadcast manager keeps the previous Application. The classes below keep their
            // own reference to it, so all of them are cleared together or they would broadcast on
            // a manager without the new receivers.
            setStatic(LocalBroadcastManager.class, "mInstance", null);
            setStatic(PackageDownloader.class, "sBroadcastManager", null);
            setStatic(UnzipResultNotifier.class, "broadcastManager", null);
            setStatic(ServiceRestarter.class, "broadcastManager", null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppConstants.currentTitle = "";
    }

    /**
     * The app freshly installed on a device with mounted storage, in a new process.
     * PoemProvider's database is static and the Application has already opened it: its rows are
     * emptied.
     */
    public static void freshInstall() {
        mountStorage();
        // Storage is mounted before the static state is dropped, so the databases reopened later
        // find their folder.
        freshProcess();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (Uri table : new Uri[] {PoemProvider.settingUri, PoemProvider.downloadUri, PoemProvider.searchHistoryUri}) {
            // The provider's database stays open for the whole JVM, so its tables are emptied
            // rather than replaced.
            resolver.delete(table, null, null);
        }
    }

    private static Object setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    /** HTTP requests of the app go through the proxy at this local port (the stand-in server). */
    public static void useProxy(int port) {
        // The server listens on the loopback address.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** HTTP requests go direct again. */
    public static void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** A connected network of this ConnectivityManager type, or none for -1. */
    public static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The app's view id of this name. */
    public static int id(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /** The app's string of this name. */
    public static String string(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /** The app started from its launcher icon, its first-launch guide seen before: the splash until MainActivity shows. */
    public static MainActivity openMain() {
        // commit writes at once, so the splash already reads isFirst as false and skips the guide.
        RuntimeEnvironment.getApplication().getSharedPreferences("share", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirst", false).commit();
        return follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class, 10000);
    }

    /** Runs the main looper for the given time, letting background threads deliver their work. */
    public static void run(long millis) {
        // Each step sleeps 5 ms of real time, for background threads, and moves the looper 50 ms.
        // run(100) is 2 steps; run(120) rounds up to 3 steps, 150 ms.
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller still sees it.
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper until the condition holds, for at most a minute, and fails if it does not. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is real time, not looper time. Each round moves the looper 50 ms and also
        // sleeps.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The condition is checked once more after the loop, so one met right at the deadline
        // still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the condition was not met within a minute");
        }
    }

    /** Waits until the app's loader has answered every request made so far (its one thread keeps order). */
    public static void flushLoader() {
        final boolean[] done = {false};
        // The loader's single thread answers in order, so the answer to this extra request means
        // every earlier one was answered.
        DataLoader.getInstance(null).request(1, 1, PoemQuery.FLAG_ID, (type, data) -> done[0] = true);
        // The wait is at most 200 × 50 ms, 10 s of looper time.
        for (int i = 0; i < 200 && !done[0]; i++) {
            run(50);
        }
        if (!done[0]) {
            throw new AssertionError("the loader did not answer");
        }
        // This lets the work posted by the earlier answers run.
        run(100);
    }

    /** Runs the looper until the activity starts another one, then starts that one as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected, long millis) {
        for (long t = 0; t < millis; t += 50) {
            Intent next = shadowOf(from).peekNextStartedActivity();
            if (next != null) {
                // The intent is consumed so that a later follow or check does not see it again.
                shadowOf(from).getNextStartedActivity();
                if (!next.getComponent().getClassName().equals(expected.getName())) {
                    throw new AssertionError("started " + next.getComponent().getClassName());
                }
                return launch(expected, next);
            }
            run(50);
        }
        throw new AssertionError(expected.getSimpleName() + " was not started");
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs what the activity posted while it was created and resumed.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The texts of the shown views, in layout order. */
    public static String screenText(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    /** The texts of a view and the views in it that are shown, in layout order. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A GONE or INVISIBLE view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap refuses a zero width or height, as before the first layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** The page of a pager on screen. */
    public static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // During a scroll no page may line up with scrollX, and then this throws.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen");
    }

    /**
     * A finger down at the middle of the view and up dx px further left, then the frames a device
     * draws meanwhile, which let a pager's scroll settle.
     */
    public static void tap(Activity activity, View view, int dx) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The events are 40 ms apart; a dx of 0 is a plain tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, x - dx, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x - dx, y, 0));
        run(600);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        activity.getWindow().getDecorView().draw(canvas);
        // A pager advances its scroll while drawing, so two frames are drawn. A 1×1 canvas is
        // enough because only the drawing pass matters.
        activity.getWindow().getDecorView().draw(canvas);
    }
}
