// Stand-in for the GDT ads SDK (com.qq.e): a splash ad request. No ad is served here, so the
// listener gets onNoAD on the main thread and the containers stay untouched.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    public SplashAD(Activity activity, ViewGroup adContainer, View skipContainer, String appId,
            String posId, final SplashADListener listener, int fetchDelay) {
        Log.i("SplashAD", "fetch " + appId + "/" + posId + " within " + fetchDelay
                + " ms: no ad served (stand-in)");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(new AdError(-1, "no ad served (stand-in)"));
            }
        });
    }
}
