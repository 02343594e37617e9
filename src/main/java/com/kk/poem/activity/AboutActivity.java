/*
 * Shows the about screen: it resolves its layout, views, drawables and strings by name at run time
 * through getIdentifier in the app's own package, picks an icon by package name, and fills in the
 * version from AppGlobals. A click closes the screen or shows a toast that depends on
 * connectivity. A long press on the channel view shows the channel. Resume and pause are reported
 * to Analytics in pairs.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.poem.stats.Analytics;
import com.kk.poem.util.AppConstants;
import com.kk.poem.util.AppGlobals;
import com.kk.poem.util.AppInfo;
import com.kk.poem.util.ErrorLogger;
import com.kk.poem.util.FontUtil;
import com.kk.poem.util.NetworkUtil;

public class AboutActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {
	private static final String TAG = "KKPOEM_AboutActivity";
    private ImageButton closeButton;
	private Button updateButton;
	private TextView titleView;
	private Resources resources;
	private View channelView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		resources = getResources();
		// Resources are looked up by name in the running package, so every package this class runs
		// under must carry resources with these names.
		setContentView(resources.getIdentifier("about", "layout", getPackageName()));

		closeButton = (ImageButton)findViewById(resources.getIdentifier("setting_close_button_id", "id", getPackageName()));
		titleView = (TextView)findViewById(resources.getIdentifier("text_title", "id", getPackageName()));
		TextView versionView = (TextView)findViewById(resources.getIdentifier("version_tv_id", "id", getPackageName()));
		updateButton = (Button)findViewById(resources.getIdentifier("button_check_update", "id", getPackageName()));
		ImageView icon = (ImageView)findViewById(resources.getIdentifier("image_icon", "id", getPackageName()));
		channelView = findViewById(resources.getIdentifier("view_channel", "id", getPackageName()));

		// 根据包名区别展示
		if (AppConstants.tsPackage.equals(getPackageName())) {
			icon.setImageResource(resources.getIdentifier("setting_icon", "drawable", getPackageName()));
		} else if (AppConstants.gsPackage.equals(getPackageName())) {
			icon.setImageResource(resources.getIdentifier("setting_icon_gs300", "drawable", getPackageName()));
		} else if (AppConstants.scPackage.equals(getPackageName())) {
			icon.setImageResource(resources.getIdentifier("setting_icon_sc300", "drawable", getPackageName()));
		} else if (AppConstants.xxbbgsPackage.equals(getPackageName())) {
			icon.setImageResource(resources.getIdentifier("setting_icon_xxbbgs", "drawable", getPackageName()));
		} else {
			// 只处理上述4种包名，其他的记录下来
			ErrorLogger.log(getPackageName());

		}

		FontUtil.applyFont(this, titleView, updateButton);
		// For example, a versionName of 2.1 shows as v2.1.
		versionView.setText("v" + AppGlobals.versionName);

		closeButton.setOnClickListener(this);
		updateButton.setOnClickListener(this);
		channelView.setOnLongClickListener(this);
	}

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onResume(this);
		Analytics.onEvent(this, "about_resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPause(this);
    }

	@Override
	public void onClick(View view) {
		if (view.equals(closeButton)) {
			finish();
		} else if (view.equals(updateButton)) {
			// Pressing the button shows one of two string-resource toasts, chosen by whether
			// NetworkUtil reports a connection.
			if (NetworkUtil.isConnected(this)) {
				Toast.makeText(AboutActivity.this, resources.getIdentifier("about_nowupdate_toast_text", "string", getPackageName()), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(AboutActivity.this, resources.getIdentifier("about_without_network", "string", getPackageName()), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (v.equals(channelView)) {
			int channelIdResId = resources.getIdentifier("channel_id", "string", getPackageName());
			// The text is the channel_id string followed directly by AppInfo.getChannel, with no
			// separator added.
			String toast = getResources().getString(channelIdResId) + AppInfo.getChannel(this);
			Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
		}
		// Returning false leaves the long press unconsumed.
		return false;
	}

}
