package com.kk.poem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.kk.poem.activity.AboutActivity;
import com.kk.poem.activity.DetailActivity;
import com.kk.poem.activity.DownloadActivity;
import com.kk.poem.activity.MainActivity;
import com.kk.poem.activity.SettingActivity;
import com.kk.poem.provider.PoemProvider;
import com.kk.poem.provider.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Settings and About: SettingActivity from the list's "more" popup, AboutActivity from it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingTest {

    @Before
    public void setUp() throws Exception {
        Host.freshInstall();
    }

    @Test
    public void bigFontChosenInSettingsIsUsedByListHeaderAndDetailAfterRestart() throws Exception {
        MainActivity main = Host.openMain();
        main.findViewById(id(main, "random_text")).performClick();
        main = Host.follow(main, MainActivity.class, 2000);
        // read a poem, so the list shows it in its header after the restart
        ListView list = (ListView) main.findViewById(id(main, "poems_lsw"));
        waitFor(() -> list.getCount() > 1);
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        DetailActivity detail = Host.follow(main, DetailActivity.class, 2000);
        waitFor(() -> text(detail, "text_poem_content").length() > 0);
        assertEquals(px(main, "text_size_mid"), text(detail, "text_poem_content").getTextSize(), 0.01);

        main.findViewById(id(main, "more_btn")).performClick();
        TextView settingButton = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(id(main, "setting_btn"));
        settingButton.performClick();
        SettingActivity setting = Host.follow(main, SettingActivity.class, 2000);
        assertTrue(radio(setting, "fontsize_radiobutton_medium_id").isChecked());
        radio(setting, "fontsize_radiobutton_big_id").performClick();
        assertEquals("字号已设为大号", ShadowToast.getTextOfLatestToast());
        Host.screenshot(setting, new File("target/setting.png"));

        setting.findViewById(id(setting, "setting_about_button_id")).performClick();
        AboutActivity about = Host.follow(setting, AboutActivity.class, 2000);
        assertTrue(Host.screenText(about).contains("v1.7.15"));
        ImageView icon = (ImageView) about.findViewById(id(about, "image_icon"));
        assertEquals(about.getResources().getIdentifier("setting_icon_sc300", "drawable", about.getPackageName()),
                shadowOf(icon.getDrawable()).getCreatedFromResId());
        about.findViewById(id(about, "button_check_update")).performClick();
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        about.findViewById(id(about, "view_channel")).performLongClick();
        assertEquals("渠道号：kkpoem", ShadowToast.getTextOfLatestToast());
        Host.screenshot(about, new File("target/about.png"));

        // restart: the list's header shows the last poem read, in the big size
        Host.freshProcess();
        main = Host.openMain();
        main.findViewById(id(main, "random_text")).performClick();
        MainActivity restarted = Host.follow(main, MainActivity.class, 2000);
        ListView list2 = (ListView) restarted.findViewById(id(restarted, "poems_lsw"));
        waitFor(() -> list2.getCount() > 1);
        TextView header = text(restarted, "text_poem_content");
        assertEquals(text(detail, "poem_name_tv").getText().toString(), text(restarted, "poem_name_tv").getText().toString());
        assertEquals(px(main, "text_size_big"), header.getTextSize(), 0.01);
        Host.screenshot(restarted, new File("target/setting-list-after-restart.png"));
        list2.performItemClick(null, 0, 0);
        DetailActivity again = Host.follow(restarted, DetailActivity.class, 2000);
        waitFor(() -> text(again, "text_poem_content").length() > 0);
        assertEquals(px(main, "text_size_big"), text(again, "text_poem_content").getTextSize(), 0.01);
        Host.screenshot(again, new File("target/setting-detail-after-restart.png"));
    }

    @Test
    public void settingsAreStoredThroughTheProviderAndShownAgain() {
        SettingActivity setting = Host.launch(SettingActivity.class, new Intent());
        assertTrue(radio(setting, "fontsize_radiobutton_medium_id").isChecked());
        assertTrue(((android.widget.ToggleButton) setting.findViewById(
                id(setting, "setting_record_history_togglebutton_id"))).isChecked());
        radio(setting, "fontsize_radiobutton_small_id").performClick();
        assertEquals("字号已设为小号", ShadowToast.getTextOfLatestToast());
        setting.findViewById(id(setting, "setting_record_history_togglebutton_id")).performClick();
        assertEquals("1", stored(setting, "font_size"));
        assertEquals("false", stored(setting, "save_history"));
        assertFalse(PreferenceHelper.isHistoryEnabled(setting));

        setting = Host.launch(SettingActivity.class, new Intent());
        assertTrue(radio(setting, "fontsize_radiobutton_small_id").isChecked());
        assertFalse(((android.widget.ToggleButton) setting.findViewById(
                id(setting, "setting_record_history_togglebutton_id"))).isChecked());
        setting.findViewById(id(setting, "setting_record_history_togglebutton_id")).performClick();
        radio(setting, "fontsize_radiobutton_medium_id").performClick();
        assertEquals("字号已设为中号", ShadowToast.getTextOfLatestToast());
        assertEquals(2, PreferenceHelper.getFontSize(setting));
        assertTrue(PreferenceHelper.isHistoryEnabled(setting));
    }

    @Test
    public void rowsAndButtonsOpenWhatTheyShouldAndAboutKnowsWhenOffline() {
        SettingActivity setting = Host.launch(SettingActivity.class, new Intent());
        setting.findViewById(id(setting, "setting_functionpackagedownload_button_id")).performClick();
        assertEquals(DownloadActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        setting.findViewById(id(setting, "setting_guli_button_id")).performClick();
        Intent store = shadowOf(setting).getNextStartedActivity();
        assertEquals("market://details?id=com.kk.poem.sc300", store.getDataString());
        setting.findViewById(id(setting, "setting_fenxiang_button_id")).performClick();
        setting.findViewById(id(setting, "setting_feedback_button_id")).performClick();
        assertNull(shadowOf(setting).getNextStartedActivity());
        setting.findViewById(id(setting, "setting_close_button_id")).performClick();
        assertTrue(setting.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AboutActivity about = Host.launch(AboutActivity.class, new Intent());
        about.findViewById(id(about, "button_check_update")).performClick();
        assertEquals("网络不可用，无法检查更新", ShadowToast.getTextOfLatestToast());
    }

    private static String stored(Context context, String key) {
        Cursor cursor = context.getContentResolver().query(PoemProvider.settingUri, new String[] {"value"},
                "key=?", new String[] {key}, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Runs the looper until the app's loader threads have delivered what the condition needs. */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Host.run(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static float px(Activity activity, String dimen) {
        return activity.getResources().getDimension(
                activity.getResources().getIdentifier(dimen, "dimen", activity.getPackageName()));
    }

    private static RadioButton radio(Activity activity, String name) {
        return (RadioButton) activity.findViewById(id(activity, name));
    }

    private static TextView text(Activity activity, String name) {
        return (TextView) activity.findViewById(id(activity, name));
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
