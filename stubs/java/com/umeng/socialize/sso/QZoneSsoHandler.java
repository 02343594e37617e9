// Stand-in for the Umeng social SDK: the sign-on handler of one platform.
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {
    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
    }
}
