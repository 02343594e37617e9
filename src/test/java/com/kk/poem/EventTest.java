/*
 * Drives EventActivity through its WebView under Robolectric: each test starts from a fresh
 * install and routes the app's HTTP through a local StubServer proxy, and tears both down
 * afterwards. open() launches the activity on a page URL, bridge() fetches the JavaScript
 * interface registered as "kkpoem", and call() invokes its methods reflectively as page script
 * would. Share requests are read back from the log lines under the "UMSocialService" tag.
 * Downloads are checked through DownloadController's static state. The WebViewClient's request
 * filter and the WebChromeClient's alert and confirm dialogs are called directly on the shadowed
 * WebView.
 */
package com.kk.poem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.kk.poem.activity.EventActivity;
import com.kk.poem.util.AppConstants;
import com.kk.poem.download.DownloadController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The event page: the "kkpoem" bridge, the resource filter and the JS dialogs of EventActivity. */
@RunWith(RobolectricTestRunner.class)
public class EventTest {

    /**
     * Page whose host is a subdomain of app.example, which the filter test shows is trusted, so
     * the bridge acts on its calls; the QZONE share expects it back as the shared url.
     */
    private static final String TRUSTED = "http://event.app.example/event.html";
    /**
     * Page on a host outside the trusted list; the bridge must ignore everything but close.
     */
    private static final String UNTRUSTED = "http://other.example/event.html";

    /**
     * Started anew in setUp and stopped in tearDown, so each test has its own server and port.
     */
    private StubServer server;

    /**
     * freshInstall runs first so no databases, rows or statics from an earlier test remain; the
     * proxy then sends the app's HTTP to this test's server port.
     */
    @Before
    public void setUp() throws Exception {
        Host.freshInstall();
        server = StubServer.start();
        Host.useProxy(server.port());
    }

    /**
     * Clearing the proxy properties matters because they are JVM-wide system properties that would
     * otherwise point later tests at a stopped port.
     */
    @After
    public void tearDown() {
        server.stop();
        Host.clearProxy();
    }

    @Test
    public void trustedPageSharesStartsADownloadAndCloses() throws Exception {
        EventActivity event = open(TRUSTED);
        Object bridge = bridge(event);
        // the page's buttons: the three canned shares, the custom share, the notes package
        call(bridge, "share", 0);
        call(bridge, "share", 1);
        call(bridge, "share", 2);
        call(bridge, "share", 3, "诗词活动", "一起来读宋词", "http://event.app.example/share.png", TRUSTED);
        Host.run(100);
        List<String> shares = shares();
        assertEquals(shares.toString(), 4, shares.size());
        assertTrue(shares.get(0), shares.get(0).startsWith("share to WEIXIN_CIRCLE: CircleShareContent{title="
                + Host.string(event, "share_weixin_circle_title") + ", text="
                + Host.string(event, "share_content_other") + ", url=http://app.example/client/autodownload, image=bitmap"));
        assertTrue(shares.get(1), shares.get(1).startsWith("share to WEIXIN: WeiXinShareContent{title="
                + Host.string(event, "app_name") + ", text=" + Host.string(event, "share_content_friends")));
        assertTrue(shares.get(2), shares.get(2).startsWith("share to QQ: QQShareContent{title="
                + Host.string(event, "app_name")));
        assertTrue(shares.get(3), shares.get(3).startsWith("share to QZONE: QZoneShareContent{title=诗词活动, text=一起来读宋词, "
                + "url=" + TRUSTED + ", image=http://event.app.example/share.png}"));
        // the ShareListener logs each result of the social stand-in
        assertEquals(4, ShadowLog.getLogsForTag("EventActivity").size());
        assertTrue(ShadowLog.getLogsForTag("EventActivity").get(3).msg.contains("ShareComplete: -1"));

        // Package 1 must finish downloading; after that the loop runs the looper in 100 ms steps,
        // at most 50 times, while the controller still reports it downloading, so its bookkeeping
        // is done before the page closes.
        call(bridge, "startDownload", 1);
        Host.waitFor(() -> DownloadController.isDownloaded(1));
        for (int t = 0; t < 5000 && DownloadController.isDownloading(1); t += 100) {
            Host.run(100);
        }

        // close only finishes the activity once the looper runs the posted work, hence the short
        // run before the check.
        call(bridge, "close");
        Host.run(50);
        assertTrue(event.isFinishing());
    }

    @Test
    public void untrustedPageCanOnlyClose() throws Exception {
        EventActivity event = open(UNTRUSTED);
        Object bridge = bridge(event);
        call(bridge, "share", 0);
        call(bridge, "share", 3, "t", "c", "http://other.example/i.png", UNTRUSTED);
        call(bridge, "startDownload", 1);
        Host.run(300);
        assertEquals(0, shares().size());
        assertFalse(DownloadController.isDownloading(1));
        assertFalse(DownloadController.isDownloaded(1));
        assertFalse(event.isFinishing());
        call(bridge, "close");
        Host.run(50);
        assertTrue(event.isFinishing());

        // no url: the activity closes at once
        EventActivity empty = Robolectric.buildActivity(EventActivity.class, new Intent()).create().get();
        // Only create() is driven here: an Intent without the url extra is enough for the activity
        // to finish itself.
        assertTrue(empty.isFinishing());
    }

    @Test
    public void shareOrdinalWithoutCannedTextSharesNothing() throws Exception {
        Object bridge = bridge(open(TRUSTED));
        // With a single int, call() resolves to share(int); ordinal 3 has no canned content there,
        // so nothing is logged.
        call(bridge, "share", 3);
        Host.run(100);
        assertEquals(0, shares().size());
    }

    @Test
    public void onlyPlainHttpOfTrustedHostsLoads() throws Exception {
        // shouldInterceptRequest returning null lets the WebView load the URL itself; a blocked
        // URL gets a response without data instead.
        WebView web = web(open(TRUSTED));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // exact host, subdomains, any case
        assertNull(client.shouldInterceptRequest(web, "http://app.example/a.png"));
        assertNull(client.shouldInterceptRequest(web, "http://event.app.example/share.png"));
        assertNull(client.shouldInterceptRequest(web, "http://A.Event.APP.example/x.png"));
        // the page's banner and look-alikes are answered empty
        assertBlocked(client.shouldInterceptRequest(web, "http://untrusted.example/x.png"));
        assertBlocked(client.shouldInterceptRequest(web, "http://badapp.example/x.png"));
        assertBlocked(client.shouldInterceptRequest(web, "http://app.example.evil.example/x.png"));
        // other schemes are not filtered
        assertNull(client.shouldInterceptRequest(web, "https://untrusted.example/x.png"));
        // an empty entry trusts nothing (unskipped, it would match every host ending with a dot)
        String kept = AppConstants.trustedDomains[0];
        AppConstants.trustedDomains[0] = "";
        try {
            // The host "a.b." ends with a dot, which an empty entry would match if it were not
            // skipped.
            assertBlocked(client.shouldInterceptRequest(web, "http://a.b./x.png"));
        } finally {
            AppConstants.trustedDomains[0] = kept;
        }
    }

    @Test
    public void alertAndConfirmResolve() throws Exception {
        EventActivity event = open(TRUSTED);
        WebView web = web(event);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        JsResult alert = result();
        // true means the client handled the alert itself, with the app's dialog rather than the
        // WebView's default.
        assertTrue(chrome.onJsAlert(web, TRUSTED, "活动尚未开始", alert));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("活动尚未开始", text(dialog, "text_content"));
        assertEquals(View.GONE, dialog.findViewById(Host.id(event, "button_cancel")).getVisibility());
        assertEquals("确定", text(dialog, "button_ok"));
        dialog.findViewById(Host.id(event, "button_ok")).performClick();
        assertTrue(alert.getResult());
        assertFalse(shadowOf(alert).wasCancelled());
        assertFalse(dialog.isShowing());

        JsResult cancelled = confirm(chrome, web);
        ShadowDialog.getLatestDialog().findViewById(Host.id(event, "button_cancel")).performClick();
        assertTrue(shadowOf(cancelled).wasCancelled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        JsResult dismissed = confirm(chrome, web);
        ShadowDialog.getLatestDialog().cancel();
        // Dialog.cancel delivers its cancel listener through a handler message, so the looper must
        // run before the JsResult shows as cancelled.
        Host.run(50);
        assertTrue(shadowOf(dismissed).wasCancelled());

        JsResult confirmed = confirm(chrome, web);
        assertEquals("取消", text(ShadowDialog.getLatestDialog(), "button_cancel"));
        ShadowDialog.getLatestDialog().findViewById(Host.id(event, "button_ok")).performClick();
        assertTrue(confirmed.getResult());
        assertFalse(shadowOf(confirmed).wasCancelled());
    }

    /** A result as the WebView hands it to the page's alert/confirm (Robolectric records cancel). */
    private static JsResult result() {
        // The receiver does nothing; the Robolectric shadow of JsResult records whether confirm or
        // cancel was called, which the assertions read.
        return new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        });
    }

    private JsResult confirm(WebChromeClient chrome, WebView web) {
        // Returns the pending result after checking the confirm dialog shows the question; the
        // caller resolves it through the latest dialog's buttons.
        JsResult result = result();
        assertTrue(chrome.onJsConfirm(web, TRUSTED, "确定参加活动？", result));
        assertEquals("确定参加活动？", text(ShadowDialog.getLatestDialog(), "text_content"));
        return result;
    }

    private static void assertBlocked(WebResourceResponse response) {
        // Blocked means a non-null response whose data stream is null, so the page gets an empty
        // answer; null would mean the WebView loads normally.
        assertNotNull(response);
        assertNull(response.getData());
    }

    private static EventActivity open(String url) {
        // Host.launch drives the whole lifecycle and idles the main looper, so the page load has
        // been issued when the URL is checked.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class);
        intent.putExtra(EventActivity.EXTRA_URL, url);
        EventActivity event = Host.launch(EventActivity.class, intent);
        assertEquals(url, shadowOf(web(event)).getLastLoadedUrl());
        return event;
    }

    private static WebView web(EventActivity event) {
        return event.findViewById(Host.id(event, "web_content"));
    }

    private static Object bridge(EventActivity event) {
        return shadowOf(web(event)).getJavascriptInterface("kkpoem");
    }

    /** Calls a bridge method as the page's JavaScript would (ints, then strings). */
    private static void call(Object bridge, String name, Object... args) throws Exception {
        // Integer arguments map to int and everything else to String; for example (3, "t", "c",
        // "u", "v") looks up share(int, String, String, String, String).
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] instanceof Integer ? int.class : String.class;
        }
        Method method = bridge.getClass().getMethod(name, types);
        // Lets the invocation through even when the bridge's class is not public, since getMethod
        // only guarantees the method itself is public.
        method.setAccessible(true);
        method.invoke(bridge, args);
    }

    /** What the social stand-in was asked to share. */
    private static List<String> shares() {
        List<String> out = new ArrayList<String>();
        // Messages keep logging order, so index 0 is the first share requested.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UMSocialService")) {
            out.add(item.msg);
        }
        return out;
    }

    private static String text(Dialog dialog, String name) {
        // The id is looked up by name in the dialog's own context, since the dialog's layout
        // carries the app's ids.
        return ((TextView) dialog.findViewById(Host.id(dialog.getContext(), name))).getText().toString();
    }
}
