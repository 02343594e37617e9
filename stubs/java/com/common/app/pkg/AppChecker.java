// Stand-in for the com.common.app.pkg helper library: asks the PackageManager whether a package
// is installed.
package com.common.app.pkg;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppChecker {
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
