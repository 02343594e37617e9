/*
 * Catches uncaught exceptions and writes a plain-text crash report to the crash/ folder under
 * AppGlobals.rootDir when the SD card is available. It then hands the exception to the handler it
 * was built with. buildCrashReport gathers system, device, app, memory and storage figures through
 * the small getters and AppInfo, and stackTraceToString appends the trace with its causes.
 * writeFile saves the result under a time-stamped name. A failure while reporting is printed and
 * dropped, so the chaining step still runs.
 */
package com.kk.poem.stats;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.telephony.TelephonyManager;

import com.kk.poem.util.AppGlobals;
import com.kk.poem.util.AppInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Context context;
    /**
     * Receives the exception after the report; when null, the process is killed instead.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private static final String NEWLINE = "\n";
    private static final String TXT_SUFFIX = ".txt";

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable ex) {
        // Printed first, so the trace reaches the log even when building or writing the report
        // fails.
        ex.printStackTrace();
        try {
            // Without the SD card no report is made, and control goes straight to the chaining
            // below.
            if (AppInfo.isSdCardAvailable()) {
                StringBuilder builder = new StringBuilder(buildCrashReport(context));
                builder.append(stackTraceToString(ex));
                String path = AppGlobals.rootDir + "crash/";
                File crashDir = new File(path);
                if (!crashDir.exists()) {
                    // The result of mkdirs is not checked; if the folder is still missing, the
                    // FileOutputStream in writeFile fails and its IOException is printed there.
                    crashDir.mkdirs();
                }
                // The name is 14 digits of local date and time, an underscore, three digits of
                // milliseconds and ".txt", so reports sort by time.
                String fileName = path + generateFileName();
                writeFile(builder.toString(), fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oe) {
            // OutOfMemoryError is caught as well, since building the report allocates strings
            // while memory may already be short. Either way the code goes on to the handler below.
            oe.printStackTrace();
        }
        // Chaining comes last, so the wrapped handler starts only after the report attempt.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            // Without a wrapped handler the process ends itself, and System.exit follows
            // killProcess as a second way out.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

    }

    /**
     * Writes the full trace of ex, then a newline and the full trace of each cause in turn down
     * the getCause chain. On failure the partial text is dropped and an empty string is returned.
     */
    private String stackTraceToString(Throwable ex) {
        String result = "";
        PrintWriter writer = null;
        try {
            StringWriter sw = new StringWriter();
            writer = new PrintWriter(sw);
            ex.printStackTrace(writer);
            Throwable nextThrowable = ex.getCause();
            if (nextThrowable != null) {
                writer.append("\n");
            }
            while (nextThrowable != null) {
                nextThrowable.printStackTrace(writer);
                nextThrowable = nextThrowable.getCause();
            }
            result = sw.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
        return result;
    }


    /**
     * The header line is epoch milliseconds plus readable local time, followed by SystemInfo,
     * MachineInfo, AppInfo and StatusInfo sections, each ended by a blank line. Every size is
     * printed in bytes and again through AppInfo.formatSize.
     */
    private String buildCrashReport(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append("# " + System.currentTimeMillis() + "(" + getCurrentTime() + ")" + NEWLINE);
        builder.append("SystemInfo:" + NEWLINE);
        builder.append("Android Version: " + Build.VERSION.RELEASE + "(R" + Build.VERSION.SDK_INT + ")" + NEWLINE);
        builder.append("Display: " + Build.DISPLAY + NEWLINE);
        builder.append("FingerPrint: " + Build.FINGERPRINT + NEWLINE);
        builder.append("Type: " + Build.TYPE + NEWLINE);
        builder.append("BuildTime: " + Build.TIME + "(" + formatTime(Build.TIME) + ")" + NEWLINE + NEWLINE);
        builder.append("MachineInfo: " + NEWLINE);
        builder.append("Model: " + Build.MODEL + NEWLINE);
        builder.append("Manufacturer: " + Build.MANUFACTURER + NEWLINE);
        builder.append("DeviceId: " + getDeviceId(context) + NEWLINE);
        builder.append("Board: " + Build.BOARD + NEWLINE);
        builder.append("Device: " + Build.DEVICE + NEWLINE);
        builder.append("CPU ABI: " + Build.CPU_ABI + NEWLINE);
        builder.append("Hardware: " + Build.HARDWARE + NEWLINE);
        builder.append("Product: " + Build.PRODUCT + NEWLINE);
        builder.append("Resolution: " + getResolution(context) + NEWLINE + NEWLINE);
        builder.append("AppInfo: " + NEWLINE);
        builder.append("PackageName: " + context.getPackageName() + NEWLINE);
        builder.append("App Version: " + getAppVersion() + NEWLINE + NEWLINE);
        // maxMemory is the most heap the runtime will try to use, not the heap in use now.
        long heapSize = Runtime.getRuntime().maxMemory();
        long appMemory = getAppMemory(context);
        long systemAvailMemory = getSystemAvailMemory(context);
        long systemTotalMemory = getSystemTotalMemory();
        long innerPartitionAvail = AppInfo.getInnerAvailableSize();
        long innerPartitionTotal = AppInfo.getInnerTotalSize();
        long externalSdCardAvail = AppInfo.getExternalAvailableSize();
        long externalSdCardTotal = AppInfo.getExternalTotalSize();
        builder.append("StatusInfo: " + NEWLINE);
        builder.append("HeapSize: " + heapSize + " Bytes(" + AppInfo.formatSize(heapSize, 0) + ")" + NEWLINE);
        builder.append("AppMemory: " + appMemory + " Bytes(" + AppInfo.formatSize(appMemory, 2) + ")" + NEWLINE);
        builder.append("SystemAvailMemory: " + systemAvailMemory + " Bytes(" + AppInfo.formatSize(systemAvailMemory, 2) + ")" + NEWLINE);
        builder.append("SystemTotalMemory: " + systemTotalMemory + " Bytes(" + AppInfo.formatSize(systemTotalMemory, 2) + ")" + NEWLINE);
        builder.append("InnerPartitionAvail: " + innerPartitionAvail + " Bytes(" + AppInfo.formatSize(innerPartitionAvail, 2) + ")" + NEWLINE);
        builder.append("InnerPartitionTotal: " + innerPartitionTotal + " Bytes(" + AppInfo.formatSize(innerPartitionTotal, 2) + ")" + NEWLINE);
        builder.append("ExternalPartitionAvail: " + externalSdCardAvail + " Bytes(" + AppInfo.formatSize(externalSdCardAvail, 2) + ")" + NEWLINE);
        builder.append("ExternalPartitionTotal: " + externalSdCardTotal + " Bytes(" + AppInfo.formatSize(externalSdCardTotal, 2) + ")" + NEWLINE + NEWLINE);
        return builder.toString();
    }

    private String getCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        // A single S prints milliseconds without padding, so 7 ms appears as ".7" and 123 ms as
        // ".123".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        return format.format(calendar.getTime());
    }

    private String formatTime(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        return format.format(time);
    }

    /**
     * Needs phone-state permission on the device, and recent platforms refuse it to apps; then the
     * id is null, as when a device has none, and the report is still written.
     */
    private String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }


    private String getResolution(Context context) {
        int w = context.getResources().getDisplayMetrics().widthPixels;
        int h = context.getResources().getDisplayMetrics().heightPixels;
        // The larger side always comes first, so a 1080 by 1920 portrait screen and the same
        // screen in landscape both print "1920*1080".
        if (w >= h) {
            return String.valueOf(w) + "*" + String.valueOf(h);
        } else {
            return String.valueOf(h) + "*" + String.valueOf(w);
        }
    }

    private String getAppVersion() {
        return AppGlobals.versionName + "(R" + AppGlobals.versionCode + ")";
    }

    /**
     * PSS figures are in kB, so the sum is multiplied by 1024 to get bytes, as a long.
     */
    private long getAppMemory(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        // Only one pid is asked for, so the result has a single entry at index 0.
        Debug.MemoryInfo[] memInfoArray = manager.getProcessMemoryInfo(new int[]{pid});
        int dalvikUsage = memInfoArray[0].dalvikPss;
        int nativeUsage = memInfoArray[0].nativePss;
        int otherUsage = memInfoArray[0].otherPss;
        // Example: dalvik 20000, native 10000 and other 5000 kB sum to 35000, giving 35840000
        // bytes.
        return (dalvikUsage + nativeUsage + otherUsage) * 1024L;
    }

    private long getSystemAvailMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        // availMem is already in bytes, so no scaling is needed here, unlike the kB figures in the
        // other memory getters.
        return memoryInfo.availMem;
    }

    private long getSystemTotalMemory() {
        long result = 0;
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            // first line of /proc/meminfo holds MemTotal in kB
            result = Integer.valueOf(bufferedReader.readLine().split("\\s+")[1]) * 1024L;
            bufferedReader.close();
        } catch (IOException e) {
            // On an IOException the total stays 0 and the report still goes on.
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Overwrites any file of that name and encodes with the platform default charset. An
     * IOException is printed, and the report is lost without reaching the caller.
     */
    private void writeFile(String content, String fileName) {
        try {
            File file = new File(fileName);
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(content);
            osw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String generateFileName() {
        return new SimpleDateFormat("yyyyMMddHHmmss_SSS").format(new Date()) + TXT_SUFFIX;
    }

}
