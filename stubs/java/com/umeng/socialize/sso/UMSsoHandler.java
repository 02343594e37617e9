// Stand-in for the Umeng social SDK: a single sign-on handler. No platform client exists here,
// so registering and the sign-on result are only written to the log.
package com.umeng.socialize.sso;

import android.content.Intent;
import android.util.Log;

public class UMSsoHandler {
    public void addToSocialSDK() {
        Log.i("UMSsoHandler", this + " added (stand-in)");
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        Log.i("UMSsoHandler", this + " sign-on result " + resultCode
                + " for request " + requestCode);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
