/*
 * Checks SettingActivity and AboutActivity. It reaches settings through MainActivity's "more"
 * popup, changes the font-size radio buttons and the history toggle, and reads the values back
 * through PoemProvider's setting rows and PreferenceHelper. It also checks which activity or
 * intent each settings row starts, and the update check with and without a network. Each test
 * starts from new app data, so medium font and history on are the starting state.
 */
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings and About: SettingActivity from the list's "more" popup, AboutActivity from it. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /**
     * Fresh data makes the defaults the tests assert first hold: medium font size checked and the
     * history toggle on.
     */
    @Before
    public void setUp() throws Exception {
        Host.freshInstall();
    }

    @Test
    public void settingsFromTheListPopupSetTheFontAndAboutShowsTheApp() throws Exception {
        MainActivity main = Host.openMain();
        main.findViewById(Host.id(main, "random_text")).performClick();
        // A click on random_text leads to another MainActivity, whose poem list and more button
        // are used below.
        main = Host.follow(main, MainActivity.class, 2000);
        // a poem read in the default size
        ListView list = (ListView) main.findViewById(Host.id(main, "poems_lsw"));
        // Position 1 is clicked next, so the list must hold more than one item first.
        Host.waitFor(() -> list.getCount() > 1);
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        DetailActivity detail = Host.follow(main, DetailActivity.class, 2000);
        Host.waitFor(() -> text(detail, "text_poem_content").length() > 0);
        // A poem opened before any change is drawn at the text_size_mid dimension, within 0.01 px.
        assertEquals(px(main, "text_size_mid"), text(detail, "text_poem_content").getTextSize(), 0.01);

        main.findViewById(Host.id(main, "more_btn")).performClick();
        // The popup's views are not part of the activity, so the setting button is looked up in
        // the content view of the application's latest popup window.
        TextView settingButton = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(Host.id(main, "setting_btn"));
        settingButton.performClick();
        SettingActivity setting = Host.follow(main, SettingActivity.class, 2000);
        assertTrue(radio(setting, "fontsize_radiobutton_medium_id").isChecked());
        radio(setting, "fontsize_radiobutton_big_id").performClick();
        assertEquals("字号已设为大号", ShadowToast.getTextOfLatestToast());

        setting.findViewById(Host.id(setting, "setting_about_button_id")).performClick();
        AboutActivity about = Host.follow(setting, AboutActivity.class, 2000);
        assertTrue(Host.screenText(about).contains("v1.7.15"));
        ImageView icon = (ImageView) about.findViewById(Host.id(about, "image_icon"));
        // The icon's source resource id must match setting_icon_sc300, looked up by name in this
        // package's drawables.
        assertEquals(about.getResources().getIdentifier("setting_icon_sc300", "drawable", about.getPackageName()),
                shadowOf(icon.getDrawable()).getCreatedFromResId());
        about.findViewById(Host.id(about, "button_check_update")).performClick();
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        // A long press, not a click, on view_channel shows the channel toast.
        about.findViewById(Host.id(about, "view_channel")).performLongClick();
        assertEquals("渠道号：kkpoem", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsAreStoredThroughTheProviderAndShownAgain() {
        // Launched directly, not through MainActivity, so only the settings screen and its storage
        // are involved.
        SettingActivity setting = Host.launch(SettingActivity.class, new Intent());
        assertTrue(radio(setting, "fontsize_radiobutton_medium_id").isChecked());
        assertTrue(((android.widget.ToggleButton) setting.findViewById(
                Host.id(setting, "setting_record_history_togglebutton_id"))).isChecked());
        radio(setting, "fontsize_radiobutton_small_id").performClick();
        assertEquals("字号已设为小号", ShadowToast.getTextOfLatestToast());
        setting.findViewById(Host.id(setting, "setting_record_history_togglebutton_id")).performClick();
        // The values are read back through the content provider's setting rows: small is stored as
        // "1", and history off as the string "false".
        assertEquals("1", stored(setting, "font_size"));
        assertEquals("false", stored(setting, "save_history"));
        assertFalse(PreferenceHelper.isHistoryEnabled(setting));

        // A fresh launch has to show what was stored: small checked and the toggle off.
        setting = Host.launch(SettingActivity.class, new Intent());
        assertTrue(radio(setting, "fontsize_radiobutton_small_id").isChecked());
        assertFalse(((android.widget.ToggleButton) setting.findViewById(
                Host.id(setting, "setting_record_history_togglebutton_id"))).isChecked());
        setting.findViewById(Host.id(setting, "setting_record_history_togglebutton_id")).performClick();
        radio(setting, "fontsize_radiobutton_medium_id").performClick();
        assertEquals("字号已设为中号", ShadowToast.getTextOfLatestToast());
        // Choosing medium again makes getFontSize return 2, and toggling once more turns history
        // back on.
        assertEquals(2, PreferenceHelper.getFontSize(setting));
        assertTrue(PreferenceHelper.isHistoryEnabled(setting));
    }

    @Test
    public void rowsAndButtonsOpenWhatTheyShouldAndAboutKnowsWhenOffline() {
        SettingActivity setting = Host.launch(SettingActivity.class, new Intent());
        // The function-package row starts DownloadActivity.
        setting.findViewById(Host.id(setting, "setting_functionpackagedownload_button_id")).performClick();
        assertEquals(DownloadActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        setting.findViewById(Host.id(setting, "setting_guli_button_id")).performClick();
        // The rating row starts an intent whose data is the store's details page for
        // com.kk.poem.sc300.
        Intent store = shadowOf(setting).getNextStartedActivity();
        assertEquals("market://details?id=com.kk.poem.sc300", store.getDataString());
        setting.findViewById(Host.id(setting, "setting_fenxiang_button_id")).performClick();
        setting.findViewById(Host.id(setting, "setting_feedback_button_id")).performClick();
        // The earlier intents were already taken off, and neither the share nor the feedback click
        // leaves a started activity here.
        assertNull(shadowOf(setting).getNextStartedActivity());
        setting.findViewById(Host.id(setting, "setting_close_button_id")).performClick();
        assertTrue(setting.isFinishing());

        // With Host.network(-1) in effect, the update check only shows a toast saying the network
        // is unavailable.
        Host.network(-1);
        AboutActivity about = Host.launch(AboutActivity.class, new Intent());
        about.findViewById(Host.id(about, "button_check_update")).performClick();
        assertEquals("网络不可用，无法检查更新", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Queries the value column of the setting row with this key. It returns null when no row
     * matches, and the finally block closes the cursor even if reading fails.
     */
    private static String stored(Context context, String key) {
        Cursor cursor = context.getContentResolver().query(PoemProvider.settingUri, new String[] {"value"},
                "key=?", new String[] {key}, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Resolves a dimen by name and returns it in pixels, the same unit getTextSize reports.
     */
    private static float px(Activity activity, String dimen) {
        return activity.getResources().getDimension(
                activity.getResources().getIdentifier(dimen, "dimen", activity.getPackageName()));
    }

    private static RadioButton radio(Activity activity, String name) {
        return (RadioButton) activity.findViewById(Host.id(activity, name));
    }

    private static TextView text(Activity activity, String name) {
        return (TextView) activity.findViewById(Host.id(activity, name));
    }
}
