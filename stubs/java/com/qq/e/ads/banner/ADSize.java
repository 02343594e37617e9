// Stand-in for the GDT ads SDK (com.qq.e): the banner size passed to BannerView.
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
