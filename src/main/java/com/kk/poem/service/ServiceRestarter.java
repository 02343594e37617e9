/*
 * Ends the app's process when a local broadcast carries the self-restart action. register stores
 * the service in static state, creates the handler, and registers a receiver for that action with
 * the LocalBroadcastManager. The receiver moves the service to the foreground and posts a delayed
 * message; the handler answers message 1 with System.exit(0). unregister removes the receiver and
 * drops the manager, so a later register fetches the manager again.
 */
package com.kk.poem.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.kk.poem.util.ErrorLogger;

public class ServiceRestarter {

    private static final int NOTIFICATION_ID = 1;

    /**
     * Read by the receiver, so register must have stored a service before the broadcast arrives.
     */
    private static Service service;

    private static RestartHandler restartHandler;

    private static RestartReceiver restartReceiver;

    private static LocalBroadcastManager broadcastManager;

    public static void register(Service value) {
        service = value;
        // The no-argument Handler binds to the calling thread's Looper, so register must be called
        // on a thread that has one.
        restartHandler = new RestartHandler();

        if (broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(value);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.kk.poem.ts300.action.broadcast_self_restart");
        restartReceiver = new RestartReceiver();
        broadcastManager.registerReceiver(restartReceiver, intentFilter);
    }

    public static void unregister() {
        // Does nothing if register never ran; the static service and handler are left in place.
        if (broadcastManager != null && restartReceiver != null) {
            broadcastManager.unregisterReceiver(restartReceiver);
            broadcastManager = null;
        }
    }

    private static class RestartHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Code 1 is the only message posted, by the receiver; any other code is reported.
                case 1:
                    System.exit(0);
                    break;

                default:
                    ErrorLogger.reportUnreachable();
                    break;
            }
        }
    }

    private static class RestartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.kk.poem.ts300.action.broadcast_self_restart")) {
                Notification notification = new Notification();

                // Go to the foreground, then end the process a second later.
                service.startForeground(NOTIFICATION_ID, notification);

                restartHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    }
}
