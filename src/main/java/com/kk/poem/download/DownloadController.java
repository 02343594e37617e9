package com.kk.poem.download;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.kk.poem.annotation.ZhujieDatabase;
import com.kk.poem.data.PackageDataCache;
import com.kk.poem.data.beijing.BeijingDataCache;
import com.kk.poem.data.cipai.ChantDataCache;
import com.kk.poem.data.gelv.MetricDataCache;
import com.kk.poem.data.shangxi.AppreciationDataCache;
import com.kk.poem.data.yingwen.EnglishDataCache;
import com.kk.poem.data.yiwen.TranslationDataCache;
import com.kk.poem.provider.DownloadProvider;
import com.kk.poem.stats.Analytics;
import com.kk.poem.util.AppGlobals;
import com.kk.poem.util.AppInfo;
import com.kk.poem.util.ErrorLogger;
import com.kk.poem.util.HttpUtil;
import com.kk.poem.util.ValueHolder;

import org.json.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Starts, pauses and deletes the data packages (types 1 to 7) and answers their state. A package
 * is one SQLite file under the dict directory; PackageDownloader downloads its zip there and
 * unzips it into a temp file that is then renamed onto the database file.
 */
public class DownloadController {

    /**
     * The package type number is appended, so type 3 ends in "type=3".
     */
    private static final String PACKAGE_URL = "http://data.example/kkpoem/package.do?type=";

    /**
     * Appended to the database path to name the unzip target; isInstalling looks for this file.
     */
    private static final String UNZIP_SUFFIX = ".tmp";

    /**
     * Types whose package description is being requested, before PackageDownloader runs.
     */
    private static Set<Integer> sRequestingTypes = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * Filled by delete before its thread starts, and emptied just before delete_finished is sent.
     */
    private static Set<Integer> sDeletingTypes = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * Requests the package description on a background thread, records it, then runs
     * PackageDownloader. When the request fails the last recorded description is used; with none
     * the downloader reports a failed finish. A type already downloading is left to that download.
     */
    public static void download(Context context, final int type, final boolean background) {
        final String dbPath = getDbPath(type);
        // Types outside 1 to 7 are logged and no thread starts.
        if (dbPath == null) {
            ErrorLogger.logError(type);
            return;
        }
        // The application context, so the thread holds on to no activity.
        final Context appContext = context.getApplicationContext();
        // add fails while a request for this type is already running, so two quick calls start
        // only one thread.
        if (PackageDownloader.isDownloading(type) || !sRequestingTypes.add(type)) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // A failure is only reported; the download goes on with the last recorded
                    // description.
                    requestDescription(appContext, type);
                    // A temp file left by a failed unzip would make the type look installing.
                    new File(dbPath + UNZIP_SUFFIX).delete();
                    // Run on this thread, so the type counts as downloading without a gap.
                    new PackageDownloader(appContext, AppGlobals.rootDir + "dict/",
                            dbPath + UNZIP_SUFFIX, dbPath, type, isDownloaded(type), background).run();
                } finally {
                    // Removed even if the download throws; otherwise isDownloading would stay true
                    // for this type.
                    sRequestingTypes.remove(type);
                }
            }
        }.start();
    }

    /**
     * The package file is deleted on a background thread between the delete_start and
     * delete_finished broadcasts; the download record is left to the caller.
     */
    public static void delete(Context context, final int type) {
        final String dbPath = getDbPath(type);
        final Context appContext = context.getApplicationContext();
        // Added before the thread starts, so isDeleting is true as soon as this returns.
        sDeletingTypes.add(type);
        new Thread() {
            @Override
            public void run() {
                // Local broadcasts reach only receivers in this app.
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(appContext);
                Intent startIntent = new Intent("com.kk.poem.ts300.action.broadcast_delete_start");
                startIntent.putExtra("param_delete_type", type);
                manager.sendBroadcast(startIntent);

                // The open database is closed before its file goes away.
                closeDatabase(type);
                File file = new File(dbPath);
                AppInfo.deleteFile(file);
                // Success is judged by the file being gone.
                boolean deleted = !file.exists();
                Analytics.onEventWithParam(appContext, "local_package_delete",
                        "local_package_delete_key", String.valueOf(deleted));

                // Cleared before delete_finished goes out, so receivers already see isDeleting as
                // false.
                sDeletingTypes.remove(type);
                Intent finishedIntent = new Intent("com.kk.poem.ts300.action.broadcast_delete_finished");
                finishedIntent.putExtra("param_delete_type", type);
                finishedIntent.putExtra("param_delete_result", deleted);
                manager.sendBroadcast(finishedIntent);
            }
        }.start();
    }

    public static boolean isDeleting(int type) {
        return sDeletingTypes.contains(type);
    }

    /**
     * From the description request until PackageDownloader's run ends (unzip included).
     */
    public static boolean isDownloading(int type) {
        // The request set is checked because PackageDownloader is not yet running during the
        // description request.
        return sRequestingTypes.contains(type) || PackageDownloader.isDownloading(type);
    }

    /**
     * The unzip temp file exists only while PackageDownloader is unzipping.
     */
    public static boolean isInstalling(int type) {
        String dbPath = getDbPath(type);
        // A running download is required as well, so a leftover temp file alone does not count.
        return dbPath != null && PackageDownloader.isDownloading(type)
                && new File(dbPath + UNZIP_SUFFIX).exists();
    }

    public static boolean isDownloaded(int type) {
        // Type 1 is the notes package, held by ZhujieDatabase rather than by a PackageDataCache.
        if (type == 1) {
            return ZhujieDatabase.getInstance().isDbExists();
        }
        PackageDataCache cache = getCache(type);
        return cache != null && cache.isDbExists();
    }

    /**
     * The local package is older than the version this app needs.
     */
    public static boolean needsUpgrade(Context context, int type) {
        if (type == 1) {
            return ZhujieDatabase.getInstance().isUpdateNeeded();
        }
        PackageDataCache cache = getCache(type);
        return cache != null && cache.isUpdateNeeded();
    }

    /**
     * The server described a newer version (in the last recorded description) than the local
     * package has.
     */
    public static boolean hasNewVersion(Context context, int type) {
        DownloadProvider.DownloadInfo info = DownloadProvider.queryInfo(context, AppInfo.getTypeKey(type));
        // An empty key means no description was recorded. Example: a recorded version 2 over a
        // local version 1 is new; a missing or unopenable local file counts as version 0.
        return !TextUtils.isEmpty(info.key) && info.version > getLocalVersion(type);
    }

    /**
     * An unfinished download whose partial file PackageDownloader can resume: the file length
     * equals the recorded progress.
     */
    public static boolean hasPausedDownload(Context context, int type) {
        DownloadProvider.DownloadInfo info = DownloadProvider.queryInfo(context, AppInfo.getTypeKey(type));
        // Nothing is recorded, the download finished, or nothing was fetched yet, so there is
        // nothing to resume.
        if (TextUtils.isEmpty(info.key) || info.completed || info.downloadedSize <= 0) {
            return false;
        }
        // The partial file is named after the last path segment of the URL. A URL ending in
        // "/p3.zip" gives dict/p3.zip.
        String name = info.url.substring(info.url.lastIndexOf("/") + 1);
        File file = new File(AppGlobals.rootDir + "dict/" + name);
        return file.exists() && file.length() == info.downloadedSize;
    }

    /**
     * Only a running PackageDownloader can be paused; a description request still in progress
     * goes on.
     */
    public static void pauseDownload(Context context, int type) {
        if (PackageDownloader.isDownloading(type)) {
            PackageDownloader.pause(context, type);
        }
    }

    /**
     * GET package.do?type=N answers {"status":200,"data":{"type","version","url","md5","size"}}.
     * The progress of the recorded description is kept only when the new one is the same package
     * (same md5), so a partial file of another version is never resumed.
     */
    private static void requestDescription(Context context, int type) {
        ValueHolder<String> body = new ValueHolder<String>("");
        int status = HttpUtil.get(PACKAGE_URL + type, body);
        Analytics.onEventWithTwoParams(context, "request_package", "request_package_key",
                String.valueOf(status), "request_package_message", String.valueOf(type));
        // Any HTTP answer other than 200 leaves the recorded description unchanged.
        if (status != HttpURLConnection.HTTP_OK) {
            return;
        }

        try {
            JSONObject json = new JSONObject(body.value);
            // The body's own status is checked as well; any other value is logged and nothing is
            // saved.
            if (json.getInt("status") != 200) {
                ErrorLogger.log(body.value);
                return;
            }
            JSONObject data = json.getJSONObject("data");
            String key = AppInfo.getTypeKey(type);
            DownloadProvider.DownloadInfo old = DownloadProvider.queryInfo(context, key);
            DownloadProvider.DownloadInfo info = new DownloadProvider.DownloadInfo();
            info.key = key;
            // A missing or mistyped field throws, so nothing is saved and the old record stays.
            info.url = data.getString("url");
            info.md5 = data.getString("md5");
            info.size = data.getLong("size");
            info.version = data.getInt("version");
            // If old.md5 is null this is false, and the progress starts again from zero.
            if (info.md5.equalsIgnoreCase(old.md5)) {
                info.downloadedSize = old.downloadedSize;
                info.completed = old.completed;
            }
            DownloadProvider.saveInfo(context, info);
        } catch (Exception e) {
            StackTraceElement st = new Throwable().getStackTrace()[0];
            Analytics.reportError(st.getFileName() + ":" + st.getLineNumber(), e.toString());
        }
    }

    /**
     * The database file of a package type, or null for an unknown type.
     */
    private static String getDbPath(int type) {
        // Type 1 comes from ZhujieDatabase; types 2 to 7 come from getCache.
        if (type == 1) {
            ZhujieDatabase database = ZhujieDatabase.getInstance();
            return database.getDictDir() + database.getDbName();
        }
        PackageDataCache cache = getCache(type);
        return cache == null ? null : cache.getDictDir() + cache.getDbName();
    }

    /**
     * @return 本地数据包版本号，打不开时为 0
     */
    private static int getLocalVersion(int type) {
        if (type == 1) {
            return ZhujieDatabase.getInstance().getVersion();
        }
        PackageDataCache cache = getCache(type);
        return cache == null ? 0 : cache.getVersion();
    }

    private static void closeDatabase(int type) {
        if (type == 1) {
            ZhujieDatabase.getInstance().close();
        } else {
            getCache(type).close();
        }
    }

    /**
     * Types 2 to 7; type 1 is ZhujieDatabase.
     */
    private static PackageDataCache getCache(int type) {
        switch (type) {
            case 2:
                return BeijingDataCache.getInstance();
            case 3:
                return TranslationDataCache.getInstance();
            case 4:
                return AppreciationDataCache.getInstance();
            case 5:
                return EnglishDataCache.getInstance();
            case 6:
                return MetricDataCache.getInstance();
            case 7:
                return ChantDataCache.getInstance();
            default:
                return null;
        }
    }
}
