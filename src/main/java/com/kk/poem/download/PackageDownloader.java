/*
 * Downloads one data package per module type on a background thread, checks its MD5, unzips it and
 * puts the result in place of the module's current data file. run drives the whole path: it
 * registers a DownloadState in the static map, reads the package record from DownloadProvider,
 * resumes or restarts the transfer through downloadPackage, then verifies the file, unzips it with
 * unzipPackage, renames it over the target and finally removes the state. The static map and the
 * shared lock let at most one download per type run at a time, and they let pause and
 * isDownloading on other threads reach a running download. Progress and results go out as local
 * broadcasts carrying the type and the upgrade and background flags.
 */
package com.kk.poem.download;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.kk.poem.data.beijing.BeijingDataCache;
import com.kk.poem.data.cipai.ChantDataCache;
import com.kk.poem.data.gelv.MetricDataCache;
import com.kk.poem.data.shangxi.AppreciationDataCache;
import com.kk.poem.data.yingwen.EnglishDataCache;
import com.kk.poem.data.yiwen.TranslationDataCache;
import com.kk.poem.annotation.ZhujieDatabase;
import com.kk.poem.provider.DownloadProvider;
import com.kk.poem.stats.Analytics;
import com.kk.poem.util.AppInfo;
import com.kk.poem.util.ErrorLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Each instance handles one package of one type; the work starts when the thread is started.
 */
public class PackageDownloader extends Thread {

    /**
     * The lock is this string constant, shared by every instance; it guards the check-and-register
     * step in run, the pause flag, isPaused and the removal at the end of run.
     */
    private static final String LOCK_NAME = "synchronized_name";
    /**
     * A 32768-byte buffer is used both for reading the network stream and for copying zip entries.
     */
    private static final int BUFFER_SIZE = 32768;
    private static final int MAX_PERCENT = 100;
    /**
     * Result codes returned by downloadPackage and switched on in run.
     */
    private static final int RESULT_SUCCESS = 1;
    /**
     * Paused leaves the partial file and its stored progress on disk so that a later run can
     * resume from them.
     */
    private static final int RESULT_PAUSED = 2;
    private static final int RESULT_FAILED = 3;

    /**
     * Maps a download type to the state of its running download; a key is present from the start
     * of run until its end, and that presence is what isDownloading reports.
     */
    private static Map<Integer, DownloadState> sDownloadStates = Collections.synchronizedMap(
            new HashMap<Integer, DownloadState>());
    /**
     * Set by the first constructor and then shared; pause sends through it, so at least one
     * instance must have been constructed before pause is called.
     */
    private static LocalBroadcastManager sBroadcastManager;

    /**
     * Used as a plain prefix with no separator added, so it must end with one: a dirPath of
     * "base/" and a file name "pkg.zip" give "base/pkg.zip".
     */
    private String mDirPath;
    /**
     * The single unzipped file is written to this path and then renamed to mTargetPath.
     */
    private String mUnzipPath;
    private String mTargetPath;
    private int mDownloadType;
    private Context mContext;
    private DownloadState mState;

    /**
     * paused is set by pause and polled by the read loop between chunks; upgrade and background
     * are copied into every broadcast, and background can be cleared by resume.
     */
    private class DownloadState {
        public boolean paused;
        public boolean background;
        public boolean upgrade;

        public DownloadState(boolean paused, boolean background, boolean upgrade) {
            this.paused = paused;
            this.background = background;
            this.upgrade = upgrade;
        }
    }

    /**
     * Only stores the arguments; nothing is downloaded until the thread is started, and paused
     * always begins false.
     */
    public PackageDownloader(Context context, String dirPath, String unzipPath, String targetPath,
            int type, boolean upgrade, boolean background) {
        mContext = context;
        mDirPath = dirPath;
        mUnzipPath = unzipPath;
        mTargetPath = targetPath;
        mDownloadType = type;
        mState = new DownloadState(false, background, upgrade);
        if (sBroadcastManager == null) {
            sBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        }
    }

    @Override
    public void run() {
        super.run();

        //If the download of the same module is already in progress, do not start the new one.
        // The check and the registration hold one lock, so of two threads only one gets through.
        // The state must be registered before any send*Broadcast call, because every broadcast
        // helper looks the state up in the map and sends nothing when it is absent.
        synchronized (LOCK_NAME) {
            // A second run for a type already in the map returns here without sending any
            // broadcast and without touching files.
            if (isDownloading(mDownloadType)) {
                return;
            }
            sDownloadStates.put(mDownloadType, mState);
        }

        StatisticsReporter.reset(mContext, mDownloadType);
        // The record for this type supplies the url, size, downloadedSize, md5 and key used below;
        // an empty key means there is no package to fetch and the run only reports failure.
        DownloadProvider.DownloadInfo dinfo = DownloadProvider.queryInfo(
                mContext, AppInfo.getTypeKey(mDownloadType));
        sendStartBroadcast();
        logStartEvent(mDownloadType);

        // The directory is created first so that the output stream can create the package file
        // inside it.
        File dir = new File(mDirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (!TextUtils.isEmpty(dinfo.key)) {
            int result = RESULT_FAILED;
            String url = dinfo.url;
            // The file name is the URL's text after its last slash, for example "a/b/pkg.zip"
            // gives "pkg.zip".
            String name = url.substring(url.lastIndexOf("/") + 1, url.length());
            String path = mDirPath + name;
            File file = new File(path);
            // A missing file counts as length 0, which always leads to a fresh download.
            long size = file.exists() ? file.length() : 0;
            // A download is resumed only when the local file length equals dinfo.downloadedSize; it
            // counts as already complete only when that length also equals dinfo.size. Any other
            // length restarts from byte 0 and overwrites the file.
            if (size > 0 && size == dinfo.downloadedSize) {
                // With dinfo.size 10000 and downloadedSize 4000, a local file of 4000 bytes
                // resumes from byte 4000, while a file of 3900 bytes restarts from 0.
                if (size == dinfo.size) {
                    // A file that is already complete skips the network but still goes through the
                    // MD5 check below.
                    result = RESULT_SUCCESS;
                } else {
                    result = downloadPackage(url, mDownloadType, path, size);
                }
            } else {
                result = downloadPackage(url, mDownloadType, path, 0);
            }

            if (result == RESULT_SUCCESS) {
                String errorMessage = "";
                String md5 = "";
                if (file.exists()) {
                    md5 = AppInfo.getFileMd5(path);
                } else {
                    md5 = "File Not Found";
                }

                // On an empty or mismatched digest the file is deleted so the next run starts from
                // byte 0, and the result becomes failed; the error message records the path and
                // the computed digest.
                if (TextUtils.isEmpty(md5) || !md5.equalsIgnoreCase(dinfo.md5)) {
                    file.delete();
                    result = RESULT_FAILED;
                    errorMessage = path + "(" + md5 + ")";
                    Analytics.onEventWithParam(mContext, "download_md5_calc_failed3",
                            "download_md5_calc_failed_key", errorMessage);
                }
            }

            switch (result) {
                case RESULT_SUCCESS:
                    boolean unzipResult = false;
                    // The download is reported as finished before unzipping starts, so listeners
                    // see a successful download even when the unzip or rename later fails.
                    sendFinishedBroadcast(true);
                    sendUnzipStartBroadcast();
                    // Types 1 to 7 are the ones unzipped; any other type leaves unzipResult false,
                    // so the steps below treat it as a failed unzip.
                    switch (mDownloadType) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            unzipResult = unzipPackage(path, mUnzipPath);
                            break;
                        default:
                            ErrorLogger.logError(mDownloadType);
                            break;
                    }

                    // The downloaded zip is removed whether or not the unzip worked; only the
                    // unzipped file is kept.
                    file.delete();
                    if (unzipResult) {
                        File unzippedFile = new File(mUnzipPath);
                        File target = new File(mTargetPath);
                        boolean deleted = false;
                        if (target.exists()) {
                            // The module's open database or cache is closed before its file is
                            // deleted so that nothing keeps reading files that are being removed.
                            clearModuleData(mDownloadType);
                            deleted = AppInfo.deleteFile(target);
                            Analytics.onEventWithParam(mContext, "local_package_delete",
                                    "local_package_delete_key", String.valueOf(deleted));
                        }
                        // The new data is put in place by renaming the unzipped file over the
                        // target. If the delete above failed, the rename can fail, and the result
                        // then counts as a failed unzip.
                        unzipResult = unzippedFile.renameTo(target);
                        Analytics.onEventWithParam(mContext, "local_package_rename",
                                "local_package_rename_key", String.valueOf(unzipResult));
                    }
                    sendUnzipFinishedBroadcast(unzipResult);

                    // Success marks the package as installed; failure resets stored progress to 0
                    // and the flag to false, so the next run downloads from the start.
                    if (unzipResult) {
                        DownloadProvider.updateFlag(mContext, dinfo.key, true);
                        logFinishEvent(mDownloadType);
                    } else {
                        DownloadProvider.updateProgress(mContext, dinfo.key, 0);
                        DownloadProvider.updateFlag(mContext, dinfo.key, false);
                    }
                    break;
                // No finished broadcast is sent on pause; the partial file and its stored progress
                // stay, and the state is still removed below so a new run can resume.
                case RESULT_PAUSED:
                    //Download is paused now.
                    break;
                case RESULT_FAILED:
                    sendFinishedBroadcast(false);
                    break;
                default:
                    ErrorLogger.logError(result);
                    break;
            }
        } else {
            sendFinishedBroadcast(false);
        }

        // Removing the state makes isDownloading false again and turns every broadcast helper into
        // a no-op; this runs on every path that got past the registration.
        synchronized (LOCK_NAME) {
            sDownloadStates.remove(mDownloadType);
        }
    }

    /**
     * Reports whether a run of this type is registered, not whether it is paused; a paused run
     * stays registered until its run method ends.
     */
    public static boolean isDownloading(int downloadType) {
        boolean downloading;

        synchronized (LOCK_NAME) {
            DownloadState state = sDownloadStates.get(downloadType);
            if (state != null) {
                downloading = true;
            } else {
                downloading = false;
            }
        }

        return downloading;
    }

    /**
     * The flag is read by isPaused before each chunk is written, so the download stops after the
     * current read returns; the pause broadcast is sent even when no download of that type is
     * running.
     */
    public static void pause(Context context, int downloadType) {
        synchronized (LOCK_NAME) {
            DownloadState state = sDownloadStates.get(downloadType);
            if (state != null) {
                state.paused = true;
            }
        }

        Intent intent = new Intent("com.kk.poem.ts300.action.broadcast_download_pause");
        intent.putExtra("param_download_type", downloadType);
        sBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only clears the background flag of a running download, so its later broadcasts report
     * background as false; it neither starts a download nor changes the paused flag.
     */
    public static void resume(int downloadType) {
        synchronized (LOCK_NAME) {
            DownloadState state = sDownloadStates.get(downloadType);
            if (state != null) {
                state.background = false;
            }
        }
    }

    /**
     * Sends a GET with a Range header when startPos is above 0, writes from the start with a
     * FileOutputStream when it is 0, or with a RandomAccessFile positioned at startPos otherwise,
     * and returns success only when the bytes received reach the content length plus startPos.
     */
    private int downloadPackage(String url, int downloadType, String localPath, long startPos) {
        int result = RESULT_FAILED;

        try {
            URL downloadUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
            conn.setRequestMethod("GET");
            if (startPos > 0) {
                conn.setRequestProperty("Range", "bytes=" + startPos + "-");
            }
            // Only the connect timeout is set here; the read timeout is left unset.
            conn.setConnectTimeout(30000);

            int responseCode = conn.getResponseCode();
            Analytics.onEventWithParam(mContext, "download_package_request",
                    "download_package_request_key", String.valueOf(responseCode));

            // Any other response code leaves the result failed without touching the local file.
            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                InputStream inputStream = conn.getInputStream();

                //Prepare to save the file.
                FileOutputStream fos = null;
                RandomAccessFile raf = null;
                if (startPos == 0) {
                    fos = new FileOutputStream(localPath);
                } else {
                    raf = openRandomAccessFile(localPath, startPos);
                }

                long currentPosition = startPos;
                int readLen = 0;
                int percent = 0;
                int maxPercent = 0;
                byte[] buffer = new byte[BUFFER_SIZE];
                // This is the length of this response's body, which is the remaining bytes when a
                // range was requested; a length of 0 or an unknown length skips the loop and the
                // result stays failed.
                int totalSize = conn.getContentLength();
                if (totalSize > 0) {
                    while ((readLen = inputStream.read(buffer)) != -1) {
                        //Temporary pause download.
                        if (isPaused(downloadType)) {
                            result = RESULT_PAUSED;
                            break;
                        }

                        if (startPos == 0) {
                            fos.write(buffer, 0, readLen);
                        } else {
                            raf.write(buffer, 0, readLen);
                        }
                        currentPosition += readLen;
                        // Progress is stored after every chunk as an absolute byte count; this is
                        // the downloadedSize that run later compares with the file length.
                        DownloadProvider.updateProgress(mContext, AppInfo.getTypeKey(downloadType), (int) currentPosition);

                        // If the stream ends before this total is reached, the result stays
                        // failed.
                        if (currentPosition == totalSize + startPos) {
                            result = RESULT_SUCCESS;
                        }

                        // Resuming at 4000 with a content length of 6000, after 3000 more bytes
                        // currentPosition is 7000 and the percent is 7000 * 100 / 10000 = 70.
                        percent = (int) (currentPosition * 100 / (totalSize + startPos));
                        // A step broadcast goes out only when the whole percent rises, so there is
                        // one per new percent value.
                        if (percent > maxPercent) {
                            maxPercent = percent;
                            sendStepBroadcast(percent);
                        }
                    }
                }

                //Close the random access file or the file output stream.
                if (startPos == 0) {
                    fos.flush();
                    fos.close();
                } else {
                    raf.close();
                }

                inputStream.close();
            }
        } catch (Exception e) {
            // Frame 0 of a fresh Throwable is this method at this line, so the report names this
            // catch site.
            StackTraceElement st = new Throwable().getStackTrace()[0];
            Analytics.reportError(st.getFileName() + ":" + st.getLineNumber(),
                    e.toString());
            Analytics.onEventWithTwoParams(mContext, "download_package_request",
                    "download_package_request_key", "-1",
                    "download_package_message", e.toString());
            // Any exception, including one thrown while writing or closing, turns the result into
            // failed.
            result = RESULT_FAILED;
        }

        return result;
    }

    /**
     * Every file entry is written to targetPath itself, not below it, so with several entries
     * each one replaces the last and only the final entry is left.
     */
    private boolean unzipPackage(String zipFile, String targetPath) {
        boolean result = false;

        try {
            ZipFile zip = new ZipFile(zipFile);
            // The total uncompressed size of all file entries is the denominator for the percent;
            // with entries of 3000 and 1000 bytes, 2000 bytes copied give 50.
            long totalSize = getTotalSize(zip);
            long currentPosition = 0;
            int percent = 0;
            int maxPercent = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            ZipEntry entry = null;

            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    // Every file entry is written to the same target path.
                    File file = new File(targetPath);
                    // The earlier file at the target path is removed before the next entry is
                    // written.
                    if (file.exists()) {
                        file.delete();
                    }

                    //Initialize the streams.
                    OutputStream outputStream = new BufferedOutputStream(
                            new FileOutputStream(file));
                    InputStream inputStream = new BufferedInputStream(
                            zip.getInputStream(entry));

                    //Read data from the zip file and save them to the local file.
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int readLen = 0;
                    while ((readLen = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, readLen);
                        currentPosition += readLen;
                        // currentPosition is not reset between entries, so the percent covers the
                        // whole archive.
                        percent = (int) (currentPosition * 100 / totalSize);
                        if (percent > maxPercent) {
                            maxPercent = percent;
                            sendUnzipStepBroadcast(percent);
                        }
                    }

                    //Close the streams.
                    inputStream.close();
                    outputStream.flush();
                    outputStream.close();
                }
            }
            zip.close();
            // True is reached only when every entry was copied without an exception.
            result = true;
        } catch (Exception e) {
            StackTraceElement st = new Throwable().getStackTrace()[0];
            Analytics.reportError(st.getFileName() + ":" + st.getLineNumber(),
                    e.toString());
            result = false;
        }

        return result;
    }

    /**
     * Writes each file entry into targetFolder under the last segment of its name, so directories
     * inside the archive are flattened and entries with the same last segment replace each other;
     * directory entries only make sure targetFolder exists; the progress and the result work as in
     * unzipPackage.
     */
    private boolean unzipEntries(String zipFile, String targetFolder) {
        boolean result = false;
        try {
            ZipFile zip = new ZipFile(zipFile);
            long totalSize = getTotalSize(zip);
            long currentPosition = 0;
            int percent = 0;
            int maxPercent = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            ZipEntry entry = null;
            String name = null;
            String path = null;
            File file = null;

            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                if (entry.isDirectory()) {
                    file = new File(targetFolder);
                    file.mkdirs();
                    continue;
                }

                name = getFileName(entry.getName());
                // An entry named "data/sub/a.db" is written to targetFolder + "/a.db".
                path = targetFolder + "/" + name;
                file = new File(path);
                if (file.exists()) {
                    file.delete();
                }

                //Initialize the streams.
                OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
                InputStream inputStream = new BufferedInputStream(zip.getInputStream(entry));

                //Read data from the zip file and save them to the local files.
                byte[] buffer = new byte[BUFFER_SIZE];
                int readLen = 0;
                while ((readLen = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, readLen);
                    currentPosition += readLen;
                    percent = (int) (currentPosition * 100 / totalSize);
                    if (percent > maxPercent) {
                        maxPercent = percent;
                        sendUnzipStepBroadcast(percent);
                    }
                }

                //Close the streams.
                inputStream.close();
                outputStream.flush();
                outputStream.close();
            }
            zip.close();
            result = true;
        } catch (Exception e) {
            StackTraceElement st = new Throwable().getStackTrace()[0];
            Analytics.reportError(st.getFileName() + ":" + st.getLineNumber(),
                    e.toString());
            result = false;
        }

        return result;
    }

    /**
     * Returns false when no state is registered for the type, for example after its run has ended.
     */
    private boolean isPaused(int downloadType) {
        synchronized (LOCK_NAME) {
            boolean paused = false;

            DownloadState state = sDownloadStates.get(downloadType);
            if (state != null) {
                paused = state.paused;
            }
            return paused;
        }
    }

    /**
     * Returns the text after the last '/', or the whole string when it has none, because
     * lastIndexOf then gives -1 and the substring starts at 0.
     */
    private String getFileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1, url.length());
    }

    /**
     * Opens the file for reading and writing, creating it if it is absent, and moves to pos so
     * that writes continue after the bytes already there; on an error it reports it and returns
     * null.
     */
    private RandomAccessFile openRandomAccessFile(String file, long pos) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(new File(file), "rw");
            raf.seek(pos);
        } catch (FileNotFoundException e) {
            StackTraceElement st = new Throwable().getStackTrace()[0];
            Analytics.reportError(st.getFileName() + ":" + st.getLineNumber(),
                    e.toString());
            raf = null;
        } catch (IOException e) {
            StackTraceElement st = new Throwable().getStackTrace()[0];
            Analytics.reportError(st.getFileName() + ":" + st.getLineNumber(),
                    e.toString());
            raf = null;
        }

        return raf;
    }

    /**
     * Sums the sizes of the file entries only; directory entries are skipped.
     */
    private long getTotalSize(ZipFile zip) {
        Enumeration<? extends ZipEntry> entries = zip.entries();
        ZipEntry entry = null;
        long totalSize = 0;

        while (entries.hasMoreElements()) {
            entry = entries.nextElement();
            if (!entry.isDirectory()) {
                totalSize += entry.getSize();
            }
        }

        return totalSize;
    }

    /**
     * Closes the instance that holds the data of this type before its file is deleted, using the
     * same numbering 1 to 7 as run and the analytics events.
     */
    private void clearModuleData(int moduleType) {
        switch (moduleType) {
            case 1:
                ZhujieDatabase.getInstance().close();
                break;
            case 2:
                BeijingDataCache.getInstance().close();
                break;
            case 3:
                TranslationDataCache.getInstance().close();
                break;
            case 4:
                AppreciationDataCache.getInstance().close();
                break;
            case 5:
                EnglishDataCache.getInstance().close();
                break;
            case 6:
                MetricDataCache.getInstance().close();
                break;
            case 7:
                ChantDataCache.getInstance().close();
                break;
            default:
                ErrorLogger.logError(moduleType);
                break;
        }
    }

    /**
     * Each of the six broadcast helpers looks the state up again and sends nothing once it has
     * been removed; download broadcasts use the param_download_* extras and unzip broadcasts use
     * the param_unzip_* extras.
     */
    private void sendStartBroadcast() {
        DownloadState state = sDownloadStates.get(mDownloadType);
        if (state != null) {
            Intent intent = new Intent("com.kk.poem.ts300.action.broadcast_download_start");
            intent.putExtra("param_download_type", mDownloadType);
            intent.putExtra("param_download_upgrade", state.upgrade);
            intent.putExtra("param_download_background", state.background);
            sBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * step is a whole percent between 0 and 100 of the full package, counting bytes from an
     * earlier resumed run.
     */
    private void sendStepBroadcast(int step) {
        DownloadState state = sDownloadStates.get(mDownloadType);
        if (state != null) {
            Intent intent = new Intent("com.kk.poem.ts300.action.broadcast_download_step");
            intent.putExtra("param_download_type", mDownloadType);
            intent.putExtra("param_download_step", step);
            intent.putExtra("param_download_upgrade", state.upgrade);
            intent.putExtra("param_download_background", state.background);
            sBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * On the success path this goes out before unzipping, so success here covers only the download
     * and the MD5 check.
     */
    private void sendFinishedBroadcast(boolean success) {
        DownloadState state = sDownloadStates.get(mDownloadType);
        if (state != null) {
            Intent intent = new Intent("com.kk.poem.ts300.action.broadcast_download_finished");
            intent.putExtra("param_download_type", mDownloadType);
            intent.putExtra("param_download_result", success);
            intent.putExtra("param_download_upgrade", state.upgrade);
            intent.putExtra("param_download_background", state.background);
            sBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sent before the type switch in run, so it goes out even for a type that is not unzipped.
     */
    private void sendUnzipStartBroadcast() {
        DownloadState state = sDownloadStates.get(mDownloadType);
        if (state != null) {
            Intent intent = new Intent("com.kk.poem.ts300.action.broadcast_unzip_start");
            intent.putExtra("param_unzip_type", mDownloadType);
            intent.putExtra("param_unzip_upgrade", state.upgrade);
            intent.putExtra("param_unzip_background", state.background);
            sBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * percent covers all entries of the archive together.
     */
    private void sendUnzipStepBroadcast(int percent) {
        DownloadState state = sDownloadStates.get(mDownloadType);
        if (state != null) {
            Intent intent = new Intent("com.kk.poem.ts300.action.broadcast_unzip_step");
            intent.putExtra("param_unzip_type", mDownloadType);
            intent.putExtra("param_unzip_step", percent);
            intent.putExtra("param_unzip_upgrade", state.upgrade);
            intent.putExtra("param_unzip_background", state.background);
            sBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * success covers both the unzip and the rename over the target.
     */
    private void sendUnzipFinishedBroadcast(boolean success) {
        DownloadState state = sDownloadStates.get(mDownloadType);
        if (state != null) {
            Intent intent = new Intent("com.kk.poem.ts300.action.broadcast_unzip_finished");
            intent.putExtra("param_unzip_type", mDownloadType);
            intent.putExtra("param_unzip_result", success);
            intent.putExtra("param_unzip_upgrade", state.upgrade);
            intent.putExtra("param_unzip_background", state.background);
            sBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sends one analytics event per known type 1 to 7; any other type is passed to the error
     * logger.
     */
    private void logStartEvent(int downloadType) {
        switch (downloadType) {
            case 1:
                Analytics.onEvent(mContext, "download_zhujie_start");
                break;
            case 2:
                Analytics.onEvent(mContext, "download_beijing_start");
                break;
            case 3:
                Analytics.onEvent(mContext, "download_yiwen_start");
                break;
            case 4:
                Analytics.onEvent(mContext, "download_shangxi_start");
                break;
            case 5:
                Analytics.onEvent(mContext, "download_yingwen_start");
                break;
            case 6:
                Analytics.onEvent(mContext, "download_gelv_start");
                break;
            case 7:
                Analytics.onEvent(mContext, "download_cipai_start");
                break;
            default:
                ErrorLogger.logError(downloadType);
                break;
        }
    }

    /**
     * Called only after the unzip and the rename have both succeeded.
     */
    private void logFinishEvent(int downloadType) {
        switch (downloadType) {
            case 1:
                Analytics.onEvent(mContext, "download_zhujie_finish");
                break;
            case 2:
                Analytics.onEvent(mContext, "download_beijing_finish");
                break;
            case 3:
                Analytics.onEvent(mContext, "download_yiwen_finish");
                break;
            case 4:
                Analytics.onEvent(mContext, "download_shangxi_finish");
                break;
            case 5:
                Analytics.onEvent(mContext, "download_yingwen_finish");
                break;
            case 6:
                Analytics.onEvent(mContext, "download_gelv_finish");
                break;
            case 7:
                Analytics.onEvent(mContext, "download_cipai_finish");
                break;
            default:
                ErrorLogger.logError(downloadType);
                break;
        }
    }

    /**
     * Returns a snapshot copy, taken under the map's lock, so a download starting or ending at the
     * same time does not disturb it.
     */
    public static List<Integer> getDownloadingTypes() {
        List<Integer> downloadingTypes = new ArrayList<Integer>();
        Set<Integer> types = sDownloadStates.keySet();
        // Iterating over a view of a synchronized map needs the map itself held, which is the lock
        // its own methods use.
        synchronized (sDownloadStates) {
            for (Integer type : types) {
                downloadingTypes.add(type);
            }
        }
        return downloadingTypes;
    }
}
