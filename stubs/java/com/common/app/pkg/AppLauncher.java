// Stand-in for the com.common.app.pkg helper library: starts a package's launcher activity in a
// new task; does nothing when the package has none.
package com.common.app.pkg;

import android.content.Context;
import android.content.Intent;

public class AppLauncher {
    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
