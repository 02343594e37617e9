/*
 * Tests the poem detail screen under Robolectric. Every test starts from a fresh install, with a
 * StubServer behind the proxy that Host sets, Wi-Fi reported and the main activity open. Views are
 * found by resource name through view(), and dialog and popup text is read through texts(), a
 * depth-first walk of the view tree. Package states come either from a real download from the
 * server or from writePackage, which writes a SQLite file with a chosen user_version.
 * closePackages closes the three package singletons before a package file is rewritten, and
 * tearDown waits for downloads of types 1 and 3 before stopping the server.
 */
package com.kk.poem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.kk.poem.activity.DetailActivity;
import com.kk.poem.activity.MainActivity;
import com.kk.poem.annotation.ZhujieDatabase;
import com.kk.poem.data.shangxi.AppreciationDataCache;
import com.kk.poem.data.yiwen.TranslationDataCache;
import com.kk.poem.download.DownloadController;
import com.kk.poem.provider.PreferenceHelper;
import com.kk.poem.util.AppGlobals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.LinkedHashSet;

import stubserver.StubServer;

/** Poem detail: opened from the list, its tabs, font size, flings, guide layer. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    private StubServer server;
    private Context app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Install, proxy and network state are all set before openMain, so the main activity is
        // created with them already in place.
        Host.freshInstall();
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start();
        Host.useProxy(server.port());
        Host.network(ConnectivityManager.TYPE_WIFI);
        main = Host.openMain();
    }

    @After
    public void tearDown() {
        // The wait is capped at 100 rounds so a stuck download cannot hang teardown. Types 1 and 3
        // are the ones these tests start: 1 from zhu_btn and 3 from yi_btn.
        for (int i = 0; i < 100 && (DownloadController.isDownloading(1) || DownloadController.isDownloading(3)); i++) {
            Host.run(100);
        }
        server.stop();
        Host.clearProxy();
    }

    @Test
    public void readPoemFromListWithNotesFontAndFling() throws Exception {
        MainActivity list = openList(main);
        ListView poems = (ListView) view(list, "poems_lsw");
        // The child index and the position must name the same row. The screen assertion below pins
        // which poem that row holds.
        poems.performItemClick(poems.getChildAt(2), 2, 0); // the second poem
        // Host.follow takes the DetailActivity that the list started, allowing up to 2000 for it
        // to appear.
        DetailActivity detail = Host.follow(list, DetailActivity.class, 2000);
        Host.run(600);
        String screen = Host.screenText(detail);
        assertTrue(screen, screen.contains("念奴娇·赤壁怀古\n朝代：宋\n作者：苏轼\n大江东去"));
        // Clicking the guide layer makes it GONE, as guideLayerOnlyTheFirstTime shows. It is
        // dismissed here before the tab buttons are used.
        view(detail, "oneView").performClick();

        // notes: no package yet, so the download is offered; it comes from the stand-in server
        view(detail, "zhu_btn").performClick();
        // This is the offer dialog raised by the notes tab when no notes package exists. Its ok
        // button starts download type 1.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(texts(offer.getWindow().getDecorView()).contains("查看注释需要先下载注释辅助包"));
        offer.findViewById(Host.id(app, "button_ok")).performClick();
        assertEquals("正在下载…", ShadowToast.getTextOfLatestToast());
        File notes = new File(AppGlobals.rootDir + "dict/poem_zhujie.db");
        // Both conditions are checked because the file existing does not by itself show that the
        // controller has finished with type 1.
        Host.waitFor(() -> notes.exists() && !DownloadController.isDownloading(1));
        view(detail, "zhu_btn").performClick();
        // Once the package is present, the notes tab shows the empty message for this poem.
        // wen_btn then switches back before the font check.
        assertEquals("本词暂无注释", content(detail).getText().toString());
        view(detail, "wen_btn").performClick();

        // font size: big is saved and applied at once
        view(detail, "uselessid_font_reset").performClick();
        // The font choice is a popup window, not a dialog, so it is taken from the application
        // shadow's latest popup.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((RadioGroup) popup.findViewById(Host.id(app, "fontsize_radiogroup_id")))
                .check(Host.id(app, "fontsize_radiobutton_big_id"));
        // The expected size is resolved by name from the "text_size_big" dimen. The saved
        // preference value 3 is what this choice stores.
        float big = app.getResources().getDimension(app.getResources().getIdentifier("text_size_big", "dimen",
                app.getPackageName()));
        assertEquals(big, content(detail).getTextSize(), 0.1f);
        assertEquals(3, PreferenceHelper.getFontSize(app));

        // a left fling opens the next poem of the list, in the saved size
        fling(detail, 400, 50);
        DetailActivity next = Host.follow(detail, DetailActivity.class, 2000);
        // The old detail finishes when the next one opens, so only one detail screen stays on the
        // stack.
        assertTrue(detail.isFinishing());
        Host.run(300);
        assertTrue(Host.screenText(next).contains("鹊桥仙·纤云弄巧\n朝代：宋\n作者：秦观"));
        assertEquals(big, content(next).getTextSize(), 0.1f);
        view(next, "image_back").performClick();
        assertTrue(next.isFinishing());

        // the next start of the app shows it in the list's last-read header
        Host.freshProcess();
        MainActivity again = openList(Host.openMain());
        assertEquals(View.VISIBLE, view(again, "read_layout").getVisibility());
        assertTrue(texts(view(again, "read_layout")).contains("鹊桥仙·纤云弄巧\n作者：秦观\n"));
    }

    @Test
    public void noPoemIdCloses() {
        // Without the "_id" extra the activity finishes at once, while a valid id keeps it open.
        assertTrue(Host.launch(DetailActivity.class, new Intent(app, DetailActivity.class)).isFinishing());
        assertFalse(open(1).isFinishing());
    }

    @Test
    public void flingAtTheEndsShowsToasts() {
        // poemIds is a static field, set here so that 2 is the first neighbour and 19 the last.
        DetailActivity.poemIds = new LinkedHashSet<Integer>(Arrays.asList(2, 19));
        DetailActivity first = open(2);
        fling(first, 50, 400);
        assertEquals("已经是第一首了", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(first).getNextStartedActivity());
        DetailActivity last = open(19);
        fling(last, 400, 50);
        assertEquals("已经是最后一首了", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(last).getNextStartedActivity());
        // a poem outside the list (e.g. opened from search) has no neighbours
        DetailActivity outside = open(1);
        fling(outside, 400, 50);
        assertEquals("已经是最后一首了", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(outside).getNextStartedActivity());
    }

    @Test
    public void tabStatesByPackageAndNetwork() throws Exception {
        // no package, no network: the offer's yes only says the network is missing
        Host.network(-1);
        DetailActivity detail = open(1);
        view(detail, "zhu_btn").performClick();
        ShadowDialog.getLatestDialog().findViewById(Host.id(app, "button_ok")).performClick();
        assertTrue(ShadowToast.showedToast("网络不可用，无法下载辅助包"));
        assertFalse(DownloadController.isDownloading(1));

        // mobile data asks again before downloading
        Host.network(ConnectivityManager.TYPE_MOBILE);
        // The first dialog is the translation offer. Confirming it on mobile data raises a second
        // dialog that warns about data use.
        view(detail, "yi_btn").performClick();
        ShadowDialog.getLatestDialog().findViewById(Host.id(app, "button_ok")).performClick();
        Dialog mobile = ShadowDialog.getLatestDialog();
        assertTrue(texts(mobile.getWindow().getDecorView()).contains("下载译文辅助包会消耗流量"));

        // while the download runs (the server holds its answer) the tab only says so
        ServerSocket silent = new ServerSocket(0);
        Host.useProxy(silent.getLocalPort());
        mobile.findViewById(Host.id(app, "button_ok")).performClick();
        assertTrue(DownloadController.isDownloading(3));
        // The toast count before and after the click shows exactly one new toast, and the check on
        // the latest dialog shows no new dialog opened.
        int toasts = ShadowToast.shownToastCount();
        view(detail, "yi_btn").performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("正在下载…", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == mobile);
        // Closing the socket ends the hung request, and tearDown's loop then waits for type 3 to
        // stop.
        silent.close();

        // an outdated package offers the upgrade; a current one shows the empty message
        Host.network(ConnectivityManager.TYPE_WIFI);
        // Version 3 is below what the notes tab accepts, so the tab offers the upgrade instead of
        // the content.
        writePackage("poem_zhujie.db", "zhujie", 3);
        view(detail, "zhu_btn").performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("注释辅助包有新版本"));
        closePackages();
        writePackage("poem_zhujie.db", "zhujie", ZhujieDatabase.VERSION_REQUIRED);
        // A new activity is opened so the notes tab reads the rewritten package file.
        DetailActivity withPackage = open(1);
        view(withPackage, "zhu_btn").performClick();
        assertEquals("本词暂无注释", content(withPackage).getText().toString());
    }

    @Test
    public void guideLayerOnlyTheFirstTime() {
        DetailActivity first = open(1);
        View guide = view(first, "oneView");
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());
        // Poem 2 opens with the guide GONE because the click on poem 1's guide was recorded.
        assertEquals(View.GONE, view(open(2), "oneView").getVisibility());
    }

    /** The list as the main screen's "random" opens it. */
    private MainActivity openList(MainActivity from) throws Exception {
        view(from, "random_text").performClick();
        // The random entry opens another MainActivity, which is followed and then given 500 to
        // load its list.
        MainActivity list = Host.follow(from, MainActivity.class, 2000);
        Host.run(500);
        return list;
    }

    private DetailActivity open(int poemId) {
        DetailActivity detail = Host.launch(DetailActivity.class, new Intent(app, DetailActivity.class).putExtra("_id", poemId));
        // 600 covers the poem load and the 500 delay before flings are accepted. A fling sent
        // sooner would be ignored.
        Host.run(600); // the poem arrives and flings are taken after 500 ms
        return detail;
    }

    private void fling(Activity activity, float fromX, float toX) {
        View content = view(activity, "content_layout");
        // The three events share one down time, 20 apart, at y=300 with the move at the midpoint.
        // For 400 to 50 the x values are 400, 225 and 50.
        long t = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    /**
     * Any existing file is deleted first. A table named after the package is then made with _id
     * and a BLOB column of the same name, one row (1, 32 zero bytes) is added, and the version is
     * set as user_version.
     */
    private void writePackage(String file, String table, int version) {
        File path = new File(AppGlobals.rootDir + "dict/" + file);
        path.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL("CREATE TABLE " + table + " (_id INTEGER, " + table + " BLOB)");
        db.execSQL("INSERT INTO " + table + " VALUES (1, zeroblob(32))");
        db.setVersion(version);
        db.close();
    }

    private static void closePackages() {
        ZhujieDatabase.getInstance().close();
        TranslationDataCache.getInstance().close();
        AppreciationDataCache.getInstance().close();
    }

    private View view(Activity activity, String name) {
        return activity.findViewById(Host.id(app, name));
    }

    private TextView content(Activity activity) {
        return (TextView) view(activity, "text_poem_content");
    }

    /**
     * Each TextView adds its text and a newline, then children are walked in order. A group
     * holding TextViews "x" and "y" gives "x\ny\n", so assertions can match several consecutive
     * lines.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
