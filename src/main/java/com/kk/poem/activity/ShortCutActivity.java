/*
 * Acts as a launcher entry for another package: if that package is installed it is started,
 * otherwise a background thread copies the APK bundled in assets to storage and hands it to the
 * installer. Either way the activity closes itself at the end of onCreate, while the thread
 * carries on with the activity as its context and reports the install outcome to analytics.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.common.app.pkg.AppChecker;
import com.common.app.pkg.AppLauncher;
import com.kk.poem.stats.Analytics;
import com.kk.poem.util.AppGlobals;
import com.kk.poem.util.ApkInstaller;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShortCutActivity extends Activity {

    private static final String TARGET_PACKAGE = "com.kk.poem";
    /**
     * The same name serves as the asset read and as the file written under the apk directory.
     */
    private static final String APK_FILE_NAME = "kkpoem.apk";   //记录安装时的文件名

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //保存按下的当前实例状态为当前的bundle，调用super的OnCreate方法初始化实例状态的构造方法
        super.onCreate(savedInstanceState);
        if (AppChecker.isAppInstalled(this, TARGET_PACKAGE)) {
            AppLauncher.launchApp(this, TARGET_PACKAGE);
        } else {
            new InstallThread(this).start();
        }
        // With the default back handling this finishes the activity straight away, so no screen
        // stays up while the launch or install proceeds.
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        /**
         * [Important] 在各Activity的Resume事件中，需要调用此方法
         */
        Analytics.onResume(this);
        Analytics.onEvent(this, "shortcut_resume");
    }

    @Override
    protected void onPause() {
        /**
         * [Important] 在各Activity的Pause事件中，需要调用此方法
         */

        super.onPause();
        Analytics.onPause(this);
    }

    private class InstallThread extends Thread {

        private Context context; //上下文

        /**
         * 新建线程类要先用父类的方法初始化context状态
         * @param context
         */
        public InstallThread(Context context) {
            super();
            this.context = context;
        }

        //线程安装过程
        public void run() {
            super.run();
            String dir = AppGlobals.rootDir + "apk/"; //获取根目录
            File dirFile = new File(dir); //获取根目录文件的全路径
            //检查目录是否存在，不存在就创建
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            String apkPath = dir + APK_FILE_NAME; //存储apk文件的全路径
            File apkFile = new File(apkPath);
            // A leftover copy is removed here; copyAssetToFile checks again and gives up if
            // deletion fails.
            if (apkFile.exists()) {
                apkFile.delete();
            }

            if (copyAssetToFile(APK_FILE_NAME, apkPath)) {//复制assets下的kkpoem.apk到创建的文件夹
                // The analytics value is the installer's boolean as "true" or "false", or "Failed"
                // below when the copy did not succeed, giving three distinguishable outcomes.
                boolean result = ApkInstaller.install(context, apkPath);//调用ApkInstaller静态方法，执行安装操作
                Analytics.onEventWithParam(context, "install_normal",//安装进度
                        "install_normal_key", String.valueOf(result));
            } else {
                Analytics.onEventWithParam(this.context, //上下文
                        "install_normal", //安装状态
                        "install_normal_key", //安装键值
                        "Failed");//失败
            }
        }

        /**
         * 将assets下的安装文件复制到创建的文件夹
         *
         * @param fileName    assets目录下打包apk的名字
         * @param targetPath  创建的apk文件路径名字
         * @return 是否复制成功
         */
        private boolean copyAssetToFile(String fileName, String targetPath) {//参数为默认安装文件名和存入目标的文件名
            boolean ret = false;
            File f = new File(targetPath);
            // Returns false without copying when an existing file at the target cannot be deleted.
            if (f.exists()) {
                if (!f.delete()) {
                    return ret;
                }
            }

            try {
                // getAssets comes from the enclosing activity; input is buffered at 256 KiB,
                // output at 64 KiB, and data moves in 64 KiB chunks until read returns -1.
                BufferedInputStream in =
                        new BufferedInputStream(getAssets().open(fileName), 1024 * 256);//BufferedInputStream对InputStream进行缓存读取
                BufferedOutputStream out =
                        new BufferedOutputStream(new FileOutputStream(f), 1024 * 64);//BuffereOutputStream对InputStream进行缓存写入
                int readLen;
                byte[] buf = new byte[65536];
                while ((readLen = in.read(buf)) > 0) {
                    out.write(buf, 0, readLen);
                }
                in.close();
                out.close();
                ret = true;
            } catch (IOException e) {
                // Element 0 is this method's own frame, so the report names this file and the line
                // of this statement, with the exception text as detail.
                StackTraceElement ste = new Throwable().getStackTrace()[0];
                Analytics.reportError(
                        ste.getFileName()
                                + ":" + ste.getLineNumber(), e.toString());

                // The partly written APK is removed so a later run does not hand a truncated file
                // to the installer.
                f.delete();
            }
            return ret;
        }
    }
}
