/*
 * Shows a short toast when a local broadcast says an offline package finished unzipping or a
 * package deletion finished. register installs one receiver for both actions, and unregister
 * removes it and clears the manager. For an unzip, the receiver toasts only when the result is a
 * success, the unzip was not in the background, and the app is in the foreground. It then picks a
 * string resource by name from the upgrade flag and package type 1, 3 or 4. A deletion always
 * toasts.
 */
package com.kk.poem.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.kk.poem.util.AppInfo;
import com.kk.poem.util.ErrorLogger;

public class UnzipResultNotifier {

    private static UnzipResultReceiver receiver;

    /**
     * Overwritten from the context at the start of every onReceive, before either branch looks up
     * a string.
     */
    private static Resources resources;

    /**
     * Fetched lazily and set back to null by unregister, so the next register looks it up again.
     */
    private static LocalBroadcastManager broadcastManager;

    public static void register(Context context) {
        if (broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(context);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.kk.poem.ts300.action.broadcast_unzip_finished");
        intentFilter.addAction("com.kk.poem.ts300.action.broadcast_delete_finished");
        receiver = new UnzipResultReceiver();
        broadcastManager.registerReceiver(receiver, intentFilter);
    }

    public static void unregister(Context context) {
        if (broadcastManager != null && receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
            broadcastManager = null;
        }
    }

    private static class UnzipResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            resources = context.getResources();

            String action = intent.getAction();
            if (action.equals("com.kk.poem.ts300.action.broadcast_unzip_finished")) {
                // A missing result extra counts as failure, so nothing is shown.
                if (intent.getBooleanExtra("param_unzip_result", false)) {

                    // The background extra defaults to true, so a broadcast without it shows no
                    // toast even while the app is in the foreground.
                    if (AppInfo.isInForeground(context) && !intent.getBooleanExtra("param_unzip_background", true)) {
                        boolean isUpgrade = intent.getBooleanExtra("param_unzip_upgrade", false);
                        // A missing type gives 0, which reaches the default branch and is
                        // reported.
                        int packageType = intent.getIntExtra("param_unzip_type", 0);
                        // The flag picks the resource family; for example, upgrade true with type
                        // 3 shows "yiwen_upgrade_finish", and upgrade false with type 1 shows
                        // "zhujie_download_finish".
                        if (isUpgrade) {
                            switch (packageType) {
                                case 1:
                                    Toast.makeText(context, resources.getIdentifier("zhujie_upgrade_finish", "string", context.getPackageName()), Toast.LENGTH_SHORT).show();
                                    break;

                                case 3:
                                    Toast.makeText(context, resources.getIdentifier("yiwen_upgrade_finish", "string", context.getPackageName()), Toast.LENGTH_SHORT).show();
                                    break;

                                case 4:
                                    Toast.makeText(context, resources.getIdentifier("shangxi_upgrade_finish", "string", context.getPackageName()), Toast.LENGTH_SHORT).show();
                                    break;

                                default:
                                    ErrorLogger.reportUnexpected(packageType);
                                    break;
                            }
                        } else {
                            switch (packageType) {
                                case 1:
                                    Toast.makeText(context, resources.getIdentifier("zhujie_download_finish", "string", context.getPackageName()), Toast.LENGTH_SHORT).show();
                                    break;

                                case 3:
                                    Toast.makeText(context, resources.getIdentifier("yiwen_download_finish", "string", context.getPackageName()), Toast.LENGTH_SHORT).show();
                                    break;

                                case 4:
                                    Toast.makeText(context, resources.getIdentifier("shangxi_download_finish", "string", context.getPackageName()), Toast.LENGTH_SHORT).show();
                                    break;

                                default:
                                    ErrorLogger.reportUnexpected(packageType);
                                    break;
                            }
                        }
                    }
                }
            } else if (action.equals("com.kk.poem.ts300.action.broadcast_delete_finished")) {
                // Deletion results are shown without checking the foreground state or any extras.
                Toast.makeText(context, resources.getIdentifier("package_delete_succ", "string", context.getPackageName()), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
