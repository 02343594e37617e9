/*
 * Runs the start-up screen: a guide view on first launch, otherwise a splash view with a splash
 * ad, while the poem database file is made present and current. A worker thread compares the
 * installed database version with the one bundled in assets, copies the bundled file when needed
 * and posts each stage to a handler on the main thread, which updates whichever view exists.
 * canJump, driven by resume, pause and ad dismissal, decides when the splash view is marked ready;
 * loadFailed, set only by failure messages, decides whether back works.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kk.poem.database.PoemDatabase;
import com.kk.poem.stats.Analytics;
import com.kk.poem.util.AppConstants;
import com.kk.poem.util.AppIds;
import com.kk.poem.util.AppInfo;
import com.kk.poem.util.ErrorLogger;
import com.kk.poem.view.SplashGuildView;
import com.kk.poem.view.SplashView;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SplashActivity extends Activity implements SplashADListener {
    private static final String LOG_TAG = "KKPOEM_MainActivity";
    private static final String PREFS_NAME = "share";
    private static final String KEY_IS_FIRST = "isFirst";
    /**
     * Message codes for SplashHandler; the worker posts MSG_UPDATING before a copy, at most one
     * failure code and then MSG_UPDATE_DONE, so loadFailed is settled when the done message is
     * handled.
     */
    private static final int MSG_OPEN_FAILED = 1;
    private static final int MSG_SDCARD_FULL = 2;
    private static final int MSG_UPDATE_FAILED = 3;
    private static final int MSG_UPDATING = 4;
    private static final int MSG_UPDATE_DONE = 5;
    // 开屏广告拉取超时时间（毫秒）
    private static final int AD_TIMEOUT = 3100;
    /**
     * Asset names: the bundled database, and a text file holding its version number.
     */
    private static final String DB_FILE_NAME = "poem_cut.db";
    private static final String INFO_FILE_NAME = "poem_cut.info";

     private Resources resources;

    /**
     * Set true only by the three failure messages and never reset; it gates back handling and is
     * passed to setUpdateComplete.
     */
    private   boolean loadFailed;
    private SplashHandler msgHandler;

    /**
     * Starts false; the first onResume sets it, onPause clears it, and onADDismissed sets it when
     * the activity was paused, so the next onResume calls finishSplash.
     */
    private boolean canJump = false; //开屏页是否可以跳转

    private ViewGroup contentView; //开屏页的视图
    private ViewGroup adContainer; //开屏页的广告
    private TextView skipView;  //跳过按钮文字
    private SplashView splashView; //开屏页视图
    private SplashAD splashAD; //开屏页广告

    /**
     * Estimated ad start time, recomputed on each tick; see onADTick.
     */
    private long adStartTime;
    private SplashGuildView guildView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = this.getResources();
        setContentView(resources.getIdentifier("activity_splash", "layout", this.getPackageName()));

        contentView = (ViewGroup) findViewById(resources.getIdentifier("content_view","id", this.getPackageName()));
        adContainer = (ViewGroup) findViewById(resources.getIdentifier("splash_container","id", this.getPackageName()));
        skipView =(TextView) findViewById(resources.getIdentifier("skip_view","id", this.getPackageName()));
        AppIds.setCurrentPackage(this.getPackageName());
        // A missing preference counts as a first launch; the flag is cleared right away, so the
        // next launch takes the splash path.
        if (isFirstLaunch()) {
            // 首次启动显示引导页，不拉取开屏广告（广告回调只驱动splashView）
            guildView = new SplashGuildView(this);
            contentView.addView(guildView);
            setFirstLaunch(false);
        } else {
            splashView = new SplashView(this);
            contentView.addView(splashView);
            // Only this branch creates splashView and requests an ad, so on first launch
            // splashView stays null and the handler falls back to guildView.
            loadSplashAd(this, adContainer, skipView, AppIds.getQqAppId(), AppIds.getSplashPosId(), this,  AD_TIMEOUT);
        }

        // Created on the main thread, so its messages are handled there; it must exist before the
        // SD-card check posts to it or the worker thread starts.
        msgHandler = new SplashHandler();

        // Without an SD card no copy is tried. The failure prompt is shown and the update is
        // reported done with loadFailed already true.
        if (!AppInfo.isSdCardAvailable()) {
            msgHandler.sendEmptyMessage(MSG_OPEN_FAILED);
            msgHandler.sendEmptyMessage(MSG_UPDATE_DONE);
            Analytics.onEventWithParam(this, "splash_update_database", "splash_key_result", "splash_value_without_sdcard");
        } else {
            new DataUpdateThread().start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onResume(this);
        Analytics.onEvent(this, "splash_resume");
        // canJump true here means onADDismissed ran while the activity was paused, for example
        // after the ad was opened; the splash is then finished on return. It is set afterwards so
        // a dismissal while visible is handled in onADDismissed.
        if (canJump) {
            finishSplash();
        }
        canJump = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPause(this);
        // Cleared so an ad dismissed while the activity is hidden only records that, leaving the
        // move on to the next onResume.
        canJump = false;
    }
    @Override
    public void onBackPressed() {
        // Back does nothing until a failure message has set loadFailed.
        if (loadFailed) {
            super.onBackPressed();
        }
    }

    private boolean isFirstLaunch() {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return settings.getBoolean(KEY_IS_FIRST, true);
    }

    private void setFirstLaunch(boolean isFirst) {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_IS_FIRST, isFirst);
        // commit writes synchronously, so the flag is stored before the guide view is used.
        editor.commit();
    }

    @Override
    public void onADPresent() {
        // 广告展示时隐藏开屏视图，显示广告和跳过按钮
        splashView.setVisibility(View.INVISIBLE);
        adContainer.setVisibility(View.VISIBLE);
        skipView.setVisibility(View.VISIBLE);
        Analytics.onEventWithParam(this, "ads_splash", "ads_splash_result", "show");
    }

    @Override
    public void onADClicked() {
        Analytics.onEventWithParam(this, "ads_splash", "ads_splash_result", "Clicked");
    }

    @Override
    public void onADTick(long millisUntilFinished) {
        // Treats the ad countdown as 5000 ms: with 3000 ms left at time T, adStartTime becomes T -
        // 2000, the moment the ad would have started.
        adStartTime = System.currentTimeMillis() - 5000 + millisUntilFinished;
        // Remaining seconds are rounded to nearest, so 2600 ms shows as 3 and 2400 ms as 2.
        skipView.setText(String.format(resources.getString(resources.getIdentifier("splash_click_to_skip_format", "string", this.getPackageName())), Math.round(millisUntilFinished / 1000f)));
    }

    @Override
    public void onADDismissed() {
        if (canJump) {
            skipView.setVisibility(View.GONE);
            splashView.markSplashReady();
            // An ad that stayed up more than 3000 ms by that estimate counts as DismissedOk, a
            // shorter one as DismissedNo.
            if ((System.currentTimeMillis() - adStartTime) > 3000) {
                Analytics.onEventWithParam(this, "ads_splash", "ads_splash_result", "DismissedOk");
            } else {
                Analytics.onEventWithParam(this, "ads_splash", "ads_splash_result", "DismissedNo");
            }
        } else {
            // Dismissed while paused: the flag makes the next onResume call finishSplash.
            canJump = true;
        }
    }

    @Override
    public void onNoAD(AdError adError) {
        // With no ad the splash view is marked ready directly, without waiting for canJump.
        splashView.markSplashReady();
        Analytics.onEventWithParam(this, "ads_splash", "ads_splash_result", "error");
        // The error is added through string concatenation, so it carries whatever the AdError's
        // toString returns.
        Analytics.onEventWithParam(this, "ads_splash", "ads_splash_error", "errorCode:" + adError);
    }

    /**
     * 开屏页可以跳转时隐藏跳过按钮并通知开屏视图，否则标记为可以跳转
     */
    private void finishSplash() {
        // Called only from onResume, and only when canJump is true there.
        if (canJump) {
            skipView.setVisibility(View.GONE);
            splashView.markSplashReady();
        } else {
            canJump = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            /**
             * 开屏页屏蔽返回键和Home键
             */
            case KeyEvent.KEYCODE_BACK:
                // Once a failure message has set loadFailed, back reaches onBackPressed.
                if (loadFailed) {
                    return super.onKeyDown(keyCode, event);
                }
            // Without loadFailed, back falls through to this case and, like Home, is consumed by
            // returning true.
            case KeyEvent.KEYCODE_HOME:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Each failure case sets loadFailed and fills prompt and reason on whichever view exists;
     * onCreate creates exactly one of guildView and splashView.
     */
    private class SplashHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int promptId = 0;
            int reasonId = 0;
            switch (msg.what) {
                case MSG_OPEN_FAILED:
                    loadFailed = true;
                    // Each known package gets its own failure prompt. An unknown package is logged
                    // and promptId stays 0.
                    if (AppConstants.gsPackage.equals(SplashActivity.this.getPackageName())) {
                        promptId = resources.getIdentifier("splash_open_failed_gs300", "string", SplashActivity.this.getPackageName());
                    } else if (AppConstants.scPackage.equals(SplashActivity.this.getPackageName())) {
                        promptId = resources.getIdentifier("splash_open_failed_sc300", "string", SplashActivity.this.getPackageName());
                    } else if (AppConstants.tsPackage.equals(SplashActivity.this.getPackageName())) {
                        promptId = resources.getIdentifier("splash_open_failed_ts300", "string", SplashActivity.this.getPackageName());
                    } else if (AppConstants.xxbbgsPackage.equals(SplashActivity.this.getPackageName())) {
                        promptId = resources.getIdentifier("splash_open_failed_xxbbgs", "string", SplashActivity.this.getPackageName());
                    } else {
                        ErrorLogger.logUnexpectedName(SplashActivity.this.getPackageName());
                    }
                    // The reason differs per case: a missing SD card here, lack of space for
                    // MSG_SDCARD_FULL and a reboot hint for MSG_UPDATE_FAILED.
                    reasonId = resources.getIdentifier("splash_sdcard_notfound", "string", SplashActivity.this.getPackageName());
                    if (splashView == null) {
                        guildView.setFailedPrompt(promptId);
                        guildView.setFailedReason(reasonId);
                    } else {
                        splashView.setFailedPrompt(promptId);
                        splashView.setFailedReason(reasonId);
                    }
                    break;
                case MSG_SDCARD_FULL:
                    loadFailed = true;
                    if (AppConstants.gsPackage.equals(SplashActivity.this.getPackageName())) {
                        promptId = resources.getIdentifier("splash_open_failed_gs300", "string", SplashActivity.this.getPackageName());
                    } else if (AppConstants.scPackage.equals(SplashActivity.this.getPackageName())) {
                        promptId = resources.getIdentifier("splash_open_failed_sc300", "string", SplashActivity.this.getPackageName());
                    } else if (AppConstants.tsPackage.equals(SplashActivity.this.getPackageName())) {
                        promptId = resources.getIdentifier("splash_open_failed_ts300", "string", SplashActivity.this.getPackageName());
                    } else if (AppConstants.xxbbgsPackage.equals(SplashActivity.this.getPackageName())) {
                        promptId = resources.getIdentifier("splash_open_failed_xxbbgs", "string", SplashActivity.this.getPackageName());
                    } else {
                        ErrorLogger.logUnexpectedName(SplashActivity.this.getPackageName());
                    }
                    reasonId = resources.getIdentifier("splash_sdcard_full", "string", SplashActivity.this.getPackageName());
                    if (splashView == null) {
                        guildView.setFailedPrompt(promptId);
                        guildView.setFailedReason(reasonId);
                    } else {
                        splashView.setFailedPrompt(promptId);
                        splashView.setFailedReason(reasonId);
                    }
                    break;
                case MSG_UPDATE_FAILED:
                    loadFailed = true;
                    // The update failure prompt is the same for every package, so no package check
                    // is made here.
                    promptId = resources.getIdentifier("splash_update_failed", "string", SplashActivity.this.getPackageName());
                    reasonId = resources.getIdentifier("splash_sdcard_reboot", "string", SplashActivity.this.getPackageName());
                    if (splashView == null) {
                        guildView.setFailedPrompt(promptId);
                        guildView.setFailedReason(reasonId);
                    } else {
                        splashView.setFailedPrompt(promptId);
                        splashView.setFailedReason(reasonId);
                    }
                    break;
                case MSG_UPDATING:
                    // The guide view has no updating state, so on first launch this message
                    // changes nothing.
                    if (splashView != null) {//如果正在更新，设置更新状态为true
                        splashView.setIsUpdating(true);
                    }
                    break;
                case MSG_UPDATE_DONE: //更新完毕，
                    if (splashView == null) {
                        guildView.setUpdateComplete(loadFailed);
                    } else {
                        splashView.setIsUpdating(false);
                        splashView.setUpdateComplete(loadFailed);
                    }
                    break;
                default:
                    ErrorLogger.logUnexpectedValue(msg.what);
                    break;
            }
        }

    }

    //数据更新线程，继承Thread父类
    private class DataUpdateThread extends Thread {
        @Override
        public void run() {
            super.run();
            // When ErrorLogger asks for a reset, the database file is deleted before the existence
            // and version checks below.
            deleteOldDatabase();
            // Maps asset name to target path; here it holds at most the one database entry, and an
            // empty map means no copy and no MSG_UPDATING.
            Map<String, String> needCopy = new HashMap<String, String>();

            PoemDatabase db = PoemDatabase.getInstance();
            if (db.databaseFileExists()) {//如果文件存在，则返回真值
                int nowVer = db.getVersion(); //获取文件版本号
                int newVer = readVersionCode(INFO_FILE_NAME); //文件新的版本号
                // For example, installed version 3 and asset version 4 trigger a copy, while equal
                // or lower asset versions leave the file alone. The database is closed first so
                // the file is not replaced while open.
                if (nowVer < newVer) { //若新的文件大于旧的版本
                    //对数据库文件实行升级
                    db.close();
                    needCopy.put(DB_FILE_NAME, db.getDictDirectory() + db.getDatabaseName());
                }
            } else {
                // No database file yet, so the bundled copy is scheduled without a version check.
                needCopy.put(DB_FILE_NAME, db.getDictDirectory() + db.getDatabaseName());
            }

            if (needCopy.size() > 0) {
                msgHandler.sendEmptyMessage(MSG_UPDATING);
                copyDatabases(needCopy);
            }

            msgHandler.sendEmptyMessage(MSG_UPDATE_DONE);
        }

        private void deleteOldDatabase() {
            if (ErrorLogger.shouldResetDatabase()) {

                PoemDatabase db = PoemDatabase.getInstance();
                String poemDbFile = db.getDictDirectory() + db.getDatabaseName(); //获取数据库文件的完整路径名
                File f = new File(poemDbFile); //建立一个内含完整路径名的file对象
                if (f.exists()) {//如果存在该文件，
                    f.delete(); //删除该文件
                }
            }
        }


        private int readVersionCode(String infoFileName) {
            int ver = 0;
            try {
                InputStream ins = getAssets().open(infoFileName);
                // The whole asset is read in one call sized by available(), and the bytes are
                // decoded with the platform default charset.
                byte[] buf = new byte[ins.available()];
                ins.read(buf);
                ins.close();
                String verStr = new String(buf);

                try {
                    // The text must be a bare integer; anything else, including a trailing
                    // newline, fails here and leaves ver at 0, which prevents an upgrade unless
                    // the installed version is negative.
                    ver = Integer.valueOf(verStr);
                } catch (NumberFormatException e) {
                    StackTraceElement st = new Throwable().getStackTrace()[0];
                    Analytics.reportError(
                            st.getFileName() + ":" + st.getLineNumber(),
                            e.toString());
                }
            } catch (IOException e) {
                StackTraceElement st = new Throwable().getStackTrace()[0];
                Analytics.reportError(st.getFileName() + ":" + st.getLineNumber(), e.toString());
            }
            return ver;
        }

        private boolean copyDatabases(Map<String, String> databaseMap) {
            long freeSize = AppInfo.getExternalAvailableSize();
            // Needs 64 * 1024 * 1024 = 67,108,864 bytes free on external storage before copying
            // anything; below that nothing is copied and MSG_SDCARD_FULL is sent.
            if (freeSize < 64 * 1024 * 1024) {
                msgHandler.sendEmptyMessage(MSG_SDCARD_FULL);
                Analytics.onEventWithParam(SplashActivity.this, "splash_update_database", "splash_key_result", "splash_value_sdcard_full");
                return false;
            }
            // Stops at the first file that fails, sending MSG_UPDATE_FAILED and returning false;
            // the success event is logged only after every copy finishes.
            for (String name : databaseMap.keySet()) { //name---数据库名字
                String path = databaseMap.get(name);  //path---文件路径
                if (!copyAssetFile(name, path)) {
                    msgHandler.sendEmptyMessage(MSG_UPDATE_FAILED);
                    Analytics.onEventWithParam(SplashActivity.this, "splash_update_database", "splash_key_result", "splash_value_update_failed");
                    return false;
                }
            }
            Analytics.onEventWithParam(SplashActivity.this, "splash_update_database", "splash_key_result", "splash_value_succ");
            return true;
        }

        // 将assets中的文件拷贝到指定的路径
        private boolean copyAssetFile(String fileName, String targetPath) {
            boolean ret = false;
            File f = new File(targetPath);
            if (f.exists()) {
                // An existing target that cannot be deleted makes the copy fail without touching
                // the file.
                if (!f.delete()) {
                    return ret;
                }
            }

            InputStream in = null;
            OutputStream out = null;
            try {
                in = getAssets().open(fileName);
                out = new FileOutputStream(f);
                int readLen;
                // Copied in 4 KiB chunks; read returns -1 at the end of the asset, which ends the
                // loop.
                byte[] buf = new byte[4096];
                while ((readLen = in.read(buf)) > 0) {
                    out.write(buf, 0, readLen);
                }
                in.close();
                out.close();
                ret = true;
            } catch (IOException e) {
                // The stack element names this method's own line; ret stays false, so the caller
                // sends MSG_UPDATE_FAILED.
                StackTraceElement st = new Throwable().getStackTrace()[0];
                Analytics.reportError(st.getFileName() + ":" + st.getLineNumber(), e.toString());
            }
            return ret;
        }
    }

    // 创建开屏广告并上报
    private void loadSplashAd(Activity activity, ViewGroup adContainer,
                              View skipContainer, String appId, String adId,
                              SplashADListener adListener, int fetchDelay) {
        // This activity is the listener, so the ad SDK's callbacks arrive in the onAD methods
        // above; fetchDelay is the AD_TIMEOUT of 3100 ms.
        splashAD = new SplashAD(activity, adContainer, skipContainer, appId, adId, adListener, fetchDelay);
        Analytics.onEventWithParam(this, "ads_splash", "ads_splash_result", "SplashAD");
    }
}
