/*
 * Wraps the social sharing service for one activity. The constructor takes the service, removes
 * the listed platforms and registers handlers for WeChat, WeChat circle, Sina, QZone, Tencent
 * Weibo and QQ. Each share method turns its image source into a UMImage, builds platform-specific
 * content through setShareContent, and then posts with the listener set by setPostListener. The
 * host activity must forward onActivityResult here so that login callbacks reach their handler.
 */
package com.kk.poem.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class ShareHelper {
    private static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";

    /**
     * Every postShare call receives this listener. It stays null until setPostListener is called,
     * and later shares use whichever listener was set last.
     */
    private SocializeListeners.SnsPostListener postListener;
    /**
     * Obtained once per helper under the descriptor "com.umeng.share"; all configuration, content
     * and posting go through it.
     */
    private UMSocialService socialService;

    private Activity activity;

    /**
     * Platforms are removed before the handlers are registered. The activity is kept for building
     * images and handlers and for posting.
     */
    public ShareHelper(Activity activity) {
        this.activity = activity;
        socialService = UMServiceFactory.getUMSocialService("com.umeng.share");

        removeUnusedPlatforms();
        initPlatforms();
    }

    /**
     * The request code selects the SSO handler that started the login; codes with no registered
     * handler are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UMSsoHandler handler = socialService.getConfig().getSsoHandler(requestCode);
        if (handler != null)
            handler.authorizeCallBack(requestCode, resultCode, data);
    }

    public void setPostListener(SocializeListeners.SnsPostListener listener) {
        postListener = listener;
    }

    /**
     * The drawable is decoded into a bitmap on the calling thread before sharing proceeds as in
     * the other variants.
     */
    public void shareWithResId(SHARE_MEDIA platform, String title, String text, int resId,
            String targetUrl) {
        UMImage image = new UMImage(activity, BitmapFactory.decodeResource(activity.getResources(),
                resId));
        setShareContent(platform, title, text, image, targetUrl);
        socialService.postShare(activity, platform, postListener);
    }

    public void shareWithImagePath(SHARE_MEDIA platform, String title, String text,
            String imagePath, String targetUrl) {
        // decodeFile reads the file synchronously and returns null if it cannot decode it; that
        // null is passed into the UMImage unchanged.
        UMImage image = new UMImage(activity, BitmapFactory.decodeFile(imagePath));
        setShareContent(platform, title, text, image, targetUrl);
        socialService.postShare(activity, platform, postListener);
    }

    public void shareWithBitmap(SHARE_MEDIA platform, String title, String text, Bitmap bitmap,
            String targetUrl) {
        UMImage image = new UMImage(activity, bitmap);
        setShareContent(platform, title, text, image, targetUrl);
        socialService.postShare(activity, platform, postListener);
    }

    public void shareWithImageUrl(SHARE_MEDIA platform, String title, String text, String imageUrl,
            String targetUrl) {
        // The image is referenced by URL rather than decoded locally.
        UMImage umImage = new UMImage(activity, imageUrl);
        setShareContent(platform, title, text, umImage, targetUrl);
        socialService.postShare(activity, platform, postListener);
    }

    /**
     * These platforms are dropped from the service configuration; none of the six platforms
     * registered in initPlatforms is in this list.
     */
    private void removeUnusedPlatforms() {
        socialService.getConfig().removePlatform(SHARE_MEDIA.GOOGLEPLUS);
        socialService.getConfig().removePlatform(SHARE_MEDIA.GENERIC);
        socialService.getConfig().removePlatform(SHARE_MEDIA.SMS);
        socialService.getConfig().removePlatform(SHARE_MEDIA.EMAIL);
        socialService.getConfig().removePlatform(SHARE_MEDIA.RENREN);
        socialService.getConfig().removePlatform(SHARE_MEDIA.DOUBAN);
        socialService.getConfig().removePlatform(SHARE_MEDIA.FACEBOOK);
        socialService.getConfig().removePlatform(SHARE_MEDIA.TWITTER);
        socialService.getConfig().removePlatform(SHARE_MEDIA.LAIWANG);
        socialService.getConfig().removePlatform(SHARE_MEDIA.LAIWANG_DYNAMIC);
        socialService.getConfig().removePlatform(SHARE_MEDIA.YIXIN);
        socialService.getConfig().removePlatform(SHARE_MEDIA.YIXIN_CIRCLE);
        socialService.getConfig().removePlatform(SHARE_MEDIA.INSTAGRAM);
    }

    private void initPlatforms() {
        addWeixinCircleHandler();
        addWeixinHandler();
        addSinaHandler();
        addQZoneHandler();
        addTencentWeiboHandler();
        addQQHandler();
    }

    private void addWeixinHandler() {
        UMWXHandler wxHandler = new UMWXHandler(activity, WEIXIN_APP_ID);
        wxHandler.addToSocialSDK();
    }

    private void addWeixinCircleHandler() {
        // This uses the same app id as plain WeChat; setToCircle(true) makes this handler serve
        // SHARE_MEDIA.WEIXIN_CIRCLE.
        UMWXHandler wxCircleHandler = new UMWXHandler(activity, WEIXIN_APP_ID);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
    }

    private void addQQHandler() {
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity, QQ_APP_ID, QQ_APP_KEY);
        qqSsoHandler.addToSocialSDK();
    }

    private void addQZoneHandler() {
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(activity, QQ_APP_ID, QQ_APP_KEY);
        qZoneSsoHandler.addToSocialSDK();
    }

    private void addTencentWeiboHandler() {
        // Tencent Weibo and Sina are set on the config as SSO handlers, unlike the WeChat and QQ
        // handlers, which add themselves with addToSocialSDK.
        socialService.getConfig().setSsoHandler(new TencentWBSsoHandler());
    }

    private void addSinaHandler() {
        socialService.getConfig().setSsoHandler(new SinaSsoHandler());
    }

    /**
     * A content class is chosen per platform. WeChat, WeChat circle, QZone and QQ receive the
     * title, text and target URL, while Sina and Tencent Weibo receive text only, so the title and
     * targetUrl are ignored for them. For example, SINA with title "A" and text "B" carries only
     * "B" plus the image.
     */
    private void setShareContent(SHARE_MEDIA platform, String title, String text, UMImage umImage,
            String targetUrl) {
        BaseShareContent content = null;
        switch (platform) {
            case WEIXIN_CIRCLE:
                content = new CircleShareContent();
                content.setTitle(title);
                content.setShareContent(text);
                content.setTargetUrl(targetUrl);
                break;
            case WEIXIN:
                content = new WeiXinShareContent();
                content.setTitle(title);
                content.setShareContent(text);
                content.setTargetUrl(targetUrl);
                break;
            case SINA:
                content = new SinaShareContent();
                content.setShareContent(text);
                break;
            case QZONE:
                content = new QZoneShareContent();
                content.setTitle(title);
                content.setShareContent(text);
                content.setTargetUrl(targetUrl);
                break;
            case TENCENT:
                content = new TencentWbShareContent();
                content.setShareContent(text);
                break;
            case QQ:
                content = new QQShareContent();
                content.setTitle(title);
                content.setShareContent(text);
                content.setTargetUrl(targetUrl);
                break;
            // Any other platform calls ErrorLogger.logError and leaves content null, so
            // setShareMedia is skipped for this call even though the caller still posts.
            default:
                ErrorLogger.logError();
                break;
        }

        if (content != null) {
            // The image is attached for every handled platform, including the text-only ones.
            content.setShareImage(umImage);
            socialService.setShareMedia(content);
        }
    }
}
