// Stand-in for the GDT ads SDK (com.qq.e): banner callbacks; the six optional ones do nothing.
package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

public abstract class AbstractBannerADListener {
    public abstract void onNoAD(AdError error);

    public abstract void onADReceiv();

    public void onADExposure() {
    }

    public void onADClosed() {
    }

    public void onADClicked() {
    }

    public void onADLeftApplication() {
    }

    public void onADOpenOverlay() {
    }

    public void onADCloseOverlay() {
    }
}
