/*
 * Shows the settings screen and keeps its controls in step with stored preferences. onCreate
 * inflates the layout and finds every view by resource name, then loads the saved font size and
 * history flag into the radio group and toggle in a way that fires no listener. Clicks go through
 * onClick, which saves the history flag, opens the download or about screens, or calls the
 * encourage action, while radio group changes reach onCheckedChanged, which stores size 1, 2 or 3.
 * Activity results are passed on to the share helper, and each visible period is reported to
 * analytics.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.kk.poem.provider.PreferenceHelper;
import com.kk.poem.stats.Analytics;
import com.kk.poem.util.AppInfo;
import com.kk.poem.util.ErrorLogger;
import com.kk.poem.util.FontUtil;
import com.kk.poem.util.ShareHelper;

/**
 * 主程序： 古诗词的设置界面，包括设置字体大小，历史记录开关按钮，
 * 加载功能包和反馈以及分享功能按钮
 */
public class SettingActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Created in onCreate after initViews; onActivityResult forwards every result to it, so it
     * must exist before any activity started from here returns.
     */
    private ShareHelper shareHelper; //分享

    private ImageButton closeButton;

    private RadioGroup fontSizeRadioGrp;
    private ToggleButton historyToggleButton;
    private RelativeLayout functionPackageDownloadButton;
    private RelativeLayout feedbackButton;
    private RelativeLayout aboutButton;
    private Button shareButton;
    private Button encourageButton;

    /**
     * Cached in onCreate before any lookup; every layout, id and string in this class is resolved
     * by name through it, and getIdentifier returns 0 when a name is not found.
     */
    private Resources mRes;//资源

    private TextView mTitle;
    private TextView mFontTitle;
    private TextView mFontDetail;
    private TextView mHistoryTitle;
    private TextView mHistoryDetail;
    private TextView mDownloadTitle;
    private TextView mDownloadDetail;
    private TextView mFeedBackTitle;
    private TextView mFeedBackDetail;
    private TextView mFeedBackDetailQun;
    private TextView mAboutDetail;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRes = this.getResources();

        // The layout is found by name at run time rather than through generated constants, so
        // renaming the layout resource is not caught by the compiler.
        setContentView(mRes.getIdentifier("setting_main", "layout", this.getPackageName()));

        initViews();//初始化界面

        shareHelper = new ShareHelper(SettingActivity.this); //创建分享帮助类
    }

    protected void onResume() {
        super.onResume();
        // Paired with Analytics.onPause in onPause; it also runs on each return from the download
        // and about screens started below.
        Analytics.onResume(this);
        Analytics.onEvent(this, "setting_resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        shareHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 点击事件，响应按钮点击
     */
    public void onClick(View v) {
        if (v.equals(closeButton)) { //点击关闭按钮
            finish();
        } else if (v.equals(historyToggleButton)) { //点击记录历史按钮
            // A ToggleButton has already flipped its state when its click listener runs, so
            // isChecked gives the new choice, which is what gets stored.
            PreferenceHelper.setSaveHistory(this, historyToggleButton.isChecked());
            Analytics.onEvent(this, "setting_save_history");
        } else if (v.equals(functionPackageDownloadButton)) {
            Intent downloadIntent = new Intent(this, DownloadActivity.class);
            startActivity(downloadIntent);
        } else if (v.equals(feedbackButton)) {
            //信息反馈按钮不做处理
        } else if (v.equals(aboutButton)) {
            Intent aboutIntent = new Intent(this, AboutActivity.class);
            startActivity(aboutIntent);
        } else if (v.equals(shareButton)) { //点击分享，不做处理
        } else if (v.equals(encourageButton)) { //点击鼓励
            AppInfo.encourage(this);
        }
    }

    /**
     * 字体大小选择事件。点击字体单选按钮，设置字体大小
     */
    public void onCheckedChanged(RadioGroup rg, int checkedID) {
        // The three radio ids are looked up by name on each change; the sizes stored below, 1
        // small, 2 medium and 3 large, must match the child order that initViews relies on when it
        // checks child fontSize - 1.
        int smallId = mRes.getIdentifier("fontsize_radiobutton_small_id", "id", this.getPackageName());
        int mediumId = mRes.getIdentifier("fontsize_radiobutton_medium_id", "id", this.getPackageName());
        int largeId = mRes.getIdentifier("fontsize_radiobutton_big_id", "id", this.getPackageName());

        int resID = 0;
        //选中小号字体
        if (checkedID == smallId) {
            resID = mRes.getIdentifier("fontsize_change_small", "string", this.getPackageName());
            // The toast appears only when setFontSize reports success, while the analytics event
            // below is logged either way.
            if (PreferenceHelper.setFontSize(SettingActivity.this, 1)) {
                Toast.makeText(this, resID, Toast.LENGTH_SHORT).show();
            }

            Analytics.onEvent(SettingActivity.this, "setting_fontsize_small");
        }
        //中号字体
        else if (checkedID == mediumId) {
            resID = mRes.getIdentifier("fontsize_change_medium", "string", this.getPackageName());
            if (PreferenceHelper.setFontSize(SettingActivity.this, 2)) {
                Toast.makeText(this, resID, Toast.LENGTH_SHORT).show();
            }
            Analytics.onEvent(SettingActivity.this, "setting_fontsize_middle");
        }
        //选中大号字体
        else if (checkedID == largeId) {
            resID = mRes.getIdentifier("fontsize_change_big", "string", this.getPackageName());
            if (PreferenceHelper.setFontSize(SettingActivity.this, 3)) {
                Toast.makeText(this, resID, Toast.LENGTH_SHORT).show();
            }
            Analytics.onEvent(SettingActivity.this, "setting_fontsize_large");
        } else {
            // Any other id, including -1 when the group's check is cleared, is only logged and no
            // size is stored.
            ErrorLogger.logUnexpectedValue(checkedID);
        }
    }

    /**
     * Must run after setContentView, since each findViewById here searches the inflated layout;
     * views are fetched first, then fonts applied, click listeners set and saved state loaded.
     */
    private void initViews() {
        //获取资源索引
        closeButton = (ImageButton) findViewById(mRes.getIdentifier("setting_close_button_id", "id", this.getPackageName()));//x关闭按钮

        mTitle = (TextView) findViewById(mRes.getIdentifier("text_title", "id", this.getPackageName()));

        mFontTitle = (TextView) findViewById(mRes.getIdentifier("fontsize_title_textview_id", "id", this.getPackageName()));
        mFontDetail = (TextView) findViewById(mRes.getIdentifier("fontsize_detail_title_textview_id", "id", this.getPackageName()));

        fontSizeRadioGrp = (RadioGroup) findViewById(mRes.getIdentifier("fontsize_radiogroup_id", "id", this.getPackageName()));//字体


        mHistoryTitle = (TextView) findViewById(mRes.getIdentifier("record_history_tv", "id", this.getPackageName()));
        mHistoryDetail = (TextView) findViewById(mRes.getIdentifier("record_history_detail_tv", "id", this.getPackageName()));

        historyToggleButton = (ToggleButton) findViewById(mRes.getIdentifier("setting_record_history_togglebutton_id", "id", this.getPackageName()));//历史记录

        mDownloadTitle = (TextView) findViewById(mRes.getIdentifier("functionpackagedownload_tv", "id", this.getPackageName()));
        mDownloadDetail = (TextView) findViewById(mRes.getIdentifier("functionpackagedownload_detail_tv", "id", this.getPackageName()));

        functionPackageDownloadButton = (RelativeLayout) findViewById(mRes.getIdentifier("setting_functionpackagedownload_button_id", "id", this.getPackageName()));//加载功能包

        mFeedBackTitle = (TextView) findViewById(mRes.getIdentifier("function_feedback_tv", "id", this.getPackageName()));
        mFeedBackDetail = (TextView) findViewById(mRes.getIdentifier("function_feedback_detail_tv", "id", this.getPackageName()));
        mFeedBackDetailQun = (TextView) findViewById(mRes.getIdentifier("function_feedback_detail_tv_qun", "id", this.getPackageName()));

        mAboutDetail = (TextView) findViewById(mRes.getIdentifier("text_about", "id", this.getPackageName()));

        feedbackButton = (RelativeLayout) findViewById(mRes.getIdentifier("setting_feedback_button_id", "id", this.getPackageName()));//信息反馈
        aboutButton = (RelativeLayout) findViewById(mRes.getIdentifier("setting_about_button_id", "id", this.getPackageName()));

        shareButton = (Button) findViewById(mRes.getIdentifier("setting_fenxiang_button_id", "id", this.getPackageName()));//分享按钮
        encourageButton = (Button) findViewById(mRes.getIdentifier("setting_guli_button_id", "id", this.getPackageName()));//鼓励按钮



        //设置每个控件的字体
        FontUtil.applyFont(this,
                mTitle,
                mFontTitle,
                mFontDetail,
                mHistoryTitle,
                mHistoryDetail,
                mDownloadTitle,
                mDownloadDetail,
                mFeedBackTitle,
                mFeedBackDetail,
                mFeedBackDetailQun,
                mAboutDetail,
                shareButton,
                encourageButton
        );

        //设置监听，当点击的时候
        closeButton.setOnClickListener(this);
        // One listener serves all seven clickable views; onClick tells them apart by comparing the
        // clicked view with the fields found above.
        historyToggleButton.setOnClickListener(this);
        functionPackageDownloadButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        encourageButton.setOnClickListener(this);

        //获取字体中一选中的状态并且显示字体控件
        int fontSize = PreferenceHelper.getFontSize(this);
        ((RadioButton) fontSizeRadioGrp.getChildAt(fontSize - 1)).setChecked(true);
        // Attached only after the saved size is checked above, so restoring state does not call
        // onCheckedChanged, toast or log an event. The saved size must be 1 to 3: a stored 2
        // checks child 1, the medium button, while a value outside the range makes getChildAt
        // return null.
        fontSizeRadioGrp.setOnCheckedChangeListener(this);

        // setChecked does not trigger the click listener, so loading the stored flag neither
        // writes it back nor logs an event.
        historyToggleButton.setChecked(PreferenceHelper.isHistoryEnabled(this));
    }
}
