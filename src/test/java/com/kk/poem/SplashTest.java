/*
 * Runs SplashActivity from fresh app data. On first launch SplashGuildView shows, poem_cut.db is
 * copied into rootDir's dict folder with the asset's version, and the guide is tapped through to
 * MainActivity; on later launches SplashView shows. Other tests hold the AssetManager's lock to
 * keep the copy running while the guide is left, remove external storage to reach the failure
 * prompt, or seed an older or equal database version to check that only an older one is replaced.
 * assetVersion supplies the expected version and version reads the copied file's.
 */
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
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.kk.poem.activity.MainActivity;
import com.kk.poem.activity.SplashActivity;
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

/** The start: the first-launch guide, the database copy into <rootDir>dict/, MainActivity, and the failures. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * The application context. The second test checks that its AssetManager is the very object the
     * activity uses, and the lock there depends on that.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.freshInstall();
    }

    @Test
    public void firstLaunchShowsGuideThenLaterLaunchShowsSplash() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(content(splash) instanceof SplashGuildView);
        // Time is advanced so the guide's text and the database copy have run before they are
        // checked.
        Host.run(2000);
        assertTrue(Host.screenText(splash).contains(Host.string(app, "splash_11")));
        File db = new File(AppGlobals.rootDir + "dict/poem_cut.db");
        // The copied file's SQLite version must equal the number read from poem_cut.info.
        assertEquals(assetVersion(), version(db));

        ViewPager pager = (ViewPager) splash.findViewById(Host.id(app, "splash_viewpager_id"));
        // Each tap at x 0 moves the guide one page on: 0 to 1, 2, then 3, the last page.
        for (int page = 1; page <= 3; page++) {
            Host.tap(splash, pager, 0);
            assertEquals(page, pager.getCurrentItem());
        }
        Host.tap(splash, Host.currentPage(pager).findViewById(Host.id(app, "enter_btn")), 0);
        // The enter button on the last page leads to MainActivity.
        Host.follow(splash, MainActivity.class, 1000);

        Activity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // isFirst was stored on the first launch, so this launch shows SplashView and not the
        // guide.
        assertTrue(content(later) instanceof SplashView);
        later.onBackPressed();
        // Back during the splash does not finish it, and MainActivity still follows.
        assertFalse(later.isFinishing());
        Host.follow(later, MainActivity.class, 5000);
    }

    @Test
    public void leavingGuideWhileUpdatingShowsUpdatePanelThenMain() throws Exception {
        Activity splash;
        // The copy opens the asset under the AssetManager's lock: held here, the update keeps running.
        synchronized (app.getAssets()) {
            splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // The activity's AssetManager must be the one whose lock is held, or the copy would
            // not be kept waiting.
            assertSame(app.getAssets(), splash.getAssets());
            Host.run(2000);
            ViewPager pager = (ViewPager) splash.findViewById(Host.id(app, "splash_viewpager_id"));
            for (int page = 1; page <= 3; page++) {
                Host.tap(splash, pager, 0);
            }
            Host.tap(splash, pager, pager.getWidth() / 2);           // a left swipe on the last page
            // While the copy is blocked, leaving the guide shows the updating panel and starts no
            // activity.
            assertTrue(Host.screenText(splash).contains(Host.string(app, "splash_updating")));
            assertNull(shadowOf(splash).peekNextStartedActivity());
        }
        // Once the lock is released the copy completes and MainActivity follows, with the file at
        // the asset's version.
        Host.follow(splash, MainActivity.class, 5000);
        assertEquals(assetVersion(), version(new File(AppGlobals.rootDir + "dict/poem_cut.db")));
    }

    @Test
    public void withoutSdCardPromptShowsAndBackIsAllowed() throws Exception {
        // With external storage removed, both launches reach the failure prompt with the
        // missing-storage reason.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        String prompt = Host.string(app, "splash_open_failed_sc300");
        String reason = Host.string(app, "splash_sdcard_notfound");

        // First launch: leaving the guide shows the failed panel.
        Activity guide = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.run(2000);
        ViewPager pager = (ViewPager) guide.findViewById(Host.id(app, "splash_viewpager_id"));
        for (int page = 1; page <= 3; page++) {
            Host.tap(guide, pager, 0);
        }
        Host.tap(guide, Host.currentPage(pager).findViewById(Host.id(app, "enter_btn")), 0);
        String text = Host.screenText(guide);
        assertTrue(text, text.contains(prompt) && text.contains(reason));
        // The failed panel starts no activity.
        assertNull(shadowOf(guide).peekNextStartedActivity());

        // Later launch: the prompt on the splash, and back leaves.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.run(3000);
        text = Host.screenText(splash);
        assertTrue(text, text.contains(prompt) && text.contains(reason));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // A full back key press, down then up, finishes the splash in this failure state, unlike
        // the normal splash where back is ignored.
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(splash.isFinishing());
        // Without storage no database file is written.
        assertFalse(new File(AppGlobals.rootDir + "dict/poem_cut.db").exists());
    }

    @Test
    public void databaseIsCopiedOnlyWhenAssetVersionIsNewer() throws Exception {
        // isFirst false in the "share" preferences skips the guide, so each round goes straight
        // from the splash to MainActivity.
        app.getSharedPreferences("share", Context.MODE_PRIVATE).edit().putBoolean("isFirst", false).commit();
        File db = new File(AppGlobals.rootDir + "dict/poem_cut.db");
        int asset = assetVersion();
        // Two rounds: the seeded database is one version older than the asset, then equal to it.
        // With an asset version of N, round one writes N-1 and round two writes N.
        for (int stored : new int[] {asset - 1, asset}) {
            db.getParentFile().mkdirs();
            db.delete();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(db, null);
            // The marker table tells whether the seeded file survived the launch or was replaced
            // by the asset copy.
            old.execSQL("CREATE TABLE marker (x)");
            old.setVersion(stored);
            old.close();
            // A fresh process each round, so the launch decides about the copy again.
            Host.freshProcess();
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Host.follow(splash, MainActivity.class, 5000);
            SQLiteDatabase now = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor marker = now.rawQuery("SELECT 1 FROM sqlite_master WHERE name = ?", new String[] {"marker"});
            boolean kept = marker.moveToFirst();
            marker.close();
            // The marker survives only when the seeded version equals the asset's. An older file
            // is overwritten, which drops the table.
            assertEquals("stored version " + stored, stored == asset, kept);
            // Either way the file ends at the asset's version.
            assertEquals(asset, now.getVersion());
            now.close();
        }
    }

    /**
     * A single read of up to 64 bytes is parsed as a decimal int, so the file must hold only the
     * digits.
     */
    private int assetVersion() throws Exception {
        InputStream in = app.getAssets().open("poem_cut.info");
        byte[] buf = new byte[64];
        int n = in.read(buf);
        in.close();
        return Integer.parseInt(new String(buf, 0, n));
    }

    /**
     * getVersion returns the SQLite user_version the copy was checked against.
     */
    private static int version(File db) {
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        int v = d.getVersion();
        d.close();
        return v;
    }

    private View content(Activity splash) {
        // The first child of content_view is whichever splash view is currently shown.
        return ((ViewGroup) splash.findViewById(Host.id(app, "content_view"))).getChildAt(0);
    }
}
