// Stand-in for the Umeng social SDK: the share platforms. The order is this stand-in's own: the
// platforms the app shares to come first, since the event page's JS bridge sends ordinals
// (WEIXIN_CIRCLE 0, WEIXIN 1, QQ 2, QZONE 3, SINA 4, TENCENT 5).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN_CIRCLE, WEIXIN, QQ, QZONE, SINA, TENCENT,
    GOOGLEPLUS, GENERIC, SMS, EMAIL, RENREN, DOUBAN, FACEBOOK, TWITTER,
    LAIWANG, LAIWANG_DYNAMIC, YIXIN, YIXIN_CIRCLE, INSTAGRAM
}
