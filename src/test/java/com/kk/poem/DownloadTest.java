/*
 * Tests data-package downloads through a local HttpServer gate that sits between the app and the
 * StubServer. The app's proxy points at the gate, which forwards each request through the
 * StubServer acting as an HTTP proxy and copies any Range header. For every .zip request the gate
 * records that header in ranges, and it can flip a byte while corrupt is set or send half the body
 * and then wait while hold is set. Tests set these fields, drive DownloadActivity or
 * SettingActivity by view name, and wait on status texts, files and toasts. tearDown resets the
 * root directory, destroys any built WorkService, releases hold and stops both servers.
 */
package com.kk.poem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.poem.activity.DownloadActivity;
import com.kk.poem.activity.SettingActivity;
import com.kk.poem.annotation.ZhujieDatabase;
import com.kk.poem.data.yiwen.TranslationDataCache;
import com.kk.poem.download.DownloadController;
import com.kk.poem.provider.PreferenceHelper;
import com.kk.poem.service.WorkService;
import com.kk.poem.util.AppConstants;
import com.kk.poem.util.AppGlobals;
import com.kk.poem.util.StorageUtils.StorageVolume;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;

/** Data packages: download, pause/continue, md5 failure, upgrade/delete and moving the folder. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private StubServer server;
    private HttpServer gate;
    /**
     * This is set only by startWorkService, so tearDown destroys it only in tests that built it.
     */
    private ServiceController<WorkService> service;
    /** Range headers the zip requests carried ("" for none). */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /** While set, the gate sends the first half of a whole zip and waits before the rest. */
    private volatile CountDownLatch hold;
    /**
     * While true, the gate XORs the middle byte of each zip body with 0x55. For a 10-byte body
     * that is body[5], which is enough to fail the md5 check.
     */
    private volatile boolean corrupt;

    @Before
    public void setUp() throws Exception {
        Host.freshInstall();
        server = StubServer.start();
        // A pass-through in front of the stand-in, so a test can slow a zip down or spoil it.
        gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        gate.createContext("/", ex -> {
            // The app reaches the gate as a proxy, so the request URI is absolute and toURL()
            // yields the full address to forward.
            HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port())));
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null) {
                c.setRequestProperty("Range", range);
            }
            int code = c.getResponseCode();
            // A body is read only for codes below 400. An error is passed on with an empty body.
            byte[] body = code < 400 ? c.getInputStream().readAllBytes() : new byte[0];
            boolean zip = ex.getRequestURI().getPath().endsWith(".zip");
            if (zip) {
                // The Range header is recorded before any corruption, and only for .zip paths.
                ranges.add(range == null ? "" : range);
                if (corrupt) {
                    body[body.length / 2] ^= 0x55;
                }
            }
            // With HttpExchange a length of -1 means no body. Otherwise the full length is
            // declared even when the body is held, so a paused client has seen the whole size.
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                // hold is read once into a local, so a change from the test thread cannot split
                // one response between two latches.
                CountDownLatch latch = hold;
                // Only whole-file requests are held, and a continuation with a Range header is
                // sent at once. A 1000-byte zip goes out as 500 bytes, a wait, then the other 500.
                if (zip && range == null && latch != null) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    latch.await();
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException | java.io.IOException e) {
                // the app stopped reading (paused)
            }
            ex.close();
        });
        gate.start();
        Host.useProxy(gate.getAddress().getPort());
        Host.network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        // PoemProvider's database outlives the test: back to the default root.
        PreferenceHelper.setRootDir(RuntimeEnvironment.getApplication(), "");
        if (service != null) {
            service.destroy();
        }
        // Counting down frees a handler thread still waiting on the latch when a test ends early.
        if (hold != null) {
            hold.countDown();
        }
        gate.stop(0);
        server.stop();
        Host.clearProxy();
    }

    /** The host's part: the WorkService the Application started (its receivers toast the results). */
    private void startWorkService() {
        Application app = RuntimeEnvironment.getApplication();
        // The Application has already asked for WorkService. The test checks that and builds the
        // service from that same intent, so its receivers can toast results.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WorkService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(WorkService.class, started).create();
    }

    private static View view(Activity a, String name) {
        return a.findViewById(Host.id(a, name));
    }

    private static String status(Activity a, String type) {
        // Status views are named "text_download_status_" plus the package name: yiwen, zhujie or
        // shangxi.
        return ((TextView) view(a, "text_download_status_" + type)).getText().toString();
    }

    private static View dialogView(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Ids are resolved against the dialog's context, since the dialog is looked up on its own.
        return dialog.findViewById(Host.id(dialog.getContext(), name));
    }

    private static String dialogText() {
        return ((TextView) dialogView("text_content")).getText().toString();
    }

    private static DownloadActivity open() {
        return Host.launch(DownloadActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class));
    }

    @Test
    public void downloadsPackageFromSettings() throws Exception {
        // The service starts first, because the completion toast checked below comes from its
        // receivers.
        startWorkService();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        view(setting, "setting_functionpackagedownload_button_id").performClick();
        DownloadActivity page = Host.follow(setting, DownloadActivity.class, 2000);
        assertEquals("未下载", status(page, "yiwen"));

        view(page, "image_download_yiwen").performClick();
        Host.waitFor(() -> status(page, "yiwen").equals("已下载"));
        assertTrue(new File(AppGlobals.rootDir + "dict/poem_yiwen.db").exists());
        // After success the database is in place and the zip it was unpacked from is gone.
        assertFalse(new File(AppGlobals.rootDir + "dict/poem_yiwen.zip").exists());
        Host.waitFor(() -> ShadowToast.showedToast("译文辅助包下载完成"));
        assertEquals(1, TranslationDataCache.getInstance().getVersion());
    }

    @Test
    public void pausedDownloadContinuesWithRange() throws Exception {
        DownloadActivity page = open();
        // hold is set before the click, so the first zip request stops halfway.
        hold = new CountDownLatch(1);
        view(page, "image_download_zhujie").performClick();
        TextView step = (TextView) view(page, "text_download_step_zhujie");
        // Progress past "0%" shows the first half has arrived while the gate is still waiting.
        Host.waitFor(() -> step.getText().length() > 0 && !step.getText().toString().equals("0%"));

        // Moving the folder is refused while a package downloads.
        page.onPathSelected("/a", "/b");
        assertEquals("辅助包正在下载或删除，请完成后再更改存储位置", ShadowToast.getTextOfLatestToast());

        // A click on the step text pauses the download.
        step.performClick();
        Host.run(100);
        assertEquals("已暂停", status(page, "zhujie"));
        // Releasing the latch lets the gate handler finish against the closed connection, and the
        // test then waits for type 1 to stop. kept is the size of the partial zip left behind.
        hold.countDown();
        Host.waitFor(() -> !DownloadController.isDownloading(1));
        File part = new File(AppGlobals.rootDir + "dict/poem_zhujie.zip");
        long kept = part.length();
        assertTrue(kept > 0);

        // Reopened, the page still offers to continue; continue asks only for the rest.
        page.finish();
        DownloadActivity again = open();
        assertEquals("已暂停", status(again, "zhujie"));
        assertEquals(View.VISIBLE, view(again, "image_continue_zhujie").getVisibility());
        view(again, "image_continue_zhujie").performClick();
        Host.waitFor(() -> status(again, "zhujie").equals("已下载"));
        // The last zip request asks only for the rest. With kept = 12345 the header is
        // "bytes=12345-".
        assertEquals("bytes=" + kept + "-", ranges.get(ranges.size() - 1));
        // Version 4 is the user_version in the notes package the server sends.
        assertEquals(4, ZhujieDatabase.getInstance().getVersion());
    }

    @Test
    public void md5MismatchFailsTheDownload() throws Exception {
        DownloadActivity page = failedDownload("shangxi", 4);
        assertEquals("已暂停", status(page, "shangxi"));
        // After the md5 failure the status reads paused, type 4 is not downloaded and the spoiled
        // zip has been removed.
        assertFalse(DownloadController.isDownloaded(4));
        assertFalse(new File(AppGlobals.rootDir + "dict/poem_shangxi.zip").exists());
    }

    @Test
    public void onMobileDataContinueAsksWithThePackagesOwnPrompt() throws Exception {
        DownloadActivity page = failedDownload("yiwen", 3);
        Host.network(ConnectivityManager.TYPE_MOBILE);
        // Continuing on mobile data shows this package's own continue prompt, not a generic one.
        view(page, "image_continue_yiwen").performClick();
        String prompt = Host.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(prompt, prompt.contains(Host.string(page, "mobiledata_download_yiwen_package_continue")));
    }

    /** The page, after a download of this package spoiled on the way has failed its md5 check. */
    private DownloadActivity failedDownload(String name, int type) {
        DownloadActivity page = open();
        corrupt = true;
        view(page, "image_download_" + name).performClick();
        // ranges.size() == 1 shows the single zip request reached the gate, and the download must
        // also have stopped. The following run lets the page update.
        Host.waitFor(() -> ranges.size() == 1 && !DownloadController.isDownloading(type));
        Host.run(100);
        return page;
    }

    @Test
    public void oldNotesUpgradeThenDelete() throws Exception {
        startWorkService();
        new File(AppGlobals.rootDir + "dict/").mkdirs();
        // An empty database with user_version 3 is older than the version-4 notes package, so the
        // page shows the upgrade state.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                AppGlobals.rootDir + "dict/poem_zhujie.db", null);
        old.setVersion(3);
        old.close();
        DownloadActivity page = open();
        assertEquals("有新版本", status(page, "zhujie"));

        view(page, "image_upgrade_zhujie").performClick();
        Host.waitFor(() -> status(page, "zhujie").equals("已下载"));
        assertEquals(4, ZhujieDatabase.getInstance().getVersion());
        assertTrue(ShadowToast.showedToast("注释辅助包升级完成"));

        // A long click on the package row opens the delete confirmation.
        view(page, "package_zhujie").performLongClick();
        assertEquals("确定删除注释辅助包吗？", dialogText());
        dialogView("button_ok").performClick();
        Host.waitFor(() -> status(page, "zhujie").equals("未下载"));
        assertFalse(new File(AppGlobals.rootDir + "dict/poem_zhujie.db").exists());
        assertTrue(ShadowToast.showedToast("辅助包已删除"));
    }

    /** A device with a second storage volume (Robolectric lists only the primary one). */
    @Implements(className = "android.app.ContextImpl")
    public static class SecondVolume extends ShadowContextImpl {
        /**
         * card is static because Robolectric creates the shadow instances. The test sets it before
         * the page lists the volumes.
         */
        static File card;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // The primary directory comes first and the card second, so position 1 in the path
            // list is the card.
            return new File[] {super.getExternalFilesDir(type),
                    new File(card, "Android/data/com.kk.poem.sc300/files")};
        }
    }

    @Test
    @Config(shadows = SecondVolume.class)
    public void movesFolderOnlyToWritableVolumeWithRoom() throws Exception {
        File card = ShadowEnvironment.addExternalDir("sd1");
        SecondVolume.card = card;
        Context app = RuntimeEnvironment.getApplication();
        List<String> restarts = new CopyOnWriteArrayList<>();
        // A successful move is counted by one self-restart broadcast on the local broadcast
        // manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                restarts.add(intent.getAction());
            }
        }, new IntentFilter("com.kk.poem.ts300.action.broadcast_self_restart"));
        String oldRoot = AppGlobals.rootDir;
        new File(oldRoot + "dict/").mkdirs();
        // A translation package with version 1 is seeded at the old root, so there is a file to
        // move and type 3 counts as downloaded.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(oldRoot + "dict/poem_yiwen.db", null);
        db.setVersion(1);
        db.close();
        DownloadActivity page = open();

        // a card the system reports read-only, then one without room, then one with room
        choose(page, 1, false);
        assertEquals("该存储位置不可写入，请选择其他位置", dialogText());
        choose(page, 1, true);
        dialogView("button_ok").performClick();
        Host.waitFor(() -> "目标位置空间不足，无法移动".equals(ShadowToast.getTextOfLatestToast()));
        // With no stats registered for the card, the move is refused for lack of room and the old
        // file stays.
        assertTrue(new File(oldRoot + "dict/poem_yiwen.db").exists());

        // The arguments are total, free and available blocks for the card path: 200000, 100000 and
        // 100000.
        ShadowStatFs.registerStats(card, 200000, 100000, 100000);
        choose(page, 1, true);
        dialogView("button_ok").performClick();
        Host.waitFor(() -> restarts.size() == 1);
        // The new root is the card path plus AppConstants.tsDirPath. The whole old root is removed
        // after the move.
        String newRoot = card.getPath() + AppConstants.tsDirPath;
        assertTrue(new File(newRoot + "dict/poem_yiwen.db").exists());
        assertFalse(new File(oldRoot).exists());
        assertEquals(newRoot, AppGlobals.rootDir);
        assertTrue(Host.screenText(page).contains(newRoot));
        assertTrue(DownloadController.isDownloaded(3));
    }

    /** Opens the path dialog from the page and picks the volume at the position. */
    private static void choose(DownloadActivity page, int position, boolean writable) {
        view(page, "relative_download_path").performClick();
        Host.run(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(Host.id(page, "list_container"));
        // Exactly two volumes must be listed: the primary one and the card from SecondVolume.
        assertEquals(2, list.getChildCount());
        ((StorageVolume) list.getAdapter().getItem(position)).writable = writable;
        // The position is also passed as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
        Host.run(100);
    }
}
