/*
 * Provides the screen for managing three content packages, types 1, 3 and 4, each shown as a row.
 * On this screen the user can download, pause, resume, upgrade, delete and move them to another
 * storage root, and can switch automatic download on or off. onCreate binds every view by resource
 * name, attaches listeners, registers a local broadcast receiver and draws each row from
 * DownloadController queries. After that, rows change mostly through broadcasts:
 * DownloadStatusReceiver stores a per-package percentage in the progress fields and redraws the
 * row through applyPackageViewState. User actions pass a network check, and on mobile data a
 * confirmation dialog, before calling DownloadController. Moving the root runs in PackageMoveTask,
 * which copies the package directory, stores the new root and broadcasts a restart request.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.kk.poem.download.DownloadController;
import com.kk.poem.provider.DownloadProvider;
import com.kk.poem.provider.PreferenceHelper;
import com.kk.poem.stats.Analytics;
import com.kk.poem.util.AppConstants;
import com.kk.poem.util.AppGlobals;
import com.kk.poem.util.AppInfo;
import com.kk.poem.util.ErrorLogger;
import com.kk.poem.util.FontUtil;
import com.kk.poem.util.NetworkUtil;
import com.kk.poem.util.StorageUtils;
import com.kk.poem.util.StorageUtils.StorageVolume;
import com.kk.poem.view.AlertDialogView;
import com.kk.poem.view.LoadingDialogView;
import com.kk.poem.view.SdCardPathDialog;
import com.kk.poem.view.SdCardPathDialog.PathSelectListener;

import java.io.File;
import java.util.List;

/**
 * The activity is its own click, checked-change and path-selection listener, so onClick tells
 * actions apart by comparing the clicked view with the bound fields rather than by id.
 */
public class DownloadActivity extends Activity implements OnClickListener, OnCheckedChangeListener,
    PathSelectListener {

  /**
   * Raw step value passed when a download or unzip starts; it still goes through AppInfo's
   * conversion before it is shown.
   */
  private static final int PROGRESS_ZERO = 0;

  /**
   * The states are only compared for equality in a switch, never masked, so any new state just
   * needs a value different from all of these.
   */
  private static final int STATE_IDLE = 1;

  /**
   * The only state in which the progress bar and step text are clickable, which is what lets a tap
   * on them pause the download.
   */
  private static final int STATE_DOWNLOADING = 2;

  /**
   * Shows only the continue button, which leads to resumeDownload.
   */
  private static final int STATE_PAUSED = 3;

  /**
   * applyPackageViewState leaves every control as it is for this value.
   */
  private static final int STATE_HIDDEN = 4;

  /**
   * Drawn like downloading, but with the bar and text not clickable, so an unzip can't be paused
   * from this screen.
   */
  private static final int STATE_UNZIPPING = 6;

  /**
   * One of the two states that make the row long-clickable, which is the only way to reach the
   * delete prompt.
   */
  private static final int STATE_DONE = 7;

  /**
   * Shows only the delete spinner and turns off long-click, so a second delete can't be started
   * from the row.
   */
  private static final int STATE_DELETING = 9;

  /**
   * Long-clickable like STATE_DONE, and also shows the upgrade button, which leads to
   * startDownload.
   */
  private static final int STATE_UPGRADE = 10;

  /**
   * Cached in onCreate. Every layout, view id and string on this page is resolved by name through
   * getIdentifier, so renaming a resource breaks only at runtime.
   */
  private Resources resources;

  private ImageButton closeButton;

  private TextView titleText;

  private ToggleButton autoDownloadToggle;

  private TextView autoDownloadText;

  private TextView autoDownloadDetailText;

  private RelativeLayout downloadPathLayout;

  private TextView downloadPathText;

  private TextView sdcardUsageText;

  private TextView packageManageText;

  private TextView packageManageDetailText;

  private View zhujieLayout;

  private TextView zhujieText;

  private TextView zhujieDetailText;

  private TextView zhujieDetailSizeText;

  private TextView zhujieStatusText;

  private ImageView zhujieDownloadButton;

  private ProgressBar zhujieDownloadProgress;

  private TextView zhujieDownloadStepText;

  private ProgressBar zhujieDeleteProgress;

  private ImageView zhujieContinueButton;

  private ImageView zhujieUpgradeButton;

  /**
   * Percentage shown in the zhujie step text; -1 means unknown and shows as empty text. Only the
   * set and reset helpers write it, and refreshZhujieView reads it.
   */
  private int zhujieProgress = -1;

  private View yiwenLayout;

  private TextView yiwenText;

  private TextView yiwenDetailText;

  private TextView yiwenDetailSizeText;

  private TextView yiwenStatusText;

  private ImageView yiwenDownloadButton;

  private ProgressBar yiwenDownloadProgress;

  private TextView yiwenDownloadStepText;

  private ProgressBar yiwenDeleteProgress;

  private ImageView yiwenContinueButton;

  private ImageView yiwenUpgradeButton;

  /**
   * Same role and -1 convention as zhujieProgress, for type 3.
   */
  private int yiwenProgress = -1;

  private View shangxiLayout;

  private TextView shangxiText;

  private TextView shangxiDetailText;

  private TextView shangxiDetailSizeText;

  private TextView shangxiStatusText;

  private ImageView shangxiDownloadButton;

  private ProgressBar shangxiDownloadProgress;

  private TextView shangxiDownloadStepText;

  private ProgressBar shangxiDeleteProgress;

  private ImageView shangxiContinueButton;

  private ImageView shangxiUpgradeButton;

  /**
   * Same role and -1 convention as zhujieProgress, for type 4.
   */
  private int shangxiProgress = -1;

  /**
   * Created on the application context; it carries both the status receiver and the restart
   * broadcast sent by PackageMoveTask.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Kept so onDestroy can unregister the same instance it registered.
   */
  private DownloadStatusReceiver downloadReceiver;

  /**
   * The order matters. bindViews must come first because every later step uses the fields.
   * bindListeners must come before refreshAllViews, because attaching a click or long-click
   * listener makes an Android view clickable, and only the later redraw sets clickability to match
   * each row's state.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    resources = getResources();
    // The layout is found by name; if the name doesn't resolve, setContentView receives 0 and the
    // screen cannot be built.
    setContentView(resources.getIdentifier("download", "layout", getPackageName()));
    bindViews();
    bindListeners();
    registerDownloadReceiver();
    refreshAllViews();
  }

  /**
   * Opens an analytics session and logs a page event on every return to the foreground, and not
   * only on first creation.
   */
  @Override
  protected void onResume() {
    super.onResume();
    Analytics.onResume(this);
    Analytics.onEvent(this, "download_page_resume");
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Closes the analytics session opened in onResume.
    Analytics.onPause(this);
  }

  @Override
  protected void onDestroy() {
    // The receiver lives from onCreate to here, not just while resumed, so rows keep updating
    // while the page is in the background.
    unregisterDownloadReceiver();
    super.onDestroy();
  }

  /**
   * Download buttons go through confirmDownload, continue buttons through resumeDownload, progress
   * bars and step texts pause, and upgrade buttons go through startDownload. Each maps its row to
   * package type 1, 3 or 4.
   */
  @Override
  public void onClick(View v) {
    if (v.equals(closeButton)) {
      finish();
    } else if (v.equals(downloadPathLayout)) {
      // The storage picker is offered only from API level 14; older systems get a toast and
      // nothing else happens.
      if (Build.VERSION.SDK_INT < 14) {
        int tipId = resources.getIdentifier("sdcard_system_too_old", "string", getPackageName());
        Toast.makeText(this, tipId, Toast.LENGTH_SHORT).show();
        return;
      }
      List<StorageVolume> storageVolumes = StorageUtils.listStorageVolumes(this);
      // With zero or one storage volume there is nothing to switch to, so a toast is shown instead
      // of the dialog.
      if (storageVolumes.size() <= 1) {
        int tipId = resources.getIdentifier("sdcard_only_one_prompt", "string", getPackageName());
        Toast.makeText(this, tipId, Toast.LENGTH_SHORT).show();
        return;
      }
      // The dialog reports the user's choice back through onPathSelected, since this activity is
      // set as its listener.
      SdCardPathDialog dialog = new SdCardPathDialog(this, storageVolumes);
      dialog.setListener(this);
      dialog.show();
    } else if (v.equals(zhujieDownloadButton)) {
      confirmDownload(1, this);
    } else if (v.equals(yiwenDownloadButton)) {
      confirmDownload(3, this);
    } else if (v.equals(shangxiDownloadButton)) {
      confirmDownload(4, this);
    } else if (v.equals(zhujieContinueButton)) {
      resumeDownload(1);
    } else if (v.equals(yiwenContinueButton)) {
      resumeDownload(3);
    } else if (v.equals(shangxiContinueButton)) {
      resumeDownload(4);
    } else if (v.equals(zhujieDownloadProgress) || v.equals(zhujieDownloadStepText)) {
      DownloadController.pauseDownload(this, 1);
    } else if (v.equals(yiwenDownloadProgress) || v.equals(yiwenDownloadStepText)) {
      DownloadController.pauseDownload(this, 3);
    } else if (v.equals(shangxiDownloadProgress) || v.equals(shangxiDownloadStepText)) {
      DownloadController.pauseDownload(this, 4);
    } else if (v.equals(zhujieUpgradeButton)) {
      startDownload(1);
    } else if (v.equals(yiwenUpgradeButton)) {
      startDownload(3);
    } else if (v.equals(shangxiUpgradeButton)) {
      startDownload(4);
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The toggle already holds isChecked here, and CompoundButton ignores a setChecked with an
    // unchanged value, so the real effect is persisting the choice.
    if (buttonView.equals(autoDownloadToggle)) {
      autoDownloadToggle.setChecked(isChecked);
      PreferenceHelper.setAutoDownload(this, isChecked);
    }
    // Logged on every call of this callback, including calls caused by refreshAllViews setting the
    // stored value.
    Analytics.onEvent(this, "download_page_wifi_auto");
  }

  /**
   * Each lookup turns a resource name into an id and casts the found view. The cast must match the
   * widget type in the layout, or the page fails with a ClassCastException during onCreate.
   */
  private void bindViews() {
    closeButton = (ImageButton) findViewById(resources.getIdentifier(
        "setting_close_button_id", "id", getPackageName()));
    titleText = (TextView) findViewById(resources.getIdentifier("text_title", "id",
        getPackageName()));
    autoDownloadToggle = (ToggleButton) findViewById(resources.getIdentifier(
        "toggle_download_auto", "id", getPackageName()));
    autoDownloadText = (TextView) findViewById(resources.getIdentifier(
        "text_auto_download", "id", getPackageName()));
    autoDownloadDetailText = (TextView) findViewById(resources.getIdentifier(
        "text_auto_download_detail", "id", getPackageName()));
    downloadPathLayout = (RelativeLayout) findViewById(resources.getIdentifier(
        "relative_download_path", "id", getPackageName()));
    downloadPathText = (TextView) findViewById(resources.getIdentifier("text_download_path", "id",
        getPackageName()));
    sdcardUsageText = (TextView) findViewById(resources.getIdentifier("text_sdcard_usage", "id",
        getPackageName()));
    packageManageText = (TextView) findViewById(resources.getIdentifier("text_package_manage",
        "id", getPackageName()));
    packageManageDetailText = (TextView) findViewById(resources.getIdentifier(
        "text_package_manage_detail", "id", getPackageName()));
    zhujieLayout = findViewById(resources.getIdentifier("package_zhujie", "id", getPackageName()));
    zhujieText = (TextView) findViewById(resources.getIdentifier("text_zhujie", "id",
        getPackageName()));
    zhujieDetailText = (TextView) findViewById(resources.getIdentifier("text_zhujie_detail",
        "id", getPackageName()));
    zhujieDetailSizeText = (TextView) findViewById(resources.getIdentifier(
        "text_zhujie_detail_size", "id", getPackageName()));
    zhujieStatusText = (TextView) findViewById(resources.getIdentifier("text_download_status_zhujie",
        "id", getPackageName()));
    zhujieDownloadButton = (ImageView) findViewById(resources.getIdentifier(
        "image_download_zhujie", "id", getPackageName()));
    zhujieDownloadProgress = (ProgressBar) findViewById(resources.getIdentifier(
        "progress_download_zhujie", "id", getPackageName()));
    zhujieDownloadStepText = (TextView) findViewById(resources.getIdentifier(
        "text_download_step_zhujie", "id", getPackageName()));
    zhujieDeleteProgress = (ProgressBar) findViewById(resources.getIdentifier(
        "progress_delete_zhujie", "id", getPackageName()));
    zhujieContinueButton = (ImageView) findViewById(resources.getIdentifier(
        "image_continue_zhujie", "id", getPackageName()));
    zhujieUpgradeButton = (ImageView) findViewById(resources.getIdentifier(
        "image_upgrade_zhujie", "id", getPackageName()));
    yiwenLayout = findViewById(resources.getIdentifier("package_yiwen", "id", getPackageName()));
    yiwenText = (TextView) findViewById(resources.getIdentifier("text_yiwen", "id",
        getPackageName()));
    yiwenDetailText = (TextView) findViewById(resources.getIdentifier("text_yiwen_detail", "id",
        getPackageName()));
    yiwenDetailSizeText = (TextView) findViewById(resources.getIdentifier("text_yiwen_detail_size",
        "id", getPackageName()));
    yiwenStatusText = (TextView) findViewById(resources.getIdentifier("text_download_status_yiwen",
        "id", getPackageName()));
    yiwenDownloadButton = (ImageView) findViewById(resources.getIdentifier("image_download_yiwen",
        "id", getPackageName()));
    yiwenDownloadProgress = (ProgressBar) findViewById(resources.getIdentifier(
        "progress_download_yiwen", "id", getPackageName()));
    yiwenDownloadStepText = (TextView) findViewById(resources.getIdentifier(
        "text_download_step_yiwen", "id", getPackageName()));
    yiwenDeleteProgress = (ProgressBar) findViewById(resources.getIdentifier(
        "progress_delete_yiwen", "id", getPackageName()));
    yiwenContinueButton = (ImageView) findViewById(resources.getIdentifier("image_continue_yiwen",
        "id", getPackageName()));
    yiwenUpgradeButton = (ImageView) findViewById(resources.getIdentifier("image_upgrade_yiwen",
        "id", getPackageName()));
    shangxiLayout = findViewById(resources.getIdentifier("package_shangxi", "id", getPackageName()));
    shangxiText = (TextView) findViewById(resources.getIdentifier("text_shangxi", "id",
        getPackageName()));
    shangxiDetailText = (TextView) findViewById(resources.getIdentifier("text_shangxi_detail", "id",
        getPackageName()));
    shangxiDetailSizeText = (TextView) findViewById(resources.getIdentifier(
        "text_shangxi_detail_size", "id", getPackageName()));
    shangxiStatusText = (TextView) findViewById(resources.getIdentifier(
        "text_download_status_shangxi", "id", getPackageName()));
    shangxiDownloadButton = (ImageView) findViewById(resources.getIdentifier(
        "image_download_shangxi", "id", getPackageName()));
    shangxiDownloadProgress = (ProgressBar) findViewById(resources.getIdentifier(
        "progress_download_shangxi", "id", getPackageName()));
    shangxiDownloadStepText = (TextView) findViewById(resources.getIdentifier(
        "text_download_step_shangxi", "id", getPackageName()));
    shangxiDeleteProgress = (ProgressBar) findViewById(resources.getIdentifier(
        "progress_delete_shangxi", "id", getPackageName()));
    shangxiContinueButton = (ImageView) findViewById(resources.getIdentifier(
        "image_continue_shangxi", "id", getPackageName()));
    shangxiUpgradeButton = (ImageView) findViewById(resources.getIdentifier(
        "image_upgrade_shangxi", "id", getPackageName()));

    // A text view added to this page needs to be added to this list to get the same font treatment
    // as the rest.
    FontUtil.applyFont(this, titleText, autoDownloadText, autoDownloadDetailText, downloadPathText,
        sdcardUsageText, packageManageText, packageManageDetailText, zhujieText,
        zhujieDetailText, zhujieDetailSizeText, zhujieStatusText, zhujieDownloadStepText,
        yiwenText, yiwenDetailText, yiwenDetailSizeText, yiwenStatusText, yiwenDownloadStepText,
        shangxiText, shangxiDetailText, shangxiStatusText, shangxiDetailSizeText,
        shangxiDownloadStepText);
  }

  /**
   * Each row gets its own PackageLongClickListener instance, but all of them dispatch by comparing
   * the view with the three row layouts. Long-press only works in states where
   * applyPackageViewState turns long-click back on.
   */
  private void bindListeners() {
    closeButton.setOnClickListener(this);
    autoDownloadToggle.setOnCheckedChangeListener(this);
    downloadPathLayout.setOnClickListener(this);
    zhujieLayout.setOnLongClickListener(new PackageLongClickListener());
    zhujieDownloadButton.setOnClickListener(this);
    zhujieContinueButton.setOnClickListener(this);
    zhujieUpgradeButton.setOnClickListener(this);
    zhujieDownloadProgress.setOnClickListener(this);
    zhujieDownloadStepText.setOnClickListener(this);
    yiwenLayout.setOnLongClickListener(new PackageLongClickListener());
    yiwenDownloadButton.setOnClickListener(this);
    yiwenContinueButton.setOnClickListener(this);
    yiwenUpgradeButton.setOnClickListener(this);
    yiwenDownloadProgress.setOnClickListener(this);
    yiwenDownloadStepText.setOnClickListener(this);
    shangxiLayout.setOnLongClickListener(new PackageLongClickListener());
    shangxiDownloadButton.setOnClickListener(this);
    shangxiContinueButton.setOnClickListener(this);
    shangxiUpgradeButton.setOnClickListener(this);
    shangxiDownloadProgress.setOnClickListener(this);
    shangxiDownloadStepText.setOnClickListener(this);
  }

  private void registerDownloadReceiver() {
    // Reuses an existing manager if one is already set, and otherwise takes the shared instance
    // for the application context.
    if (localBroadcastManager == null) {
      localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
    }
    // These nine actions are matched by exact string in DownloadStatusReceiver. A new action must
    // be added both here and there, or it will never be delivered or never be handled.
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.kk.poem.ts300.action.broadcast_download_start");
    filter.addAction("com.kk.poem.ts300.action.broadcast_download_step");
    filter.addAction("com.kk.poem.ts300.action.broadcast_download_finished");
    filter.addAction("com.kk.poem.ts300.action.broadcast_unzip_start");
    filter.addAction("com.kk.poem.ts300.action.broadcast_unzip_step");
    filter.addAction("com.kk.poem.ts300.action.broadcast_unzip_finished");
    filter.addAction("com.kk.poem.ts300.action.broadcast_delete_start");
    filter.addAction("com.kk.poem.ts300.action.broadcast_delete_finished");
    filter.addAction("com.kk.poem.ts300.action.broadcast_download_pause");
    downloadReceiver = new DownloadStatusReceiver();
    localBroadcastManager.registerReceiver(downloadReceiver, filter);
  }

  private void unregisterDownloadReceiver() {
    // Guards the case where registration never ran, so destroying the activity early doesn't
    // throw.
    if (localBroadcastManager != null && downloadReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloadReceiver);
    }
  }

  private void refreshAllViews() {
    // The change listener is already attached at this point, so when the stored value differs from
    // the toggle's current one, this call runs onCheckedChanged. That writes the same value back
    // and logs the analytics event.
    autoDownloadToggle.setChecked(PreferenceHelper.isAutoDownload(this));
    refreshSdcardPath();
    // The progress fields are still -1 here, so a row that opens mid-download shows empty step
    // text until the first step broadcast arrives.
    refreshZhujieView(computeInitialState(1));
    refreshYiwenView(computeInitialState(3));
    refreshShangxiView(computeInitialState(4));
  }

  @Override
  public void onPathSelected(final String oldPath, final String newPath) {
    // Choosing the current root does nothing.
    if (oldPath.equals(newPath)) {
      return;
    }
    // Checks package types 1 through 7, not just the three rows on this page, so work on any of
    // them blocks a move.
    if (isAnyDownloading() || isAnyDeleting()) {
      int tipId = resources.getIdentifier("move_in_downloading_deleting_prompt", "string",
          getPackageName());
      Toast.makeText(this, tipId, Toast.LENGTH_SHORT).show();
      return;
    }
    final AlertDialogView dialog = new AlertDialogView(this);
    int titleId = resources.getIdentifier("move_package_prompt", "string", getPackageName());
    dialog.setTitle(titleId);
    int negativeId = resources.getIdentifier("no", "string", getPackageName());
    dialog.setCancelText(negativeId);
    int positiveId = resources.getIdentifier("yes", "string", getPackageName());
    dialog.setOkText(positiveId);
    dialog.setCancelListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.setOkListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        PackageMoveTask task = new PackageMoveTask(DownloadActivity.this, oldPath, newPath);
        // From API 11 the default execute() runs tasks one at a time on a shared serial executor.
        // The thread pool lets the copy start without waiting behind other AsyncTasks.
        if (Build.VERSION.SDK_INT > 10) {
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
          task.execute();
        }
      }
    });
    dialog.show();
  }

  /**
   * Runs the move in three phases. onPreExecute shows a blocking dialog on the UI thread,
   * doInBackground measures and copies on a worker thread, and onPostExecute reports and applies
   * the new root back on the UI thread. As an inner class it uses the activity's resources and
   * localBroadcastManager.
   */
  private class PackageMoveTask extends AsyncTask<Object, Integer, Object> {

    /**
     * Result codes are boxed as Integer through the Object result type and read only by the switch
     * in onPostExecute.
     */
    private static final int RESULT_NOT_ENOUGH_SPACE = 1;

    private static final int RESULT_FAILED = 2;

    private static final int RESULT_SUCCESS = 3;

    private String sourcePath;

    private String targetPath;

    private LoadingDialogView progressDialog;

    /**
     * Always the activity itself, used for the loading dialog and the result toasts.
     */
    private Context context;

    public PackageMoveTask(Context context, String sourcePath, String targetPath) {
      this.context = context;
      this.sourcePath = sourcePath;
      this.targetPath = targetPath;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new LoadingDialogView(context);
      int titleId = resources.getIdentifier("package_move_prompt", "string", getPackageName());
      progressDialog.setTitle(titleId);
      int promptId = resources.getIdentifier("package_moving", "string", getPackageName());
      progressDialog.setMessage(promptId);
      // Not cancelable, so the dialog stays up until onPostExecute dismisses it, whatever the
      // result.
      progressDialog.setCancelable(false);
      progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object[] params) {
      // The whole package directory under the current root is measured, so the space check covers
      // everything that will be copied.
      String srcTsDirPath = sourcePath + AppConstants.tsDirPath;
      long packageSize = AppInfo.getDirSize(new File(srcTsDirPath));
      // keep 64 MB free on the target besides the package itself
      if (AppInfo.getAvailableSize(targetPath) <= packageSize + 67108864L) {
        // The check uses <=, so exactly enough space is refused. For example, a 100,000,000-byte
        // package needs more than 167,108,864 bytes available on the target.
        return RESULT_NOT_ENOUGH_SPACE;
      }
      String targetTsDirPath = targetPath + AppConstants.tsDirPath;
      File targetTsDir = new File(targetTsDirPath);
      // The target directory is cleared first, so files left by an earlier copy to the same place
      // can't mix with the new ones.
      AppInfo.deleteFile(targetTsDir);
      // The source is deleted only after copyDir reports success. On failure the source stays in
      // place and the target may hold a partial copy.
      if (AppInfo.copyDir(srcTsDirPath, targetTsDirPath)) {
        File srcTsDir = new File(srcTsDirPath);
        AppInfo.deleteFile(srcTsDir);
        return RESULT_SUCCESS;
      }
      return RESULT_FAILED;
    }

    @Override
    protected void onPostExecute(Object result) {
      super.onPostExecute(result);
      progressDialog.dismiss();
      // doInBackground returns only the three constants, so the default branch only reports the
      // impossible case.
      switch ((Integer) result) {
      case RESULT_NOT_ENOUGH_SPACE:
        int tipId = resources.getIdentifier("move_target_storage_not_enough", "string",
            getPackageName());
        Toast.makeText(context, tipId, Toast.LENGTH_SHORT).show();
        break;
      case RESULT_FAILED:
        int promptId = resources.getIdentifier("move_package_failed", "string", getPackageName());
        Toast.makeText(context, promptId, Toast.LENGTH_SHORT).show();
        break;
      case RESULT_SUCCESS:
        int successId = resources.getIdentifier("move_package_successful", "string",
            getPackageName());
        Toast.makeText(context, successId, Toast.LENGTH_SHORT).show();
        // set new root dir
        PreferenceHelper.setRootDir(context, targetPath);
        AppGlobals.rootDir = targetPath + AppConstants.tsDirPath;
        refreshSdcardPath();
        // self restart
        Intent intent = new Intent("com.kk.poem.ts300.action.broadcast_self_restart");
        // This action is not in this activity's own filter, so this receiver does not react to the
        // restart request.
        localBroadcastManager.sendBroadcast(intent);
        break;
      default:
        ErrorLogger.reportUnreachable();
        break;
      }
    }

  };

  /**
   * Scans a fixed list of types 1 to 7 and stops at the first one DownloadController reports as
   * downloading. If none are, it returns false.
   */
  public boolean isAnyDownloading() {
    int[] downloadTypes = { 1, 2, 3, 4, 5, 6, 7 };
    for (int type : downloadTypes) {
      if (DownloadController.isDownloading(type)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same scan as isAnyDownloading, but asks about deletion.
   */
  public boolean isAnyDeleting() {
    int[] deleteTypes = { 1, 2, 3, 4, 5, 6, 7 };
    for (int type : deleteTypes) {
      if (DownloadController.isDeleting(type)) {
        return true;
      }
    }
    return false;
  }

  /**
   * On mobile data the download starts only after the user confirms, on another connection it
   * starts right away, and with no connection a toast is shown. In both start paths isDownloading
   * and canDownload are checked at the moment of starting, since state can change while the dialog
   * is open. The row is not redrawn here; it waits for the download-start broadcast.
   */
  private void confirmDownload(final int packageType, final Activity activity) {
    if (NetworkUtil.isMobileNetwork(activity)) {
      final AlertDialogView noticeDialog = new AlertDialogView(activity);
      int promptId = getMobileDownloadPromptId(packageType);
      noticeDialog.setTitle(promptId);
      int negativeId = resources.getIdentifier("no", "string", getPackageName());
      noticeDialog.setCancelText(negativeId);
      int positiveId = resources.getIdentifier("yes", "string", getPackageName());
      noticeDialog.setOkText(positiveId);
      noticeDialog.setCancelListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          noticeDialog.dismiss();
        }
      });
      noticeDialog.setOkListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (!DownloadController.isDownloading(packageType)
              && AppInfo.canDownload(activity, packageType)) {
            DownloadController.download(activity, packageType, false);
          }
          noticeDialog.dismiss();
        }
      });
      noticeDialog.show();
    } else if (NetworkUtil.isConnected(activity)) {
      if (!DownloadController.isDownloading(packageType) && AppInfo.canDownload(activity, packageType)) {
        DownloadController.download(activity, packageType, false);
      }
    } else {
      int tipId = resources.getIdentifier("without_network_to_download", "string", getPackageName());
      Toast.makeText(activity, tipId, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Same flow as confirmDownload but with the upgrade wording for mobile data; it too leaves the
   * redraw to the download-start broadcast.
   */
  public void startDownload(final int packageType) {
    if (NetworkUtil.isMobileNetwork(this)) {
      final AlertDialogView upgradeNoticeDialog = new AlertDialogView(this);
      int promptId = getMobileUpgradePromptId(packageType);
      upgradeNoticeDialog.setTitle(promptId);
      int negativeId = resources.getIdentifier("no", "string", getPackageName());
      upgradeNoticeDialog.setCancelText(negativeId);
      int positiveId = resources.getIdentifier("yes", "string", getPackageName());
      upgradeNoticeDialog.setOkText(positiveId);
      upgradeNoticeDialog.setCancelListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          upgradeNoticeDialog.dismiss();
        }
      });
      upgradeNoticeDialog.setOkListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (!DownloadController.isDownloading(packageType)
              && AppInfo.canDownload(DownloadActivity.this, packageType)) {
            DownloadController.download(DownloadActivity.this, packageType, false);
          }
          upgradeNoticeDialog.dismiss();
        }
      });
      upgradeNoticeDialog.show();
    } else if (NetworkUtil.isConnected(this)) {
      if (!DownloadController.isDownloading(packageType) && AppInfo.canDownload(this, packageType)) {
        DownloadController.download(this, packageType, false);
      }
    } else {
      int tipId = resources.getIdentifier("without_network_to_download", "string", getPackageName());
      Toast.makeText(this, tipId, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Unlike confirmDownload and startDownload, this redraws the row as downloading as soon as the
   * download is started. It uses the progress field as it stands, so the last known percent shows
   * until the next step broadcast.
   */
  public void resumeDownload(final int packageType) {
    if (NetworkUtil.isMobileNetwork(this)) {
      final AlertDialogView continueNoticeDialog = new AlertDialogView(this);
      int promptId = getMobileContinuePromptId(packageType);
      continueNoticeDialog.setTitle(promptId);
      int negativeId = resources.getIdentifier("no", "string", getPackageName());
      continueNoticeDialog.setCancelText(negativeId);
      int positiveId = resources.getIdentifier("yes", "string", getPackageName());
      continueNoticeDialog.setOkText(positiveId);
      continueNoticeDialog.setCancelListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          continueNoticeDialog.dismiss();
        }
      });
      continueNoticeDialog.setOkListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (!DownloadController.isDownloading(packageType)
              && AppInfo.canDownload(DownloadActivity.this, packageType)) {
            DownloadController.download(DownloadActivity.this, packageType, false);
            updateDownloadView(packageType, STATE_DOWNLOADING);
          }
          continueNoticeDialog.dismiss();
        }
      });
      continueNoticeDialog.show();
    } else if (NetworkUtil.isConnected(this)) {
      if (!DownloadController.isDownloading(packageType) && AppInfo.canDownload(this, packageType)) {
        DownloadController.download(this, packageType, false);
        updateDownloadView(packageType, STATE_DOWNLOADING);
      }
    } else {
      int tipId = resources.getIdentifier("without_network_to_download", "string", getPackageName());
      Toast.makeText(this, tipId, Toast.LENGTH_SHORT).show();
    }
  }

  // package types: 1 zhujie, 3 yiwen, 4 shangxi
  private int getMobileDownloadPromptId(int packageType) {
    // An unknown type is reported and 0 is returned, which is then passed to setTitle as the
    // dialog title id.
    int promptId = 0;
    switch (packageType) {
    case 1:
      promptId = resources.getIdentifier("mobiledata_download_zhujie_package", "string",
          getPackageName());
      break;
    case 3:
      promptId = resources.getIdentifier("mobiledata_download_yiwen_package", "string",
          getPackageName());
      break;
    case 4:
      promptId = resources.getIdentifier("mobiledata_download_shangxi_package", "string",
          getPackageName());
      break;
    default:
      ErrorLogger.reportUnknownValue(packageType);
      break;
    }
    return promptId;
  }

  private int getMobileUpgradePromptId(int packageType) {
    // Same mapping and 0 fallback as getMobileDownloadPromptId, but with the upgrade prompt
    // strings.
    int promptId = 0;
    switch (packageType) {
    case 1:
      promptId = resources.getIdentifier("mobiledata_upgrade_zhujie_package", "string",
          getPackageName());
      break;
    case 3:
      promptId = resources.getIdentifier("mobiledata_upgrade_yiwen_package", "string",
          getPackageName());
      break;
    case 4:
      promptId = resources.getIdentifier("mobiledata_upgrade_shangxi_package", "string",
          getPackageName());
      break;
    default:
      ErrorLogger.reportUnknownValue(packageType);
      break;
    }
    return promptId;
  }

  private int getMobileContinuePromptId(int packageType) {
    // Same mapping and 0 fallback as getMobileDownloadPromptId, but with the continue prompt
    // strings.
    int promptId = 0;
    switch (packageType) {
    case 1:
      promptId = resources.getIdentifier("mobiledata_download_zhujie_package_continue", "string",
          getPackageName());
      break;
    case 3:
      promptId = resources.getIdentifier("mobiledata_download_yiwen_package_continue", "string",
          getPackageName());
      break;
    case 4:
      promptId = resources.getIdentifier("mobiledata_download_shangxi_package_continue", "string",
          getPackageName());
      break;
    default:
      ErrorLogger.reportUnknownValue(packageType);
      break;
    }
    return promptId;
  }

  /**
   * Reads the root from preferences rather than AppGlobals and appends tsDirPath before showing
   * it. The path view is looked up again on every call instead of being kept in a field.
   */
  private void refreshSdcardPath() {
    String rootDir = PreferenceHelper.getRootDir(this);
    int currentPathLabelId = resources.getIdentifier("sdcard_current_path", "string", getPackageName());
    String currentPathLabel = getResources().getString(currentPathLabelId);
    TextView currentPathText = (TextView) findViewById(resources.getIdentifier(
        "text_sdcard_usage_path", "id", getPackageName()));
    currentPathText.setText(rootDir + AppConstants.tsDirPath);
    sdcardUsageText.setText(currentPathLabel);
  }

  /**
   * Stores the value AppInfo.getDownloadProgress returns for this type as the row's percentage. It
   * does not redraw, so callers follow it with updateDownloadView.
   */
  private void setDownloadProgress(int packageType, int downloadProgress) {
    switch (packageType) {
    case 1:
      zhujieProgress = AppInfo.getDownloadProgress(packageType, downloadProgress);
      break;
    case 3:
      yiwenProgress = AppInfo.getDownloadProgress(packageType, downloadProgress);
      break;
    case 4:
      shangxiProgress = AppInfo.getDownloadProgress(packageType, downloadProgress);
      break;
    default:
      ErrorLogger.reportUnknownValue(packageType);
      break;
    }
  }

  /**
   * Type 0, which the receiver gets when an intent lacks its type extra, lands in the default
   * branch and is only reported.
   */
  private void updateDownloadView(int packageType, int state) {
    switch (packageType) {
    case 1:
      refreshZhujieView(state);
      break;
    case 3:
      refreshYiwenView(state);
      break;
    case 4:
      refreshShangxiView(state);
      break;
    default:
      ErrorLogger.reportUnknownValue(packageType);
      break;
    }
  }

  /**
   * Back to -1, so the next redraw shows empty step text instead of a stale percentage.
   */
  private void resetDownloadProgress(int packageType) {
    switch (packageType) {
    case 1:
      zhujieProgress = -1;
      break;
    case 3:
      yiwenProgress = -1;
      break;
    case 4:
      shangxiProgress = -1;
      break;
    default:
      ErrorLogger.reportUnknownValue(packageType);
      break;
    }
  }

  /**
   * Same as setDownloadProgress but converts through AppInfo.getUnzipProgress; it also does not
   * redraw.
   */
  private void setUnzipProgress(int packageType, int unzipProgress) {
    switch (packageType) {
    case 1:
      zhujieProgress = AppInfo.getUnzipProgress(packageType, unzipProgress);
      break;
    case 3:
      yiwenProgress = AppInfo.getUnzipProgress(packageType, unzipProgress);
      break;
    case 4:
      shangxiProgress = AppInfo.getUnzipProgress(packageType, unzipProgress);
      break;
    default:
      ErrorLogger.reportUnknownValue(packageType);
      break;
    }
  }

  /**
   * Same effect as resetDownloadProgress; it is called after a failed unzip.
   */
  private void resetUnzipProgress(int packageType) {
    switch (packageType) {
    case 1:
      zhujieProgress = -1;
      break;
    case 3:
      yiwenProgress = -1;
      break;
    case 4:
      shangxiProgress = -1;
      break;
    default:
      ErrorLogger.reportUnknownValue(packageType);
      break;
    }
  }

  /**
   * Each state sets every control it cares about explicitly, so the result does not depend on the
   * row's previous state. The exception is STATE_HIDDEN, which changes nothing. Clickability is
   * set after visibility, and only STATE_DOWNLOADING and STATE_UPGRADE make any control clickable.
   */
  private void applyPackageViewState(int state, View layout, TextView statusText,
                                     ImageView downloadButton, ImageView upgradeButton,
                                     ImageView continueButton, ProgressBar downloadProgress,
                                     ProgressBar delProgress, TextView downloadStepText,
                                     int downloadProgressValue) {
    switch (state) {
    case STATE_DELETING:
      // Long-click off means the delete prompt can't be opened again while a delete is running.
      layout.setLongClickable(false);
      statusText.setText(resources.getIdentifier("setting_download_deleteing_text", "string",
          getPackageName()));
      downloadButton.setVisibility(View.GONE);
      continueButton.setVisibility(View.GONE);
      downloadProgress.setVisibility(View.GONE);
      downloadProgress.setClickable(false);
      delProgress.setVisibility(View.VISIBLE);
      downloadStepText.setVisibility(View.GONE);
      downloadStepText.setClickable(false);
      downloadStepText.setText("");
      upgradeButton.setVisibility(View.GONE);
      upgradeButton.setClickable(false);
      break;
    case STATE_PAUSED:
      // The step text is hidden but keeps its old text here, since only some states clear it.
      layout.setLongClickable(false);
      statusText.setText(resources.getIdentifier("setting_download_pause_text", "string",
          getPackageName()));
      downloadButton.setVisibility(View.GONE);
      continueButton.setVisibility(View.VISIBLE);
      downloadProgress.setVisibility(View.GONE);
      downloadProgress.setClickable(false);
      delProgress.setVisibility(View.GONE);
      downloadStepText.setVisibility(View.GONE);
      downloadStepText.setClickable(false);
      upgradeButton.setVisibility(View.GONE);
      upgradeButton.setClickable(false);
      break;
    case STATE_HIDDEN:
      break;
    case STATE_UNZIPPING:
      layout.setLongClickable(false);
      statusText.setText(resources.getIdentifier("setting_download_downloading_text", "string",
          getPackageName()));
      downloadButton.setVisibility(View.GONE);
      continueButton.setVisibility(View.GONE);
      downloadProgress.setVisibility(View.VISIBLE);
      downloadProgress.setClickable(false);
      delProgress.setVisibility(View.GONE);
      downloadStepText.setVisibility(View.VISIBLE);
      downloadStepText.setClickable(false);
      // For example, 37 shows as "37%" and -1 shows as empty text; 0 still shows "0%".
      if (downloadProgressValue >= 0) {
        downloadStepText.setText(downloadProgressValue + "%");
      } else {
        downloadStepText.setText("");
      }
      upgradeButton.setVisibility(View.GONE);
      upgradeButton.setClickable(false);
      break;
    case STATE_DOWNLOADING:
      layout.setLongClickable(false);
      statusText.setText(resources.getIdentifier("setting_download_downloading_text", "string",
          getPackageName()));
      downloadButton.setVisibility(View.GONE);
      continueButton.setVisibility(View.GONE);
      downloadProgress.setVisibility(View.VISIBLE);
      downloadProgress.setClickable(true);
      delProgress.setVisibility(View.GONE);
      downloadStepText.setVisibility(View.VISIBLE);
      downloadStepText.setClickable(true);
      if (downloadProgressValue >= 0) {
        downloadStepText.setText(downloadProgressValue + "%");
      } else {
        downloadStepText.setText("");
      }
      upgradeButton.setVisibility(View.GONE);
      upgradeButton.setClickable(false);
      break;
    case STATE_DONE:
      // Long-click on here is what exposes delete for a finished package.
      layout.setLongClickable(true);
      statusText.setText(resources.getIdentifier("setting_download_ok_text", "string",
          getPackageName()));
      downloadButton.setVisibility(View.GONE);
      continueButton.setVisibility(View.GONE);
      downloadProgress.setVisibility(View.GONE);
      downloadProgress.setClickable(false);
      delProgress.setVisibility(View.GONE);
      downloadStepText.setVisibility(View.GONE);
      downloadStepText.setClickable(false);
      downloadStepText.setText("");
      upgradeButton.setVisibility(View.GONE);
      upgradeButton.setClickable(false);
      break;
    case STATE_IDLE:
      // Only the download button is visible, and long-click is off because there is nothing to
      // delete.
      layout.setLongClickable(false);
      statusText.setText(resources.getIdentifier("setting_download_no_text", "string",
          getPackageName()));
      downloadButton.setVisibility(View.VISIBLE);
      continueButton.setVisibility(View.GONE);
      downloadProgress.setVisibility(View.GONE);
      downloadProgress.setClickable(false);
      delProgress.setVisibility(View.GONE);
      downloadStepText.setVisibility(View.GONE);
      downloadStepText.setClickable(false);
      downloadStepText.setText("");
      upgradeButton.setVisibility(View.GONE);
      upgradeButton.setClickable(false);
      break;
    case STATE_UPGRADE:
      // Both delete by long-press and the upgrade button are available.
      layout.setLongClickable(true);
      statusText.setText(resources.getIdentifier("setting_download_upgrade_text", "string",
          getPackageName()));
      downloadButton.setVisibility(View.GONE);
      continueButton.setVisibility(View.GONE);
      downloadProgress.setVisibility(View.GONE);
      downloadProgress.setClickable(false);
      delProgress.setVisibility(View.GONE);
      downloadStepText.setVisibility(View.GONE);
      downloadStepText.setClickable(false);
      downloadStepText.setText("");
      upgradeButton.setVisibility(View.VISIBLE);
      upgradeButton.setClickable(true);
      break;
    default:
      ErrorLogger.reportUnknownValue(state);
      break;
    }
  }

  /**
   * Binds the zhujie fields to applyPackageViewState in the parameter order that method expects.
   */
  private void refreshZhujieView(int state) {
    // Passes the stored zhujieProgress as the percent. Callers must update the progress field
    // before calling this.
    applyPackageViewState(state, zhujieLayout, zhujieStatusText, zhujieDownloadButton,
                          zhujieUpgradeButton, zhujieContinueButton,
                          zhujieDownloadProgress, zhujieDeleteProgress, zhujieDownloadStepText,
                          zhujieProgress);
  }

  private void refreshYiwenView(int state) {
    // Same as refreshZhujieView, using the yiwen fields and yiwenProgress.
    applyPackageViewState(state, yiwenLayout, yiwenStatusText, yiwenDownloadButton,
                          yiwenUpgradeButton, yiwenContinueButton,
                          yiwenDownloadProgress, yiwenDeleteProgress, yiwenDownloadStepText,
                          yiwenProgress);
  }

  private void refreshShangxiView(int state) {
    // Same as refreshZhujieView, using the shangxi fields and shangxiProgress.
    applyPackageViewState(state, shangxiLayout, shangxiStatusText, shangxiDownloadButton,
                          shangxiUpgradeButton, shangxiContinueButton,
                          shangxiDownloadProgress, shangxiDeleteProgress,
                          shangxiDownloadStepText, shangxiProgress);
  }

  /**
   * The checks run in a fixed priority: downloading, then deleting, then downloaded (upgrade or
   * done), then paused or idle. For example, a downloaded package with a new version gives
   * STATE_UPGRADE, while one with neither a download nor a paused download gives STATE_IDLE. The
   * starting value is always overwritten by one of the branches.
   */
  private int computeInitialState(int packageType) {
    int state = STATE_UPGRADE;
    if (DownloadController.isDownloading(packageType)) {
      state = STATE_DOWNLOADING;
    } else if (DownloadController.isDeleting(packageType)) {
      state = STATE_DELETING;
    } else if (DownloadController.isDownloaded(packageType)) {
      if (DownloadController.hasNewVersion(this, packageType)
          || DownloadController.needsUpgrade(this, packageType)) {
        state = STATE_UPGRADE;
      } else {
        state = STATE_DONE;
      }
    } else {
      state = DownloadController.hasPausedDownload(this, packageType) ? STATE_PAUSED : STATE_IDLE;
    }
    return state;
  }

  /**
   * LocalBroadcastManager delivers on the main thread, so these progress writes and view changes
   * happen in order with the rest of the UI work. Each branch reads the package type from an extra
   * that defaults to 0, which updateDownloadView only reports.
   */
  private class DownloadStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals("com.kk.poem.ts300.action.broadcast_download_start")) {
        int packageType = intent.getIntExtra("param_download_type", 0);
        // Progress is stored before the redraw because the refresh methods read the field rather
        // than taking the percentage as an argument.
        setDownloadProgress(packageType, PROGRESS_ZERO);
        updateDownloadView(packageType, STATE_DOWNLOADING);
      } else if (action.equals("com.kk.poem.ts300.action.broadcast_download_step")) {
        int packageType = intent.getIntExtra("param_download_type", 0);
        int downloadProgress = intent.getIntExtra("param_download_step", 0);
        setDownloadProgress(packageType, downloadProgress);
        updateDownloadView(packageType, STATE_DOWNLOADING);
      } else if (action.equals("com.kk.poem.ts300.action.broadcast_download_finished")) {
        int packageType = intent.getIntExtra("param_download_type", 0);
        boolean downloadResult = intent.getBooleanExtra("param_download_result", false);
        // A successful download keeps the row in downloading at 100 percent until an unzip
        // broadcast moves it on.
        int state = STATE_DOWNLOADING;
        if (downloadResult) {
          setDownloadProgress(packageType, 100);
        } else {
          resetDownloadProgress(packageType);
          // A failed download clears the percentage and shows the continue button, so the user can
          // retry through resumeDownload.
          state = STATE_PAUSED;
        }
        updateDownloadView(packageType, state);
      } else if (action.equals("com.kk.poem.ts300.action.broadcast_unzip_start")) {
        int packageType = intent.getIntExtra("param_unzip_type", 0);
        setUnzipProgress(packageType, PROGRESS_ZERO);
        updateDownloadView(packageType, STATE_UNZIPPING);
      } else if (action.equals("com.kk.poem.ts300.action.broadcast_unzip_step")) {
        int packageType = intent.getIntExtra("param_unzip_type", 0);
        int unzipProgress = intent.getIntExtra("param_unzip_step", 0);
        setUnzipProgress(packageType, unzipProgress);
        updateDownloadView(packageType, STATE_UNZIPPING);
      } else if (action.equals("com.kk.poem.ts300.action.broadcast_unzip_finished")) {
        int packageType = intent.getIntExtra("param_unzip_type", 0);
        boolean unzipResult = intent.getBooleanExtra("param_unzip_result", false);
        // A successful unzip ends in STATE_DONE; the stored 100 is not shown because that state
        // hides the step text.
        int state = STATE_DONE;
        if (unzipResult) {
          setUnzipProgress(packageType, 100);
        } else {
          resetUnzipProgress(packageType);
          state = STATE_PAUSED;
        }
        updateDownloadView(packageType, state);
      } else if (action.equals("com.kk.poem.ts300.action.broadcast_delete_start")) {
        int packageType = intent.getIntExtra("param_delete_type", 0);
        // Only a redraw; no progress field is involved in deletion.
        updateDownloadView(packageType, STATE_DELETING);
      } else if (action.equals("com.kk.poem.ts300.action.broadcast_delete_finished")) {
        int packageType = intent.getIntExtra("param_delete_type", 0);
        boolean delResult = intent.getBooleanExtra("param_delete_result", false);
        if (delResult) {
          // A successful delete returns the row to the plain download button.
          updateDownloadView(packageType, STATE_IDLE);
        } else {
          // On a failed delete the row shows again what is on disk, so the delete can be retried.
          updateDownloadView(packageType, computeInitialState(packageType));
        }
      } else if (action.equals("com.kk.poem.ts300.action.broadcast_download_pause")) {
        int packageType = intent.getIntExtra("param_download_type", 0);
        // The progress field is left as it is, so resuming later shows the last percentage until
        // new steps arrive.
        updateDownloadView(packageType, STATE_PAUSED);
      }
    }

  }

  /**
   * One class serves all three rows and picks the prompt and package type by comparing the pressed
   * view with each row layout.
   */
  private class PackageLongClickListener implements OnLongClickListener {

    @Override
    public boolean onLongClick(View v) {
      if (v.equals(zhujieLayout)) {
        int promptId = resources.getIdentifier("delete_zhujie_prompt", "string", getPackageName());
        showDeletePrompt(promptId, 1);
      } else if (v.equals(yiwenLayout)) {
        int promptId = resources.getIdentifier("delete_yiwen_prompt", "string", getPackageName());
        showDeletePrompt(promptId, 3);
      } else if (v.equals(shangxiLayout)) {
        int promptId = resources.getIdentifier("delete_shangxi_prompt", "string", getPackageName());
        showDeletePrompt(promptId, 4);
      }
      // Returns true for any view, so the long-press never also counts as a click.
      return true;
    }

  }

  /**
   * Opens a yes/no dialog for deleting one package. On yes it starts a delete unless one is
   * already running for this type. It then resets the stored progress to 0 and the flag to false
   * for the type's key, even when a delete was already in progress. The row itself changes only
   * when the delete broadcasts arrive.
   */
  private void showDeletePrompt(int promptId, final int packageType) {
    final AlertDialogView dialog = new AlertDialogView(this);
    dialog.setTitle(promptId);
    int negativeId = resources.getIdentifier("no", "string", getPackageName());
    dialog.setCancelText(negativeId);
    int positiveId = resources.getIdentifier("yes", "string", getPackageName());
    dialog.setOkText(positiveId);
    dialog.setCancelListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.setOkListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!DownloadController.isDeleting(packageType)) {
          DownloadController.delete(DownloadActivity.this, packageType);
        }
        // The DownloadProvider entries are keyed by AppInfo's type key, not by the numeric package
        // type.
        String typeKey = AppInfo.getTypeKey(packageType);
        DownloadProvider.updateProgress(DownloadActivity.this, typeKey, 0);
        DownloadProvider.updateFlag(DownloadActivity.this, typeKey, false);
        dialog.dismiss();
      }
    });
    dialog.show();
  }

}
