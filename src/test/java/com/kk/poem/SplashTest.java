package com.kk.poem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.kk.poem.activity.MainActivity;
import com.kk.poem.activity.SplashActivity;
import com.kk.poem.database.PoemDatabase;
import com.kk.poem.util.AppGlobals;
import com.kk.poem.view.SplashGuildView;
import com.kk.poem.view.SplashView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;

/** The start: the first-launch guide, the database copy into <rootDir>dict/, MainActivity, and the failures. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.mountStorage();
        newProcess();
    }

    @Test
    public void firstLaunchShowsGuideThenLaterLaunchShowsSplash() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(content(splash) instanceof SplashGuildView);
        Host.run(2000);
        assertTrue(Host.screenText(splash).contains(string("splash_11")));
        File db = new File(AppGlobals.rootDir + "dict/poem_cut.db");
        assertEquals(assetVersion(), version(db));

        ViewPager pager = (ViewPager) splash.findViewById(id("splash_viewpager_id"));
        for (int page = 1; page <= 3; page++) {
            tap(splash, pager, 0);
            assertEquals(page, pager.getCurrentItem());
        }
        tap(splash, currentPage(pager).findViewById(id("enter_btn")), 0);
        Host.follow(splash, MainActivity.class, 1000);

        Activity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(content(later) instanceof SplashView);
        later.onBackPressed();
        assertFalse(later.isFinishing());
        Host.follow(later, MainActivity.class, 5000);
    }

    @Test
    public void leavingGuideWhileUpdatingShowsUpdatePanelThenMain() throws Exception {
        Activity splash;
        // The copy opens the asset under the AssetManager's lock: held here, the update keeps running.
        synchronized (app.getAssets()) {
            splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertSame(app.getAssets(), splash.getAssets());
            Host.run(2000);
            ViewPager pager = (ViewPager) splash.findViewById(id("splash_viewpager_id"));
            for (int page = 1; page <= 3; page++) {
                tap(splash, pager, 0);
            }
            tap(splash, pager, pager.getWidth() / 2);           // a left swipe on the last page
            assertTrue(Host.screenText(splash).contains(string("splash_updating")));
            assertNull(shadowOf(splash).peekNextStartedActivity());
        }
        Host.follow(splash, MainActivity.class, 5000);
        assertEquals(assetVersion(), version(new File(AppGlobals.rootDir + "dict/poem_cut.db")));
    }

    @Test
    public void withoutSdCardPromptShowsAndBackIsAllowed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        String prompt = string("splash_open_failed_sc300");
        String reason = string("splash_sdcard_notfound");

        // First launch: leaving the guide shows the failed panel.
        Activity guide = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.run(2000);
        ViewPager pager = (ViewPager) guide.findViewById(id("splash_viewpager_id"));
        for (int page = 1; page <= 3; page++) {
            tap(guide, pager, 0);
        }
        tap(guide, currentPage(pager).findViewById(id("enter_btn")), 0);
        String text = Host.screenText(guide);
        assertTrue(text, text.contains(prompt) && text.contains(reason));
        assertNull(shadowOf(guide).peekNextStartedActivity());

        // Later launch: the prompt on the splash, and back leaves.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.run(3000);
        text = Host.screenText(splash);
        assertTrue(text, text.contains(prompt) && text.contains(reason));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
        assertFalse(new File(AppGlobals.rootDir + "dict/poem_cut.db").exists());
    }

    @Test
    public void databaseIsCopiedOnlyWhenAssetVersionIsNewer() throws Exception {
        app.getSharedPreferences("share", Context.MODE_PRIVATE).edit().putBoolean("isFirst", false).commit();
        File db = new File(AppGlobals.rootDir + "dict/poem_cut.db");
        int asset = assetVersion();
        for (int stored : new int[] {asset - 1, asset}) {
            db.getParentFile().mkdirs();
            db.delete();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(db, null);
            old.execSQL("CREATE TABLE marker (x)");
            old.setVersion(stored);
            old.close();
            newProcess();
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Host.follow(splash, MainActivity.class, 5000);
            SQLiteDatabase now = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor marker = now.rawQuery("SELECT 1 FROM sqlite_master WHERE name = ?", new String[] {"marker"});
            boolean kept = marker.moveToFirst();
            marker.close();
            assertEquals("stored version " + stored, stored == asset, kept);
            assertEquals(asset, now.getVersion());
            now.close();
        }
    }

    /** PoemDatabase keeps one instance per process: a new start of the app begins without it. */
    private static void newProcess() throws Exception {
        Field instance = PoemDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((PoemDatabase) instance.get(null)).close();
        }
        instance.set(null, null);
    }

    private int assetVersion() throws Exception {
        InputStream in = app.getAssets().open("poem_cut.info");
        byte[] buf = new byte[64];
        int n = in.read(buf);
        in.close();
        return Integer.parseInt(new String(buf, 0, n));
    }

    private static int version(File db) {
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        int v = d.getVersion();
        d.close();
        return v;
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private String string(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    private View content(Activity splash) {
        return ((ViewGroup) splash.findViewById(id("content_view"))).getChildAt(0);
    }

    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no guide page on screen");
    }

    /** A finger down at the middle of the view and up dx px further left, then the frames a device draws. */
    private static void tap(Activity activity, View view, int dx) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, x - dx, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x - dx, y, 0));
        Host.run(600);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        activity.getWindow().getDecorView().draw(canvas);
        activity.getWindow().getDecorView().draw(canvas);
    }
}
