package com.kk.poem.sc300;

import android.app.Application;
import android.content.Intent;

import com.kk.poem.provider.PoemProvider;
import com.kk.poem.provider.PreferenceHelper;
import com.kk.poem.service.WorkService;
import com.kk.poem.stats.Analytics;
import com.kk.poem.stats.CrashHandler;
import com.kk.poem.util.AppConstants;
import com.kk.poem.util.AppGlobals;

/**
 * Sets up the process-wide state every screen and service relies on.
 */
public class PoemApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The preferences are read through the provider, so its authority must be set first.
        PoemProvider.setAuthority("com.kk.poem.sc300.provider");
        AppGlobals.appContext = this;
        AppGlobals.versionName = AppBuildConfig.VERSION_NAME;
        AppGlobals.versionCode = AppBuildConfig.VERSION_CODE;
        // The root has no trailing '/' and tsDirPath starts and ends with one. For example, a root
        // of /sdcard gives /sdcard/kkpoem/sc300/.
        AppGlobals.rootDir = PreferenceHelper.getRootDir(this) + AppConstants.tsDirPath;
        Analytics.init(this);
        // The handler that was the default until now is handed to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
        // WorkService registers the receivers for the unzip toasts and the self restart.
        startService(new Intent(this, WorkService.class));
    }
}
