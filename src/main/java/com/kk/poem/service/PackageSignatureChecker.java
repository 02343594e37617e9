/*
 * Computes a lowercase hex MD5 of each signing certificate of the app's own package and sends each
 * one to analytics, skipping the work in debug mode. getSignatures reads the package's signatures,
 * md5Hex hashes each one, and reportSignatures sends one event per hash. When a lookup or a digest
 * fails, the error is reported with a file:line location and the result is null, which ends or
 * skips the reporting.
 */
package com.kk.poem.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.kk.poem.stats.Analytics;
import com.kk.poem.util.ErrorLogger;

import java.security.MessageDigest;

public class PackageSignatureChecker {

    public static void verifySignatures(Context context) {
        if (!ErrorLogger.isDebugMode()) {
            reportSignatures(context, context.getPackageName());
        }
    }

    private static void reportSignatures(Context context, String packageName) {
        Signature[] signatures = getSignatures(context, packageName);
        // A null result covers both an empty package name and a failed lookup.
        if (signatures == null || signatures.length == 0) {
            return;
        }

        for (int i = 0; i < signatures.length; ++i) {
            Signature signature = signatures[i];
            String md5 = md5Hex(signature.toByteArray());
            // A hash that failed is skipped, so the remaining signatures are still reported.
            if (TextUtils.isEmpty(md5)) {
                continue;
            }
            Analytics.onEventWithTwoParams(context, "package_signature", "package_name", packageName, "package_signature_md5", md5);
        }
    }

    private static Signature[] getSignatures(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }

        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return packageInfo == null ? null : packageInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            // Frame 0 of a fresh Throwable is this method itself, so the location gives this file
            // and the line of that statement.
            StackTraceElement st = (new Throwable()).getStackTrace()[0];
            String location = st.getFileName() + ":" + st.getLineNumber();
            Analytics.reportError(location, e.toString());
            return null;
        }
    }

    private static String md5Hex(byte[] value) {
        final char hexArray[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        String result = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(value);
            byte[] bytes = md5.digest();
            // MD5 gives 16 bytes, so the buffer holds 32 characters.
            char[] hexChars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                // Masking undoes Java's signed bytes; byte -1 becomes 255, whose nibbles 15 and 15
                // give "ff".
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            result = new String(hexChars);
        } catch (Exception e) {
            StackTraceElement st = (new Throwable()).getStackTrace()[0];
            String location = st.getFileName() + ":" + st.getLineNumber();
            Analytics.reportError(location, e.toString());
        }
        return result;
    }
}
