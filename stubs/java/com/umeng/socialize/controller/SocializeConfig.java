// Stand-in for the Umeng social SDK: the platform settings of one share service. Platforms taken
// out of the panel are kept; no sign-on runs here, so no handler is ever asked for a result.
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.EnumSet;
import java.util.Set;

public class SocializeConfig {
    final Set<SHARE_MEDIA> removed = EnumSet.noneOf(SHARE_MEDIA.class);

    public void removePlatform(SHARE_MEDIA media) {
        removed.add(media);
    }

    public void setSsoHandler(UMSsoHandler handler) {
    }

    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
