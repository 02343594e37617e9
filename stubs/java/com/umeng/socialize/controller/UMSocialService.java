// Stand-in for the Umeng social SDK: no share service exists here, so postShare logs what would
// be shared and tells the listener onStart, then onComplete with a failure code (-1).
package com.umeng.socialize.controller;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

public class UMSocialService {
    private static final int CODE_NO_SERVICE = -1;

    private final String descriptor;
    private final SocializeConfig config = new SocializeConfig();
    private BaseShareContent shareMedia;

    UMSocialService(String descriptor) {
        this.descriptor = descriptor;
    }

    public SocializeConfig getConfig() {
        return config;
    }

    public void setShareMedia(BaseShareContent content) {
        shareMedia = content;
    }

    public void postShare(Activity activity, SHARE_MEDIA media,
            SocializeListeners.SnsPostListener listener) {
        Log.i("UMSocialService", "share to " + media + (config.removed.contains(media) ? " (removed)" : "")
                + ": " + shareMedia + " - no share service (stand-in)");
        if (listener != null) {
            listener.onStart();
            listener.onComplete(media, CODE_NO_SERVICE, new SocializeEntity(descriptor));
        }
    }
}
