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
    private AbstractBannerADListener listener;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored here; the SDK rotates the banner's ad at this period.
     */
    public void setRefresh(int seconds) {
    }

    public void setShowClose(boolean showClose) {
    }

    /** Stops the banner: a pending answer no longer reaches its listener. */
    public void destroy() {
        listener = null;
    }

    public void loadAD() {
        Log.i("BannerView", "loadAD: no ad served (stand-in)");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNoAD(new AdError(-1, "no ad served (stand-in)"));
                }
            }
        });
    }
}
