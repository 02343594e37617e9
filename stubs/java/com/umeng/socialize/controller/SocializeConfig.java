// Stand-in for the Umeng social SDK: the platform settings of one share service (platforms
// taken out of the panel, sign-on handlers by request code).
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SocializeConfig {
    final Set<SHARE_MEDIA> removed = EnumSet.noneOf(SHARE_MEDIA.class);
    private final Map<Integer, UMSsoHandler> ssoHandlers = new HashMap<Integer, UMSsoHandler>();

    public void removePlatform(SHARE_MEDIA media) {
        removed.add(media);
    }

    public void setSsoHandler(UMSsoHandler handler) {
        ssoHandlers.put(handler.requestCode, handler);
    }

    public UMSsoHandler getSsoHandler(int requestCode) {
        return ssoHandlers.get(requestCode);
    }
}
