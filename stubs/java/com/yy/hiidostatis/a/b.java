// Stand-in for the Hiido statistics SDK (names as the app references them): one shared
// instance whose calls are only written to the log, nothing is sent.
package com.yy.hiidostatis.a;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.yy.hiidostatis.defs.e.l;

public class b {
    private static final String TAG = "HiidoStats";
    private static final b INSTANCE = new b();

    /** Options given before start. */
    public static class a_2 {
        public boolean k = true;
    }

    /** When the pause report is sent. */
    public enum b_2 {
        REPORT_ON_FUTURE_RESUME
    }

    public static b a() {
        return INSTANCE;
    }

    public void a(a_2 options) {
        Log.i(TAG, "options k=" + options.k);
    }

    public void a(Context context, String appKey, String from, String channel, d uidProvider) {
        Log.i(TAG, "start key=" + appKey + " from=" + from + " channel=" + channel
                + " uid=" + uidProvider.a());
    }

    public void a(long uid, Activity activity) {
        Log.i(TAG, "resume " + activity.getClass().getSimpleName() + " uid=" + uid);
    }

    public void a(Activity activity, b_2 policy) {
        Log.i(TAG, "pause " + activity.getClass().getSimpleName() + " " + policy);
    }

    public void a(long uid, String eventId, String label, l params) {
        Log.i(TAG, "event " + eventId + " label=" + label + " " + params + " uid=" + uid);
    }

    public void c(long uid, String eventId) {
        Log.i(TAG, "event " + eventId + " uid=" + uid);
    }
}
