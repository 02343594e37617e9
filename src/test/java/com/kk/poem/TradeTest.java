/*
 * Runs TradeActivity against HTTP servers reached through Host.useProxy. StubServer serves the
 * normal list pages and icons. answer builds a JDK HttpServer that returns one fixed status and
 * body for every request and a 404 for any icon path. Rows are counted as the adapter count minus
 * 2, the list is pulled with synthetic touch drags, and TradeActivity's log lines, read through
 * ShadowLog, count list requests and failures. Tests also check which of the waiting, error and
 * container layouts is visible. tearDown stops whichever servers are still set and clears the
 * proxy; a test that stops a server itself nulls its field.
 */
package com.kk.poem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.kk.poem.activity.MainActivity;
import com.kk.poem.activity.TradeActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

/** App recommendations: TradeActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradeTest {

    /**
     * Started fresh for each test. It is set to null when a test stops it, so tearDown does not
     * stop it twice.
     */
    private StubServer server;
    /**
     * The server built by answer: null until first use, and replaced on each call.
     */
    private HttpServer fake;
    /**
     * Icon requests seen by the answer server. Its handler runs on the server's threads, hence the
     * atomic counter.
     */
    private final AtomicInteger iconRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        Host.freshInstall();
        server = StubServer.start();
        // The app's requests go through this proxy port to StubServer.
        Host.useProxy(server.port());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        if (fake != null) {
            fake.stop(0);
        }
        Host.clearProxy();
    }

    @Test
    public void listShowsWithIconsLoadsMoreRefreshesAndOpensAnApp() throws Exception {
        TradeActivity trade = Host.launch(TradeActivity.class, new Intent());
        // The first page holds 10 apps.
        ListView list = waitForRows(trade, 10);
        String screen = Host.screenText(trade);
        assertTrue(screen, screen.contains("示例应用1号") && screen.contains("第1个虚构的推荐应用"));
        assertTrue(screen, !screen.contains("加载失败"));
        // the icon of the first row arrives from the server in place of app_default (96x96)
        Bitmap icon = waitForIcon(list);
        // A width of 72 rather than app_default's 96 shows the downloaded icon replaced the
        // placeholder.
        assertEquals(72, icon.getWidth());

        // pull up at the end: the last 4 apps, then the footer is off
        pullUp(list);
        // Pulling up at the end loads the remaining 4 apps, for 14 in all.
        waitForRows(trade, 14);
        // Scrolling to the last row makes row 14 be laid out so its text can be read.
        list.setSelection(list.getCount() - 1);
        Host.run(100);
        assertTrue(Host.screenText(trade).contains("示例应用14号"));
        int requests = requests();
        pullUp(list);
        Host.run(500);
        // A second pull up at the end sends no new list request, counted by the "GET Url" log
        // lines, and the list stays at 14.
        assertEquals(requests, requests());
        assertEquals(14, list.getAdapter().getCount() - 2);

        // pull down at the top: reloaded from 0
        list.setSelection(0);
        Host.run(100);
        pullDown(list);
        Host.run(100);
        waitForRows(trade, 10);
        assertEquals(Host.string(trade, "refresh_succ"), ShadowToast.getTextOfLatestToast());

        // a tap opens the app's url
        list.performItemClick(list.getChildAt(1), 2, 2);
        Intent view = shadowOf(trade).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://apps.example/app/2", view.getDataString());

        // without a network the tap only says so
        Host.network(-1);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertNull(shadowOf(trade).getNextStartedActivity());
        assertEquals(Host.string(trade, "trade_download_without_network"), ShadowToast.getTextOfLatestToast());

        // close and back open MainActivity
        trade.findViewById(Host.id(trade, "setting_close_button_id")).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(trade).getNextStartedActivity().getComponent().getClassName());
        trade.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(trade).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedFirstLoadShowsErrorLayoutAndRetryRecovers() throws Exception {
        // HTTP status not 200
        answer(500, "{\"status\":200,\"data\":[]}");
        TradeActivity trade = Host.launch(TradeActivity.class, new Intent());
        waitForError(trade);
        // status in the body not 200, then an empty list: still the error layout
        answer(200, "{\"status\":404}");
        retry(trade);
        waitForError(trade);
        answer(200, "{\"status\":200,\"data\":[]}");
        retry(trade);
        waitForError(trade);
        // no server at all
        fake.stop(0);
        fake = null;
        retry(trade);
        waitForError(trade);
        // the server back: retry shows the list
        Host.useProxy(server.port());
        retry(trade);
        waitForRows(trade, 10);
        // After a good retry the container shows and the error layout is gone.
        assertEquals(View.VISIBLE, trade.findViewById(Host.id(trade, "linear_container")).getVisibility());
        assertEquals(View.GONE, trade.findViewById(Host.id(trade, "linear_error")).getVisibility());
    }

    @Test
    public void failedLoadMoreKeepsTheList() throws Exception {
        TradeActivity trade = Host.launch(TradeActivity.class, new Intent());
        ListView list = waitForRows(trade, 10);
        // StubServer is stopped before the pull, so the next-page request cannot be answered.
        server.stop();
        server = null;
        pullUp(list);
        // Polls in 50 ms steps, up to 10000 ms, for the logged failure return code.
        for (int t = 0; t < 10000 && logged("kkdict_trade", "RetCode: -1") == 0; t += 50) {
            Host.run(50);
        }
        Host.run(100);
        // Exactly one failure is logged, and the 10 rows already shown stay, with the container
        // still visible.
        assertEquals(1, logged("kkdict_trade", "RetCode: -1"));
        assertEquals(10, list.getAdapter().getCount() - 2);
        assertEquals(View.VISIBLE, trade.findViewById(Host.id(trade, "linear_container")).getVisibility());
        assertEquals(View.GONE, trade.findViewById(Host.id(trade, "linear_error")).getVisibility());
        assertTrue(Host.screenText(trade).contains("示例应用10号"));
    }

    @Test
    public void aNextPageWithABrokenAppShowsTheAppsBeforeIt() throws Exception {
        TradeActivity trade = Host.launch(TradeActivity.class, new Intent());
        ListView list = waitForRows(trade, 10);
        // the second app of the next page has no url
        String app = "{\"appName\":\"示例应用11号\",\"iconUrl\":\"http://apps.example/icons/11.png\","
                + "\"slogan\":\"第11个\",\"url\":\"http://apps.example/app/11\"}";
        // The second app is the same JSON with its url field removed.
        answer(200, "{\"status\":200,\"data\":[" + app + "," + app.replace(",\"url\":\"http://apps.example/app/11\"", "") + "]}");
        pullUp(list);
        // Only the first of the two new apps is added, so the list grows from 10 to 11.
        Host.waitFor(() -> list.getCount() - 2 == 11);
        list.setSelection(list.getCount() - 1);
        Host.run(100);
        assertTrue(Host.screenText(trade).contains("示例应用11号"));
    }

    @Test
    public void iconsThatFailedToLoadArriveOnTheNextRefresh() throws Exception {
        // the stand-in's first page, from a server that has no icons
        answer(200, firstPage());
        TradeActivity trade = Host.launch(TradeActivity.class, new Intent());
        ListView list = waitForRows(trade, 10);
        // Waits until icons have been requested and each failed request has its error_report3 log
        // line.
        Host.waitFor(() -> iconRequests.get() > 0 && logged("MobclickAgent", "error_report3") >= iconRequests.get());
        Host.run(100);
        // Back on StubServer, a pull-down refresh must fetch the icons that failed before.
        Host.useProxy(server.port());
        pullDown(list);
        Host.run(100);
        waitForRows(trade, 10);
        assertEquals(72, waitForIcon(list).getWidth());
    }

    private static String firstPage() throws Exception {
        // Reads the whole first-page response as UTF-8 text.
        InputStream in = new URL("http://apps.example/appRecommend/listkk.do?startIndex=0&limit=10").openStream();
        String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        return page;
    }

    /** Points the proxy at a server that gives every request this status and body, and no icon. */
    private void answer(final int status, String body) throws Exception {
        // Stops the previous server so only one answers at a time.
        if (fake != null) {
            fake.stop(0);
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back for the proxy.
        fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().startsWith("/icons/")) {
                iconRequests.incrementAndGet();
                // Icon paths are counted and get a 404 with no body, since a length of -1 sends
                // none.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            // Every other path gets the fixed status and body, sent with its exact byte length.
            ex.sendResponseHeaders(status, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        });
        fake.start();
        Host.useProxy(fake.getAddress().getPort());
    }

    private static void retry(TradeActivity trade) {
        trade.findViewById(Host.id(trade, "button_retry")).performClick();
        // The waiting layout must show at once on the retry click.
        assertEquals(View.VISIBLE, trade.findViewById(Host.id(trade, "linear_waiting")).getVisibility());
    }

    private static void waitForError(TradeActivity trade) {
        View error = trade.findViewById(Host.id(trade, "linear_error"));
        // Waits for the error layout, then requires the waiting and container layouts to be gone
        // and the failure text shown.
        Host.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, trade.findViewById(Host.id(trade, "linear_waiting")).getVisibility());
        assertEquals(View.GONE, trade.findViewById(Host.id(trade, "linear_container")).getVisibility());
        assertTrue(Host.screenText(trade).contains(Host.string(trade, "trade_load_failed")));
    }

    /** The list requests sent so far (TradeActivity logs each one). */
    private static int requests() {
        return logged("kkdict_trade", "GET Url");
    }

    /**
     * Counts the log messages under this tag that contain the text.
     */
    private static int logged(String tag, String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                n++;
            }
        }
        return n;
    }

    private static ListView waitForRows(TradeActivity trade, int rows) {
        ListView list = trade.findViewById(Host.id(trade, "list_app"));
        // The adapter holds two rows besides the apps, hence the minus 2. The count is checked
        // again after a short run so a late change would show.
        Host.waitFor(() -> list.getAdapter().getCount() - 2 == rows);
        Host.run(100);
        assertEquals(rows, list.getAdapter().getCount() - 2);
        return list;
    }

    private static Bitmap waitForIcon(ListView list) {
        for (int t = 0; t < 10000; t += 50) {
            // Child 1 is the first app row. Its drawable is polled in 50 ms steps, up to 10000 ms,
            // until its width is no longer the placeholder's 96.
            ImageView icon = list.getChildAt(1).findViewById(Host.id(list.getContext(), "image_app_icon"));
            Bitmap b = ((BitmapDrawable) icon.getDrawable()).getBitmap();
            if (b.getWidth() != 96) {
                return b;
            }
            Host.run(50);
        }
        throw new AssertionError("no icon");
    }

    private static void drag(ListView list, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // Down, two moves and up at x 100 over 150 ms. A drag from 50 to 350 moves the finger 300
        // px down the list.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (from + to) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, to, 0));
    }

    private static void pullDown(ListView list) {
        drag(list, 50, 350);
    }

    private static void pullUp(ListView list) {
        // Scrolls to the last row first, so the upward drag happens at the end of the list.
        list.setSelection(list.getCount() - 1);
        Host.run(100);
        drag(list, 350, 50);
    }
}
