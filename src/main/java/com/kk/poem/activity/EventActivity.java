/*
 * Shows a web page, given by the "url" intent extra, in a WebView with JavaScript and DOM storage
 * on, and exposes a bridge object so the page can close the screen, start shares and start
 * downloads. Bridge methods run on the WebView's bridge thread, so each one only packs its
 * arguments into a Message, and MessageHandler, built in onCreate, does the work on the main
 * thread. Before sharing or downloading, the handler checks through isPageTrusted that the page's
 * current host matches AppConstants.trustedDomains. ResourceInterceptClient answers http requests
 * to other hosts with an empty response, and WebChromeDialogClient shows the page's alert and
 * confirm prompts as AlertDialogView dialogs.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kk.poem.download.DownloadController;
import com.kk.poem.stats.Analytics;
import com.kk.poem.util.AppConstants;
import com.kk.poem.util.ErrorLogger;
import com.kk.poem.util.ShareHelper;
import com.kk.poem.view.AlertDialogView;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.Locale;

public class EventActivity extends Activity {
	/**
	 * Intent extra key holding the page address; a missing or empty value makes onCreate finish
	 * the activity at once.
	 */
	public static final String EXTRA_URL = "url";
	/**
	 * Name under which JsInterface is reachable from page scripts, as window.kkpoem.
	 */
	private static final String JS_BRIDGE_NAME = "kkpoem";
    /**
     * Message codes sent from JsInterface to MessageHandler; each bridge method posts exactly one
     * of them.
     */
    private static final int MSG_CLOSE = 1;
    private static final int MSG_SHARE = 2;
    private static final int MSG_SHARE_CUSTOM = 3;
    private static final int MSG_DOWNLOAD = 4;
    private Resources resources;
    private MessageHandler messageHandler;
    private String url;
    private JsInterface jsInterface;
    private ShareHelper shareManager;
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();
		// Layout and view ids are looked up by name at run time rather than through R, so a
		// renamed resource gives id 0 and fails only where it is used.
		setContentView(resources.getIdentifier("event","layout", getPackageName()));
		url = getIntent().getStringExtra(EXTRA_URL);
		// finish() does not return early, so all setup lives in the else branch; with no url the
		// fields below stay null.
		if(TextUtils.isEmpty(url))
		{
			finish();
		}
		else
		{
			// The handler is created here on the main thread, so its messages are handled on the
			// main looper even though bridge calls arrive from another thread.
			jsInterface = new JsInterface();
			messageHandler = new MessageHandler();
			shareManager = new ShareHelper(this);
			// ShareListener only logs each share's outcome.
			shareManager.setPostListener(new ShareListener());
			webView = (WebView) findViewById(resources.getIdentifier("web_content", "id", getPackageName()));
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			// Lets page scripts call window.open without a user gesture.
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

			// Registered before loadUrl so the bridge already exists when the first page runs its
			// scripts.
			webView.addJavascriptInterface(jsInterface,JS_BRIDGE_NAME);

			webView.setWebViewClient(new ResourceInterceptClient());
			webView.setWebChromeClient(new WebChromeDialogClient());
			webView.loadUrl(url);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Analytics.onResume(this);
		Analytics.onEvent(this, "event_resume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Analytics.onPause(this);
	}

    /**
     * Back leaves the activity directly instead of stepping back through the WebView's history.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Share flows started by ShareHelper return here, and forwarding the result lets
        // ShareHelper complete them.
        shareManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Compares a host with each entry of AppConstants.trustedDomains, ignoring case, as an exact
     * match or as a subdomain. A dot is put before an entry that lacks one, so a suffix must start
     * at a label boundary: for entry "example.com", "a.example.com" matches and "badexample.com"
     * does not. An empty or null host and empty entries never match.
     */
    private boolean isTrustedHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        String lowerHost = host.toLowerCase(Locale.US);
        for (String trustDomain : AppConstants.trustedDomains) {
            if (TextUtils.isEmpty(trustDomain)) {
                continue;
            }
            String lowerDomain = trustDomain.toLowerCase(Locale.US);
            if (lowerHost.equals(lowerDomain)
                    || lowerHost.endsWith(lowerDomain.startsWith(".") ? lowerDomain : "." + lowerDomain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the URL the WebView shows now, not the starting extra, so after the page navigates to
     * another host, share and download requests are ignored. Returns false when the view or its
     * URL is null.
     */
    private boolean isPageTrusted() {
        String pageUrl = webView == null ? null : webView.getUrl();
        return pageUrl != null && isTrustedHost(Uri.parse(pageUrl).getHost());
    }


    /**
     * These methods run on the WebView's bridge thread; they touch no views and only hand work to
     * messageHandler.
     */
    private class JsInterface
    {
        @JavascriptInterface
        public void close()
        {
            messageHandler.sendEmptyMessage(MSG_CLOSE);
        }

        @JavascriptInterface
        public void share(int shareMedia)
        {
            Message message = new Message();
            message.what = MSG_SHARE;
            message.obj = shareMedia;
            messageHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void share(int shareMedia,String title,String content,String imageUrl,String targetUrl)
        {
            ShareData shareData = new ShareData();
            shareData.media = SHARE_MEDIA.values()[shareMedia];
            shareData.content = content;
            shareData.title = title;
            shareData.image = imageUrl;
            shareData.link = targetUrl;
            Message message = new Message();
            message.what = MSG_SHARE_CUSTOM;
            message.obj = shareData;
            messageHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void startDownload(int bookType)
        {
            Message message = new Message();
            message.what = MSG_DOWNLOAD;
            message.obj = bookType;
            messageHandler.sendMessage(message);
        }
    }

    /**
     * Runs on the main thread. The share and download cases do nothing unless isPageTrusted holds
     * when the message is handled, while close is carried out for any page.
     */
    private class MessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case MSG_CLOSE:
                    finish();
                    break;

                case MSG_SHARE:
                    if (!isPageTrusted()) {
                        break;
                    }
                    // Three targets are handled, each building title, text and image from
                    // resources and sharing the fixed download link. WEIXIN_CIRCLE uses
                    // share_weixin_circle_title with share_content_other; WEIXIN and QQ use
                    // app_name with share_content_friends, and QQ takes its own image,
                    // share_image_qq.
                    final int shareId = (Integer) msg.obj;
                    if(shareId == SHARE_MEDIA.WEIXIN_CIRCLE.ordinal())
                    {
                        int shareTitleId;
                        int shareContentId;
                        int imageId;
                        String shareTitle;
                        String shareContent;
                        shareTitleId = resources.getIdentifier("share_weixin_circle_title", "string",getPackageName());
                        shareContentId = resources.getIdentifier("share_content_other", "string",getPackageName());
                        imageId = resources.getIdentifier("share_image", "drawable", getPackageName());
                        shareTitle = getString(shareTitleId);
                        shareContent = getString(shareContentId);
                        shareManager.shareWithResId(SHARE_MEDIA.WEIXIN_CIRCLE, shareTitle, shareContent, imageId,"http://app.example/client/autodownload");
                    }
                    else if(shareId == SHARE_MEDIA.WEIXIN.ordinal())
                    {
                        int shareTitleId;
                        int shareContentId;
                        int imageId;
                        String shareTitle;
                        String shareContent;
                        shareTitleId = resources.getIdentifier("app_name", "string",getPackageName());
                        shareContentId = resources.getIdentifier("share_content_friends", "string",getPackageName());
                        imageId = resources.getIdentifier("share_image", "drawable", getPackageName());
                        shareTitle = getString(shareTitleId);
                        shareContent = getString(shareContentId);
                        shareManager.shareWithResId(SHARE_MEDIA.WEIXIN, shareTitle, shareContent, imageId,"http://app.example/client/autodownload");

                    }
                    else if(shareId == SHARE_MEDIA.QQ.ordinal())
                    {
                        int shareTitleId,shareContentId,imageId;
                        String shareTitle;
                        String shareContent;
                        shareTitleId = resources.getIdentifier("app_name", "string",getPackageName());
                        shareContentId = resources.getIdentifier("share_content_friends", "string",getPackageName());
                        imageId = resources.getIdentifier("share_image_qq", "drawable",getPackageName());
                        shareTitle = getString(shareTitleId);
                        shareContent = getString(shareContentId);
                        shareManager.shareWithResId(SHARE_MEDIA.QQ, shareTitle, shareContent,imageId,"http://app.example/client/autodownload");
                    }
                    else
                    {
                        // Any other ordinal is only logged, and nothing is shared.
                        ErrorLogger.logUnexpectedBranch();
                    }
                    break;

                case MSG_SHARE_CUSTOM:
                    if (!isPageTrusted()) {
                        break;
                    }
                    ShareData shareData = (ShareData) msg.obj;
                    SHARE_MEDIA media = shareData.media;
                    String content = shareData.content;
                    String title = shareData.title;
                    String image = shareData.image;
                    String link = shareData.link;
                    // Argument order depends on the target: for WEIXIN_CIRCLE, content goes in the
                    // position where the next branch puts title, and title where it puts content.
                    if(media == SHARE_MEDIA.WEIXIN_CIRCLE)
                    {
                        shareManager.shareWithImageUrl(media, content, title, image,link);
                    }
                    else if(media == SHARE_MEDIA.WEIXIN || media == SHARE_MEDIA.QZONE || media == SHARE_MEDIA.QQ)
                    {
                        shareManager.shareWithImageUrl(media, title, content, image, link);
                    }
                    else if(media == SHARE_MEDIA.SINA || media == SHARE_MEDIA.TENCENT)
                    {
                        // SINA and TENCENT get an empty title and link, with the fixed download
                        // link appended to the text instead; media not named in these branches are
                        // not shared.
                        shareManager.shareWithImageUrl(media, "", content + "http://app.example/client/autodownload", image, "");
                    }
                    break;

                case MSG_DOWNLOAD:
                    if (!isPageTrusted()) {
                        break;
                    }
                    // The activity is passed as the context, and the boxed book type is unboxed
                    // from the message.
                    DownloadController.download(EventActivity.this,(Integer) msg.obj,false);
                    break;
                default:
                    // Codes other than the four above are only logged.
                    ErrorLogger.logUnexpected(msg.what);
                    break;
            }
        }
    }

	private class ResourceInterceptClient extends WebViewClient
	{

		// Blocks requests to http hosts outside the trusted domain list
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Only http URLs with a host set domain; any other scheme, or a missing host, leaves
			// it empty and falls to the final return null.
			Uri uri = Uri.parse(url);
			String domain = "";
			if("http".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null)
			{
				domain = uri.getHost();
			}
			if(!TextUtils.isEmpty(domain))
			{
				if(isTrustedHost(domain))
				{
					// Returning null lets the WebView fetch the resource itself.
					return null;
				}
				else
				{
					// A response with null MIME type, encoding and stream gives the page an empty
					// result instead of the remote content.
					return new WebResourceResponse(null,null,null);
				}
			}
			else
			{
				return null;
			}
		}
	}

    private class ShareListener implements SocializeListeners.SnsPostListener
    {
        @Override
        public void onStart() {
        }
        @Override
        public void onComplete(SHARE_MEDIA media, int code, SocializeEntity entity) {
            // Only logs the status code the share SDK reports, together with the target.
            Log.i("EventActivity","ShareComplete: " + code + "    SHARE_MEDIA: " + media);
        }
    }

	private class WebChromeDialogClient extends WebChromeClient
	{
		@Override
		public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
			final AlertDialogView dialog = new AlertDialogView(EventActivity.this);
			dialog.setTitle(message);
			// An alert shows only an OK button.
			dialog.setCancelVisible(false);
			// setOkText takes a string resource id, not text.
			dialog.setOkText(resources.getIdentifier("ok", "string", EventActivity.this.getPackageName()));
			dialog.setOkListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					result.confirm();
					dialog.dismiss();
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }});
			dialog.show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
			final AlertDialogView dialog = new AlertDialogView(EventActivity.this);
			dialog.setTitle(message);
			dialog.setCancelText(resources.getIdentifier("cancel", "string", EventActivity.this.getPackageName()));
			dialog.setOkText(resources.getIdentifier("ok", "string", EventActivity.this.getPackageName()));
			dialog.setCancelListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					result.cancel();
					dialog.dismiss();
				}
			});
			dialog.setOkListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					result.confirm();
					dialog.dismiss();
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }});
			dialog.show();
			return true;
		}

	}

    /**
     * Carries page-supplied share fields from the bridge thread to the handler; only
     * JsInterface.share creates it, and only the MSG_SHARE_CUSTOM case reads it.
     */
    private class ShareData
    {
        public SHARE_MEDIA media;
        public String content;
        public String title;
        public String image;
        public String link;
    }



}
