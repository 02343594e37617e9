/*
 * Builds the home screen: either a chooser with search, category and random entries, or a
 * PoemListFragment filtered by a PoemFilter when one is found. The filter comes from the
 * "condition" extra, otherwise from ConditionPrefs; onNewIntent repeats this lookup and updates
 * the fragment found by its "content" tag. onCreate also sets the shared static
 * AppConstants.currentTitle from the package name, and puts a self-refreshing banner ad into
 * bannerContainer, logging each ad event to Analytics. Leaving needs two back presses within two
 * seconds.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.poem.stats.Analytics;
import com.kk.poem.util.AppConstants;
import com.kk.poem.util.AppIds;
import com.kk.poem.util.ConditionPrefs;
import com.kk.poem.util.ErrorLogger;
import com.kk.poem.util.FontUtil;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
	private LinearLayout selectLayout;
	private LinearLayout searchLayout;
	private LinearLayout categoryLayout;
	private TextView appNameText;
	private TextView searchButton;
	private TextView toCategoryButton;
	private TextView randomText;
	private FrameLayout contentLayout;
	/**
	 * Tag used both to add the list fragment and to find it again after recreation or a new
	 * intent.
	 */
	private final String fragmentTag = "content";
	private ViewGroup bannerContainer;
	private BannerView bannerView;
	/**
	 * Time of the last back press that showed the exit toast; it is 0 until then, so the first
	 * press always shows the toast.
	 */
	private long lastBackPressTime;
	private Resources resources;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();
		setContentView(resources.getIdentifier("activity_main", "layout", getPackageName()));
		// A filter passed by the caller wins over the stored one; if both are null the chooser is
		// shown.
		AppConstants.PoemFilter filter = (AppConstants.PoemFilter) getIntent().getSerializableExtra("condition");
		if (filter == null) {
			filter = ConditionPrefs.loadCondition(this);
		}
		// One code base serves several packages, so the title is picked by package name; an
		// unknown package is only logged and leaves currentTitle as it was.
		if (AppConstants.gsPackage.equals(getPackageName())) {
			AppConstants.currentTitle = "古诗三百首";
		} else if(AppConstants.scPackage.equals(getPackageName())) {
			AppConstants.currentTitle = "宋词三百首";
		} else if(AppConstants.tsPackage.equals(getPackageName())) {
			AppConstants.currentTitle = "唐诗三百首";
		} else if(AppConstants.xxbbgsPackage.equals(getPackageName())){
			AppConstants.currentTitle = "小学";
		} else {
			ErrorLogger.logUnexpected(getPackageName());
		}
		
		selectLayout = (LinearLayout) findViewById(resources.getIdentifier("linear_select", "id", getPackageName()));
		contentLayout = (FrameLayout) findViewById(resources.getIdentifier("content_layout", "id", getPackageName()));
		appNameText = (TextView) findViewById(resources.getIdentifier("appname_text", "id", getPackageName()));
		searchLayout = (LinearLayout) findViewById(resources.getIdentifier("linear_search", "id", getPackageName()));
		searchButton = (TextView) findViewById(resources.getIdentifier("sel_search_btn", "id", getPackageName()));
		categoryLayout = (LinearLayout) findViewById(resources.getIdentifier("linear_category", "id", getPackageName()));
		toCategoryButton = (TextView) findViewById(resources.getIdentifier("toCategory_btn", "id", getPackageName()));
		randomText = (TextView) findViewById(resources.getIdentifier("random_text", "id", getPackageName()));
		bannerContainer = (ViewGroup)findViewById(resources.getIdentifier("bannerContainer", "id", getPackageName()));
		// loadBannerAd has to run first, because it creates bannerView; calling loadAD before that
		// would hit null.
		loadBannerAd();
		bannerView.loadAD();

		searchLayout.setOnClickListener(this);
		categoryLayout.setOnClickListener(this);
		randomText.setOnClickListener(this);
		FontUtil.applyFont(this, appNameText, searchButton, toCategoryButton,randomText);
		if (filter == null) {
			selectLayout.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
		} else {
			selectLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// After recreation the fragment manager may already hold the fragment under the tag;
			// then only its filter is updated, so no second list is added.
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
			if (fragment == null) {
				PoemListFragment listFragment = new PoemListFragment();
				listFragment.setCondition(filter);
				// replace removes whatever is in content_layout before adding the new list.
				transaction.replace(resources.getIdentifier("content_layout", "id", getPackageName()), listFragment,
						fragmentTag);
			} else {
				((PoemListFragment) fragment).setCondition(filter);
			}
			// Lets the commit go through even after state was saved, at the cost of possibly
			// losing the transaction on restore.
			transaction.commitAllowingStateLoss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Analytics.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Analytics.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The banner refreshes itself until it is destroyed.
		bannerView.destroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(searchLayout)) {
			Intent intent = new Intent(MainActivity.this, SearchActivity.class);
			startActivity(intent);
		} else if (v.equals(categoryLayout)) {
			Intent intent = new Intent(MainActivity.this, CategoryActivity.class);
			startActivity(intent);
		} else if (v.equals(randomText)) {
			Intent intent = new Intent(this,MainActivity.class);
			AppConstants.PoemFilter filter = new AppConstants.PoemFilter();
			intent.putExtra("condition",filter);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * When this activity is reused, the new filter goes to the existing fragment; if none exists
	 * because the chooser is showing, the screen does not change.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppConstants.PoemFilter filter = (AppConstants.PoemFilter) intent.getSerializableExtra("condition");
		if (filter == null) {
			filter = ConditionPrefs.loadCondition(this);
		}
		if (filter != null) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
			if (fragment != null) {
				((PoemListFragment) fragment).setCondition(filter);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Example: a first press at 10000 ms against 0 gives a gap over 2000, so the toast shows
		// and 10000 is stored; a second press at 11500 gives 1500 and closes the activity, while
		// one at 12500 shows the toast again.
		if (System.currentTimeMillis() - lastBackPressTime > 2000) {
			lastBackPressTime = System.currentTimeMillis();
			Toast.makeText(this, getString(resources.getIdentifier("exitApp", "string", getPackageName())), Toast.LENGTH_SHORT).show();
		} else {
			super.onBackPressed();
		}
	}

	private void loadBannerAd()
	{
        // App id and ad position id come from AppIds.
        bannerView = new BannerView(this, ADSize.BANNER,AppIds.getQqAppId(), AppIds.getMainBannerPosId());
		// "BannerView" is logged when the ad is set up, before any result; the callbacks below log
		// later outcomes under the same "ads_main_result" key.
		Analytics.onEventWithParam(this,"ads_main","ads_main_result","BannerView");
        // The banner keeps refreshing on its own, which is why onDestroy must destroy it.
        bannerView.setRefresh(30);
        bannerView.setShowClose(true);
		bannerView.setADListener(new AbstractBannerADListener() {

			@Override
			public void onNoAD(AdError error) {
				Analytics.onEventWithParam(MainActivity.this,"ads_main","ads_main_result","error");
				// The error object is joined to the text through its toString.
				Analytics.onEventWithParam(MainActivity.this,"ads_main","ads_main_error","errorCode:"+ error);
			}

			@Override
			public void onADReceiv() {
				Analytics.onEventWithParam(MainActivity.this,"ads_main","ads_main_result","loadOk");
			}

			@Override
			public void onADExposure() {
				super.onADExposure();
				Analytics.onEventWithParam(MainActivity.this,"ads_main","ads_main_result","showOk");
			}

			@Override
			public void onADClosed() {
				super.onADClosed();
				Analytics.onEventWithParam(MainActivity.this,"ads_main","ads_main_result","closed");
			}

			@Override
			public void onADClicked() {
				super.onADClicked();
				Analytics.onEventWithParam(MainActivity.this,"ads_main","ads_main_result","Clicked");
			}

			@Override
			public void onADLeftApplication() {
				super.onADLeftApplication();
				Analytics.onEventWithParam(MainActivity.this,"ads_main","ads_main_result","LeftApplication");
			}

			@Override
			public void onADOpenOverlay() {
				super.onADOpenOverlay();
				Analytics.onEventWithParam(MainActivity.this,"ads_main","ads_main_result","OpenOverlay");
			}

			@Override
			public void onADCloseOverlay() {
				super.onADCloseOverlay();
				Analytics.onEventWithParam(MainActivity.this,"ads_main","ads_main_result","CloseOverlay");
			}
		});
		// Adding the banner to the container places it in the layout; loading starts only
		// afterwards, when onCreate calls loadAD.
		bannerContainer.addView(bannerView);
	}
}
