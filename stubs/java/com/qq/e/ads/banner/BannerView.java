// Stand-in for the GDT ads SDK (com.qq.e): an empty banner view. No ad is served here, so loadAD
// answers onNoAD on the main thread.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

public class BannerView extends FrameLayout {
    private final String appId;
    private final String posId;
    private AbstractBannerADListener listener;
    private int refreshSeconds;
    private boolean showClose;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        this.appId = appId;
        this.posId = posId;
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    public void setRefresh(int seconds) {
        refreshSeconds = seconds;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public void loadAD() {
        Log.i("BannerView", "loadAD " + appId + "/" + posId + " refresh=" + refreshSeconds
                + " showClose=" + showClose + ": no ad served (stand-in)");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNoAD(new AdError(5004, "no ad served (stand-in)"));
                }
            }
        });
    }
}
