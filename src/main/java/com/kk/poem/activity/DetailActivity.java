/*
 * Shows one poem's original text and, on three further tabs, its notes, translation and
 * appreciation, which are loaded through callbacks into fields that the tab buttons read. onCreate
 * reads the poem id from the intent, finds its neighbours in the shared static poemIds order for
 * fling navigation, and requests only the original text. onDataLoaded stores that text, records
 * the view, and then requests the other three kinds. Opening a secondary tab first asks
 * getDownloadState whether that kind's data package is usable, offering a download or upgrade
 * dialog otherwise. A banner ad is built with the views and destroyed in onDestroy, and font size
 * changes come back through onFontSizeChanged.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.poem.data.BaseLoader.DataCallback;
import com.kk.poem.data.DataLoader;
import com.kk.poem.data.ShangxiLoader;
import com.kk.poem.data.YiwenLoader;
import com.kk.poem.data.ZhujieLoader;
import com.kk.poem.database.PoemQuery;
import com.kk.poem.data.shangxi.AppreciationDataCache;
import com.kk.poem.data.shangxi.ShangxiTable;
import com.kk.poem.data.yiwen.TranslationDataCache;
import com.kk.poem.data.yiwen.YiwenTable;
import com.kk.poem.annotation.ZhujieDatabase;
import com.kk.poem.annotation.ZhujieTable;
import com.kk.poem.download.DownloadController;
import com.kk.poem.provider.PreferenceHelper;
import com.kk.poem.stats.Analytics;
import com.kk.poem.util.AppIds;
import com.kk.poem.util.AppInfo;
import com.kk.poem.util.ErrorLogger;
import com.kk.poem.util.FontUtil;
import com.kk.poem.util.NetworkUtil;
import com.kk.poem.util.PoemPrefs;
import com.kk.poem.util.ResourceIds;
import com.kk.poem.util.ShareHelper;
import com.kk.poem.util.PoemData;
import com.kk.poem.view.AlertDialogView;
import com.kk.poem.view.FontSizePopup;
import com.kk.poem.view.FontSizePopup.FontSizeListener;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves as the click listener for every button and the guide overlay, as the DataCallback for all
 * four loaders, and as the listener of the font size popup.
 */
public class DetailActivity extends Activity implements OnClickListener,
		DataCallback, FontSizeListener {
	/**
	 * The preferences file and boolean key hold true once the user has tapped the guide overlay
	 * away, so the overlay appears only until that first tap.
	 */
	static final String PREFS_NAME = "oneshow";
	static final String SHOW_FLAG_KEY = "isShow";
	
	/**
	 * Codes returned by getDownloadState. The tab handlers branch on UPGRADE, READY and
	 * NOT_DOWNLOADED, and every other code gets the same "downloading" toast.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_NOT_DOWNLOADED = 1;
	private static final int STATE_DOWNLOADING = 2;
	private static final int STATE_PAUSED = 3;
	private static final int STATE_INSTALLING = 9;
	private static final int STATE_FAILED = 6;
	private static final int STATE_READY = 7;
	private static final int STATE_UPGRADE = 10;
	/**
	 * Package kinds passed to DownloadController, AppInfo and the message lookups. They differ
	 * from the loader type codes in onDataLoaded (1 original, 2 translation, 3 notes, 4
	 * appreciation), so notes are kind 1 but type 3, and a translation is kind 3 but type 2.
	 */
	private static final int KIND_YIWEN = 3;
	private static final int KIND_ZHUJIE = 1;
	private static final int KIND_SHANGXI = 4;
	/**
	 * Static, so it is shared by every instance; this class only reads it. Its insertion order
	 * decides which poem counts as previous and next.
	 */
	public static Set<Integer> poemIds = new LinkedHashSet<Integer>();

	private Resources resources;
	private ImageButton backButton, shareButton;
	private Button wenButton, zhuButton, yiButton,
			shangButton;
	/**
	 * View id of the selected tab button. It is set to the original-text button in initViews
	 * before any data arrives, and onDataLoaded compares it with each button id to decide whether
	 * a late result should be drawn at once.
	 */
	private int currentTabId;// 当前按钮id
	private TextView poemNameView, authorView, dynastyView, contentView;
	/**
	 * Null until the type 1 callback arrives; showPoem ignores null, so tapping the original-text
	 * tab before loading leaves the view as it is.
	 */
	private PoemQuery.Poem poem;
	/**
	 * These rows stay null until their callbacks arrive; the show methods turn null or empty text
	 * into the matching "empty" message.
	 */
	private ZhujieTable.ZhujieRow zhujieData;
	private YiwenTable.YiwenRow yiwenData;
	private ShangxiTable.ShangxiRow shangxiData;
	/**
	 * Taken from the "_id" extra with default 0, so a missing or non-positive id ends the activity
	 * in onCreate.
	 */
	private int poemId;
	private ScrollView scrollView;
	/**
	 * onActivityResult passes every result on to this object whenever it is not null.
	 */
	private ShareHelper activityResultCallback;
	private ImageButton fontResetButton;
	private ViewGroup bannerContainer;

	/**
	 * Created only for a valid poem id, after the id check in onCreate.
	 */
	private GestureDetector gestureDetector;
	/**
	 * Turns true 500 ms after onCreate, so a fling in the first half second is ignored.
	 */
	private boolean swipeEnabled = false;
	/**
	 * -1 means there is no neighbour in that direction; the fling handler then shows a toast
	 * instead of navigating.
	 */
	private int prevPoemId = -1, nextPoemId = -1;

	private BannerView bannerView;
	private Handler handler;
	private String pendingText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();
		// Like every resource in this class, the layout is looked up by name with getIdentifier
		// rather than through generated constants.
		int mainLayout=resources.getIdentifier("detail_main", "layout", getPackageName());
		setContentView(mainLayout);
		
		// Created on the main thread, so the delayed Runnable that enables swiping also runs
		// there.
		handler = new Handler();

		// Runs before the id check, so the views and bannerView exist even when the activity
		// finishes at once; onDestroy calls bannerView.destroy() unconditionally and depends on
		// that.
		initViews();
		boolean guideDismissed = false;// 引导层是否已关闭
		poemId = getIntent().getIntExtra("_id", 0);
		if (poemId <= 0) {
			finish();
		} else {
			//基于顺序的集合,只要先确定了集合里元素存储的顺序保存到List时也是按同样的顺序进行保存的
			List<Integer> list=new ArrayList<Integer>();
			// Copying the LinkedHashSet into a list keeps its insertion order and allows lookup by
			// index.
			list.addAll(poemIds);
			
			int index = list.indexOf(poemId);//根据元素得到在集合中所保存的索引值
			// Example with poemIds [5, 9, 12]: poemId 9 gives index 1, so the previous id is 5 and
			// the next is 12; poemId 5 gives index 0, so prevIndex becomes -1 and no previous poem
			// is set. An id missing from the set gives index -1, and both neighbours stay -1.
			int prevIndex = index - 1 >= 0 ? index - 1 : -1;
			if (prevIndex >= 0)
				prevPoemId = list.get(prevIndex);
			int nextIndex = index >= 0 && index + 1 < list.size() ? index + 1 : -1;
			if (nextIndex >= 0)
				nextPoemId = list.get(nextIndex);

			// 稍微延迟左右划动感应
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					swipeEnabled = true;
				}
			}, 500);

			
			 // 先请求原文 ，请求到之后请求译文，注释，赏析
			DataLoader.getInstance(DetailActivity.this ).request(1, poemId, 8231L,
					DetailActivity.this);//请求获得原文
			// 通过OnGestureListener来自定义监听事件

			gestureDetector = new GestureDetector(DetailActivity.this,
					new GestureDetector.OnGestureListener() {

						// Of all the gesture callbacks, only onFling acts; the others return
						// false, so the detector consumes no other gesture.
						@Override
						public boolean onDown(MotionEvent e) {
							return false;
						}

						@Override
						public void onShowPress(MotionEvent e) {
						}

						@Override
						public boolean onSingleTapUp(MotionEvent e) {
							return false;
						}

						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY) {
							return false;
						}

						@Override
						public void onLongPress(MotionEvent e) {

						}

						// A fling counts only when its horizontal travel exceeds the
						// huadong_length dimension. Example: with a length of 100 px, a fling from
						// x=400 to x=250 travels 150 px leftward and opens the next poem; one from
						// 250 to 400 opens the previous one. Shorter flings, and any fling before
						// swipeEnabled is set, return false.
						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
							boolean consumed = false;
							if (swipeEnabled) {
								int swipeLengthId=resources.getIdentifier("huadong_length",
										"dimen", getPackageName());
								// 向左划动
								if (e1.getX() - e2.getX() > getResources()
										.getDimension(swipeLengthId)) {
									// With no next poem, the "first_poem" toast is shown and the
									// gesture is not consumed.
									if (nextPoemId < 0) {
										int res=resources.getIdentifier("first_poem",
												"string", getPackageName());
										Toast.makeText(
												getApplicationContext(),
												getString(res),
												Toast.LENGTH_SHORT).show();
									} else {
										// Opens a new instance of this same activity for the
										// neighbouring id.
										Intent intent = new Intent();
										intent.setClass(DetailActivity.this,
												DetailActivity.class);
										intent.putExtra("_id",
												nextPoemId);
										startActivity(intent);
										// 资源文件用来定义进入屏幕的动画。
										overridePendingTransition(ResourceIds.getAnimId("in_from_right",resources, DetailActivity.this),
												ResourceIds.getAnimId("out_to_left",resources, DetailActivity.this));
										// Finishing this instance keeps swipe navigation from
										// piling detail screens onto the back stack.
										finish();
										consumed = true;
									}
								}
								// 向右划动
								else if (e2.getX() - e1.getX() > getResources()
										.getDimension(swipeLengthId)) {
									// With no previous poem, the "last_poem" toast is shown and
									// the gesture is not consumed.
									if (prevPoemId < 0) {
										int res=resources.getIdentifier("last_poem",
												"string", getPackageName());
										Toast.makeText(
												getApplicationContext(),
												getString(res),
												Toast.LENGTH_SHORT).show();
									} else {
										Intent intent = new Intent();
										intent.setClass(DetailActivity.this,
												DetailActivity.class);
										intent.putExtra("_id",
												prevPoemId);
										startActivity(intent);
										overridePendingTransition(ResourceIds.getAnimId("in_from_left",resources, DetailActivity.this),
												ResourceIds.getAnimId("out_to_right",resources, DetailActivity.this));
										finish();
										consumed = true;
									}
								}
							}
							return consumed;
						}
					});
			int contentLayoutId=resources.getIdentifier("content_layout", 
					"id", getPackageName());
			scrollView = (ScrollView) findViewById(contentLayoutId);
			scrollView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);// 当使用scrollView时，重载onTouchEvent没有效果
					// Returning false lets the ScrollView still scroll normally, while the
					// detector receives a copy of every event.
					return false;
				}
			});
			// 加载界面时根据SharedPreferences是否显示引导层
			SharedPreferences storage = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);//实例化SharedPreferences
			// A false flag means the overlay has not yet been dismissed. Tapping it reaches the
			// oneViewId branch of onClick, which hides it and stores true.
			guideDismissed = storage.getBoolean(SHOW_FLAG_KEY, false);
			if (!guideDismissed) {
				int oneViewId=resources.getIdentifier("oneView", "id", getPackageName());
				View oneView = findViewById(oneViewId);
				oneView.setOnClickListener(DetailActivity.this);
				oneView.setVisibility(View.VISIBLE);// 显示引导层
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with Analytics.onPause below so the analytics session matches the time this
		// screen is in front.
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

	/**
	 * 用于使此Activity接收手势操作
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches outside the ScrollView reach the gesture detector here, so flings work on the
		// whole screen.
		return gestureDetector.onTouchEvent(ev);
	}

	/**
	 * Must run after setContentView, since every view is found in the inflated layout. Besides
	 * binding views and listeners, it starts the banner, applies the stored font size and marks
	 * the original-text tab as pressed.
	 */
	private void initViews() {
		backButton = (ImageButton) findViewById(resources.getIdentifier("image_back",
				"id", getPackageName()));
		shareButton = (ImageButton) findViewById(resources.getIdentifier("uselessid_share",
				"id", getPackageName()));
		wenButton = (Button) findViewById(resources.getIdentifier("wen_btn",
				"id", getPackageName()));
		zhuButton = (Button) findViewById(resources.getIdentifier("zhu_btn",
				"id", getPackageName()));
		yiButton = (Button) findViewById(resources.getIdentifier("yi_btn",
				"id", getPackageName()));
		shangButton = (Button) findViewById(resources.getIdentifier("shang_btn",
				"id", getPackageName()));
		poemNameView = (TextView) findViewById(resources.getIdentifier(
				"poem_name_tv", "id", getPackageName()));
		authorView = (TextView) findViewById(resources.getIdentifier(
				"poem_author_tv", "id", getPackageName()));
		dynastyView = (TextView) findViewById(resources.getIdentifier(
				"poem_chaodai_tv", "id", getPackageName()));

		contentView = (TextView) findViewById(resources.getIdentifier(
				"text_poem_content", "id", getPackageName()));
		fontResetButton = (ImageButton) findViewById(resources.getIdentifier(
				"uselessid_font_reset", "id", getPackageName()));
		bannerContainer = (ViewGroup) findViewById(resources.getIdentifier(
				"bannerContainer", "id", getPackageName()));
		// 布幅广告
		initBanner();//初始化广告
		// The ad can only be requested after initBanner, which creates bannerView and adds it to
		// its container.
		bannerView.loadAD();//获取广告

		fontResetButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		wenButton.setOnClickListener(this);
		zhuButton.setOnClickListener(this);
		yiButton.setOnClickListener(this);
		shangButton.setOnClickListener(this);

		// The stored size value is mapped by applyTextSize; any value other than 1, 2 or 3 falls
		// back to the medium size.
		applyTextSize(PreferenceHelper.getFontSize(this));

		int pressId=resources.getIdentifier(
				"btn_four_pressed", "drawable", getPackageName());
		
		wenButton.setBackgroundResource(pressId);
		// Selecting the original-text tab before any callback lets the type 1 result be drawn as
		// soon as it arrives.
		currentTabId = wenButton.getId();// 开始显示的是原文部分
		FontUtil.applyFont(this, poemNameView, authorView, dynastyView, wenButton,
				zhuButton, yiButton, shangButton, contentView);

	}

	/**
	 * Each show method sets the gravity because all four tabs share contentView: the poem is
	 * centred and the other texts are left-aligned.
	 */
	private void showPoem(PoemQuery.Poem poem) {
		if (poem != null) {
			poemNameView.setText(poem.mingcheng);
			int authorFormatId=resources.getIdentifier(
					"format_zuozhe", "string", getPackageName());
			authorView.setText(String.format(getString(authorFormatId),
					poem.zuozhe));
			int dynastyFormatId=resources.getIdentifier(
					"format_chaodai", "string", getPackageName());
			dynastyView.setText(String.format(getString(dynastyFormatId),
					poem.chaodai));
			String text = poem.yuanwen + "\n";
			contentView.setText(text);
			contentView.setGravity(Gravity.CENTER);
		}
	}

	/**
	 * A null row or empty text shows the empty_zhujie string and keeps whatever gravity the
	 * previous tab set.
	 */
	private void showZhujie(ZhujieTable.ZhujieRow zhujie) {
		if (zhujie == null || TextUtils.isEmpty(zhujie.text)) {
			int emptyres=resources.getIdentifier(
					"empty_zhujie", "string", getPackageName());
			contentView.setText(getString(emptyres));
		} else {
			String text = zhujie.text + "\n";
			contentView.setText(text);
			contentView.setGravity(Gravity.LEFT);
		}
	}

	/**
	 * Same rule as showZhujie, using the empty_yiwen string.
	 */
	private void showYiwen(YiwenTable.YiwenRow yiwen) {
		if (yiwen == null || TextUtils.isEmpty(yiwen.text)) {
			int emptyres=resources.getIdentifier(
					"empty_yiwen", "string", getPackageName());
			contentView.setText(getString(emptyres));
		} else {
			String text = yiwen.text + "\n";
			contentView.setText(text);
			contentView.setGravity(Gravity.LEFT);
		}
	}

	/**
	 * Same rule as showZhujie, using the empty_shangxi string.
	 */
	private void showShangxi(ShangxiTable.ShangxiRow shangxi) {
		if (shangxi == null || TextUtils.isEmpty(shangxi.text)) {
			int emptyres=resources.getIdentifier(
					"empty_shangxi", "string", getPackageName());
			contentView.setText(getString(emptyres));
		} else {
			String text = shangxi.text + "\n";
			contentView.setText(text);
			contentView.setGravity(Gravity.LEFT);
		}
	}

	public void onEmptyAction() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (this.activityResultCallback != null)
			this.activityResultCallback.onActivityResult(requestCode,
					resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// The pressed and normal tab drawables and the overlay id are looked up again on every
		// click.
		int pressId=resources.getIdentifier(
				"btn_four_pressed", "drawable", getPackageName());
		int norId=resources.getIdentifier(
				"btn_four", "drawable", getPackageName());
		int oneViewId=resources.getIdentifier("oneView", "id", getPackageName());
		if (v.equals(backButton)) {
			finish();
		} else if (v.equals(shareButton)) {
			// 分享按钮无操作
		} else if (v.equals(wenButton)) {
			// A tab click does nothing while that tab is already selected. The original-text tab
			// needs no package, so it always switches and shows the author and dynasty lines
			// again.
			if (currentTabId == 0 || currentTabId != wenButton.getId()) {
				currentTabId = wenButton.getId();
				wenButton.setBackgroundResource(pressId);
				zhuButton.setBackgroundResource(norId);
				yiButton.setBackgroundResource(norId);
				shangButton.setBackgroundResource(norId);
				// Scrolls to y=10, near the top, before the content changes.
				scrollView.scrollTo(0, 10);
				showPoem(poem);
				authorView.setVisibility(View.VISIBLE);
				dynastyView.setVisibility(View.VISIBLE);
			}
		} else if (v.equals(zhuButton)) {
			if (currentTabId == 0 || currentTabId != zhuButton.getId()) {
				// This scroll runs whether or not the tab actually switches below.
				scrollView.scrollTo(0, 10);

				// Only STATE_READY with an existing database switches the tab's content,
				// currentTabId and the pressed button. Every other state leaves the old tab on
				// screen.
				int state =getDownloadState(KIND_ZHUJIE);
				if ( state== STATE_UPGRADE) {
					confirmDownload(KIND_ZHUJIE);
				}else if(state==STATE_READY){
					ZhujieDatabase database = ZhujieDatabase.getInstance();
					if (database.isDbExists()) {
						showZhujie(zhujieData);
						currentTabId = zhuButton.getId();
						wenButton.setBackgroundResource(norId);
						zhuButton.setBackgroundResource(pressId);
						yiButton.setBackgroundResource(norId);
						shangButton.setBackgroundResource(norId);
						authorView.setVisibility(View.GONE);
						dynastyView.setVisibility(View.GONE);
					}
				}else if (state == STATE_NOT_DOWNLOADED) {
					// The package is missing. The Wi-Fi worded dialog's OK button goes through
					// startDownload, which checks the network again and may show a second,
					// mobile-data dialog.
					final AlertDialogView dialog = new AlertDialogView(this);
					int res=resources.getIdentifier(
							"wifi_download_zhujie_package", "string", getPackageName());
					dialog.setTitle(res);
					dialog.setOkListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							startDownload(KIND_ZHUJIE,DetailActivity.this);
							int res=resources.getIdentifier(
									"setting_download_downloading_text",
									"string", getPackageName());
							Toast.makeText(DetailActivity.this, res,
									Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						}
					});
					dialog.show();

				} else {
					int res=resources.getIdentifier(
							"setting_download_downloading_text", "string", getPackageName());
					Toast.makeText(this, res,Toast.LENGTH_SHORT).show();
				}
			}

		} else if (v.equals(yiButton)) {

			if (currentTabId == 0 || currentTabId != yiButton.getId()) {
				scrollView.scrollTo(0, 10);

				// The same state rules as the notes tab apply, with the translation package and
				// TranslationDataCache.
				int state = getDownloadState(KIND_YIWEN);
				if (state == STATE_UPGRADE) {
					confirmDownload(KIND_YIWEN);
				} else if (state == STATE_READY) {
					if (TranslationDataCache.getInstance().isDbExists()) {
						showYiwen(yiwenData);
						currentTabId = yiButton.getId();
						wenButton.setBackgroundResource(norId);
						zhuButton.setBackgroundResource(norId);
						yiButton.setBackgroundResource(pressId);
						shangButton.setBackgroundResource(norId);
						authorView.setVisibility(View.GONE);
						dynastyView.setVisibility(View.GONE);
					}
				} else if (state == STATE_NOT_DOWNLOADED) {
					final AlertDialogView dialog = new AlertDialogView(this);
					int res=resources.getIdentifier(
							"wifi_download_yiwen_package", "string", getPackageName());
					dialog.setTitle(res);
					dialog.setOkListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							startDownload(KIND_YIWEN,DetailActivity.this);
							int res=resources.getIdentifier(
									"setting_download_downloading_text", "string", getPackageName());
							Toast.makeText(DetailActivity.this,res,Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						}
					});
					dialog.show();

				} else {
					int res=resources.getIdentifier(
							"setting_download_downloading_text", "string", getPackageName());
					Toast.makeText(this,res,Toast.LENGTH_SHORT).show();
				}
			}

		} else if (v.equals(shangButton)) {
			if (currentTabId == 0
					|| currentTabId != shangButton.getId()) {
				scrollView.scrollTo(0, 10);

				// The same state rules as the notes tab apply, with the appreciation package and
				// AppreciationDataCache.
				final int state = getDownloadState(KIND_SHANGXI);
				if (state == STATE_UPGRADE) {
					confirmDownload(KIND_SHANGXI);
				} else if (state == STATE_READY) {
					if (AppreciationDataCache.getInstance().isDbExists()) {
						showShangxi(shangxiData);
						currentTabId = shangButton.getId();
						wenButton.setBackgroundResource(norId);
						zhuButton.setBackgroundResource(norId);
						yiButton.setBackgroundResource(norId);
						shangButton.setBackgroundResource(pressId);
						authorView.setVisibility(View.GONE);
						dynastyView.setVisibility(View.GONE);
					}
				} else if (state == STATE_NOT_DOWNLOADED) {
					final AlertDialogView dialog = new AlertDialogView(this);
					int res=resources.getIdentifier(
							"wifi_download_shangxi_package", "string", getPackageName());
					dialog.setTitle(res);
					dialog.setOkListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							startDownload(KIND_SHANGXI,DetailActivity.this);
							int res=resources.getIdentifier(
									"setting_download_downloading_text", "string", getPackageName());
							Toast.makeText(DetailActivity.this,res,
									Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						}
					});
					dialog.show();

				} else {
					int res=resources.getIdentifier(
							"setting_download_downloading_text", "string", getPackageName());
					Toast.makeText(this,res,Toast.LENGTH_SHORT).show();
				}
			}

		} else if (v.equals(fontResetButton)) {
			// The chosen size comes back through onFontSizeChanged.
			showFontSizeMenu();
		} else if (v.getId()== oneViewId) {// 在oneView布局内部点击时取消引导层
			// Hides the overlay, then stores true with commit, which writes synchronously, so
			// later visits skip the overlay in onCreate.
			findViewById(oneViewId).setVisibility(
					View.GONE);
			SharedPreferences storage = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);//实例化SharedPreferences
			storage.edit().putBoolean(SHOW_FLAG_KEY, true).commit();// 加入不显示的flag

		}
	}

	/**
	 * Maps a package kind to its mobile-data download prompt. An unknown kind is logged and 0 is
	 * returned.
	 */
	private int getMobileDownloadMessage(int kind) {
		int message = 0;
		switch (kind) {
		case KIND_YIWEN:
			message = resources.getIdentifier(
					"mobiledata_download_yiwen_package", "string", getPackageName());
			break;
		case KIND_ZHUJIE:
			message = resources.getIdentifier(
					"mobiledata_download_zhujie_package", "string", getPackageName());
			break;
		case KIND_SHANGXI:
			message = resources.getIdentifier(
					"mobiledata_download_shangxi_package", "string", getPackageName());
			break;
		default:
			ErrorLogger.log(kind);
			break;
		}
		return message;
	}

	/**
	 * On mobile data it asks for confirmation first; on Wi-Fi it downloads at once; with neither
	 * it only shows a toast. Both download paths skip the call when that kind is already
	 * downloading or AppInfo.canDownload refuses it.
	 */
	private void startDownload(final int kind,final Activity activity) {
		if (NetworkUtil.isMobileNetwork(activity)) {
			final AlertDialogView dialog = new AlertDialogView(activity);
			dialog.setTitle(getMobileDownloadMessage(kind));
			int noTextId=resources.getIdentifier(
					"no", "string", getPackageName());
			int yesTextId=resources.getIdentifier(
					"yes", "string", getPackageName());
			dialog.setCancelText(noTextId);
			dialog.setOkText(yesTextId);

			dialog.setCancelListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.setOkListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!DownloadController.isDownloading(kind)&& AppInfo.canDownload(activity,kind)) {
						DownloadController.download(activity, kind, false);
					}
					dialog.dismiss();
				}
			});

			dialog.show();

		} else if (NetworkUtil.isWifiConnected(activity)) {
			// No dialog on Wi-Fi; the caller shows its "downloading" toast afterwards either way.
			if (!DownloadController.isDownloading(kind)&& AppInfo.canDownload(activity,kind)) {
				DownloadController.download(activity, kind, false);
			}
		} else {
			int res=resources.getIdentifier(
					"without_network_to_download", "string", getPackageName());
			Toast.makeText(activity,res,Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Maps the package's download status to a state code. The order of checks matters: an active
	 * download wins over installing, installing over installed, and installed over paused.
	 */
	private int getDownloadState(int kind) {
		int state = STATE_NONE;
		// The checks run in order, and the first match decides the state.
		if (DownloadController.isDownloading(kind)) {
			state = STATE_DOWNLOADING;
		} else if (DownloadController.isInstalling(kind)) {
			state = STATE_INSTALLING;
		} else if (DownloadController.isDownloaded(kind)) {
			// A downloaded package that needs an upgrade yields UPGRADE, which sends the tab click
			// to confirmDownload instead of showing data.
			if (!DownloadController.needsUpgrade(this, kind)) {
				state = STATE_READY;
			} else {
				state = STATE_UPGRADE;
			}
		} else if (DownloadController.hasPausedDownload(this, kind)) {
			// The paused state matches no tab branch, so a paused package falls through to the
			// "downloading" toast.
			state = STATE_PAUSED;
		} else {
			state = STATE_NOT_DOWNLOADED;
		}
		return state;
	}

	/**
	 * 弹出对话框确认下载或升级辅助包
	 */
	private void confirmDownload(final int kind) {
		// An active download only produces a toast. Otherwise the dialog text depends on the
		// network type, and with no network the method returns before building any dialog.
		if (DownloadController.isDownloading(kind)) {
			int res=resources.getIdentifier(
					"package_downloading_before_dialog", "string", getPackageName());
			Toast.makeText(this,res,Toast.LENGTH_SHORT).show();
		} else {
			int message = 0;
			if (NetworkUtil.isMobileNetwork(this)) {
				message = getMobileUpgradeMessage(kind);
			} else if (NetworkUtil.isWifiConnected(this)) {
				message = getWifiUpgradeMessage(kind);
			} else {
				int res=resources.getIdentifier(
						"without_network_to_download", "string", getPackageName());
				Toast.makeText(this,res,Toast.LENGTH_SHORT).show();
				return;
			}
			final AlertDialogView dialog = new AlertDialogView(this);
			dialog.setTitle(message);
			int noTextId=resources.getIdentifier(
					"no", "string", getPackageName());
			int yesTextId=resources.getIdentifier(
					"yes", "string", getPackageName());
			dialog.setCancelText(noTextId);
			dialog.setOkText(yesTextId);
			dialog.setCancelListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setOkListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// On OK only AppInfo.canDownload is checked before the download starts and the
					// start toast appears.
					if (AppInfo.canDownload(DetailActivity.this,kind)) {
						DownloadController.download(DetailActivity.this, kind,false);
						int res=resources.getIdentifier(
								"package_download_start", "string", getPackageName());
						Toast.makeText(DetailActivity.this,res,Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
			});

			dialog.show();

		}
	}

	/**
	 * Upgrade prompt for mobile data, matching getMobileDownloadMessage. An unknown kind is logged
	 * and 0 is returned.
	 */
	public int getMobileUpgradeMessage(int kind) {
		int result = 0;
		switch (kind) {
		case KIND_ZHUJIE:
			result = resources.getIdentifier(
					"mobiledata_upgrade_zhujie_package", "string", getPackageName());
			break;
		case KIND_YIWEN:
			result = resources.getIdentifier(
					"mobiledata_upgrade_yiwen_package", "string", getPackageName());
			break;
		case KIND_SHANGXI:
			result = resources.getIdentifier(
					"mobiledata_upgrade_shangxi_package", "string", getPackageName());
			break;
		default:
			ErrorLogger.log(kind);
			break;
		}
		return result;
	}

	/**
	 * Upgrade prompt for Wi-Fi. An unknown kind is logged and 0 is returned.
	 */
	public int getWifiUpgradeMessage(int kind) {
		int result = 0;
		switch (kind) {
		case KIND_ZHUJIE:
			result = resources.getIdentifier(
					"wifi_upgrade_zhujie_package", "string", getPackageName());
			break;
		case KIND_YIWEN:
			result = resources.getIdentifier(
					"wifi_upgrade_yiwen_package", "string", getPackageName());
			break;
		case KIND_SHANGXI:
			result = resources.getIdentifier(
					"wifi_upgrade_shangxi_package", "string", getPackageName());
			break;
		default:
			ErrorLogger.log(kind);
			break;
		}
		return result;
	}

	@Override
	public void onDataLoaded(int type, Object data) {
		switch (type) {
		case 1:// 当type为原文时，加载
			if (data != null && data instanceof PoemQuery.Poem) {
				poem = (PoemQuery.Poem) data;

				int wenButtonId=resources.getIdentifier(
						"wen_btn", "id", getPackageName());
				// The id looked up by name here is the same as wenButton.getId(), the value stored
				// in currentTabId.
				if (currentTabId == wenButtonId) {
					showPoem(poem);
				}
				if (poem != null) {
					// The viewed poem is recorded with its view time in milliseconds.
					PoemData.PoemRecord poemInfo = new PoemData.PoemRecord();
					poemInfo.id = poem.id;
					poemInfo.title = poem.mingcheng;
					poemInfo.content = poem.yuanwen;
					poemInfo.author = poem.zuozhe;
					poemInfo.timestamp = System.currentTimeMillis();
					PoemPrefs.savePoem(this, poemInfo);
				}

				// Each secondary request is issued only after the original text has loaded. Its
				// first argument is the same code its case below handles: 3 for notes, 2 for
				// translation, 4 for appreciation.
				ZhujieLoader.getInstance(DetailActivity.this).request(
						3,poemId,
						ZhujieTable.FLAG_TEXT,
						DetailActivity.this);// 请求注释
				YiwenLoader.getInstance(DetailActivity.this).request(
						2,poemId,
						2L,
						DetailActivity.this);// 请求译文

				ShangxiLoader.getInstance(DetailActivity.this).request(
						4, poemId,
						2L,
						DetailActivity.this);// 请求赏析

			}
			break;

		case 3:// 当type为注释时，将注释数据保存到一个变量

			if (data != null && data instanceof ZhujieTable.ZhujieRow) {
				zhujieData = (ZhujieTable.ZhujieRow) data;
				int zhuButtonId=resources.getIdentifier(
						"zhu_btn", "id", getPackageName());
				if (currentTabId == zhuButtonId) {
					showZhujie(zhujieData);
				}
			}
			break;
		case 2:// 当type为译文时，将译文数据保存到一个变量

			if (data != null && data instanceof YiwenTable.YiwenRow) {
				yiwenData = (YiwenTable.YiwenRow) data;
				int yiButtonId=resources.getIdentifier(
						 "yi_btn", "id", getPackageName());
				if (currentTabId == yiButtonId) {
					showYiwen(yiwenData);
				}
			}
			break;

		case 4:// 当type为赏析时，将赏析数据保存到一个变量

			if (data != null && data instanceof ShangxiTable.ShangxiRow) {
				shangxiData = (ShangxiTable.ShangxiRow) data;
				int shangButtonId=resources.getIdentifier(
						 "shang_btn", "id", getPackageName());
				if (currentTabId ==shangButtonId
						 ) {
					showShangxi(shangxiData);
				}
			}
			break;

		}
	}

	/**
	 * Maps 1, 2 and 3 to the small, medium and big dimensions, and any other value to medium. The
	 * medium value assigned first is always replaced by the switch.
	 */
	private void applyTextSize(int textSizeValue) {
		int midSizeId,smallSizeId,bigSizeId;
		midSizeId = resources.getIdentifier(
				"text_size_mid", "dimen", getPackageName());
		smallSizeId = resources.getIdentifier(
				"text_size_small", "dimen", getPackageName());
		bigSizeId = resources.getIdentifier(
				"text_size_big", "dimen", getPackageName());
        float textSize = getResources().getDimension(midSizeId);

		switch (textSizeValue) {
		case 1:
			textSize = getResources().getDimension(smallSizeId);
			break;
		case 2:
			textSize = getResources().getDimension(midSizeId);
			break;
		case 3:
			textSize = getResources().getDimension(bigSizeId);
			break;
		default:
			textSize = getResources().getDimension(midSizeId);
			break;
		}
		// getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX and not
		// scaled a second time; the same size goes to all four text views.
		poemNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		dynastyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	/**
	 * The popup is anchored to the font button and reports the chosen size to this activity.
	 */
	private void showFontSizeMenu() {
		FontSizePopup fontSizePopup = new FontSizePopup(this, fontResetButton);
		fontSizePopup.setListener(this);
		fontSizePopup.showPopup();
	}

	@Override
	public void onFontSizeChanged(int textSizeValue) {
		applyTextSize(textSizeValue);
	}

	/**
	 * Builds the banner with the app and placement ids, logs one event when it is created, and
	 * turns on periodic refresh and a close button. Every ad callback reports to the "ads_detail"
	 * event under "ads_detail_result" with its own label, and a failed load also logs the error
	 * under "ads_detail_error".
	 */
	private void initBanner() {
		bannerView = new BannerView(this, ADSize.BANNER,
				AppIds.getQqAppId(), AppIds.getDetailBannerPosId());
		Analytics.onEventWithParam(this, "ads_detail", "ads_detail_result",
				"BannerView");
		bannerView.setRefresh(30);
		bannerView.setShowClose(true);
		bannerView.setADListener(new AbstractBannerADListener() {

			@Override
			public void onNoAD(AdError adError) {
				Analytics.onEventWithParam(DetailActivity.this, "ads_detail",
						"ads_detail_result", "error");
				Analytics.onEventWithParam(DetailActivity.this, "ads_detail",
						"ads_detail_error", "errorCode:" + adError);
			}

			@Override
			public void onADReceiv() {// 广告请求成功
				Analytics.onEventWithParam(DetailActivity.this, "ads_detail",
						"ads_detail_result", "loadOk");
			}

			@Override
			public void onADExposure() {
				super.onADExposure();
				Analytics.onEventWithParam(DetailActivity.this, "ads_detail",
						"ads_detail_result", "showOk");
			}

			@Override
			public void onADClosed() {
				super.onADClosed();
				Analytics.onEventWithParam(DetailActivity.this, "ads_detail",
						"ads_detail_result", "closed");
			}

			@Override
			public void onADClicked() {
				super.onADClicked();
				Analytics.onEventWithParam(DetailActivity.this, "ads_detail",
						"ads_detail_result", "Clicked");
			}

			@Override
			public void onADLeftApplication() {
				super.onADLeftApplication();
				Analytics.onEventWithParam(DetailActivity.this, "ads_detail",
						"ads_detail_result", "LeftApplication");
			}

			@Override
			public void onADOpenOverlay() {
				super.onADOpenOverlay();
				Analytics.onEventWithParam(DetailActivity.this, "ads_detail",
						"ads_detail_result", "OpenOverlay");
			}

			@Override
			public void onADCloseOverlay() {
				super.onADCloseOverlay();
				Analytics.onEventWithParam(DetailActivity.this, "ads_detail",
						"ads_detail_result", "CloseOverlay");
			}

		});
		// Adding the banner to its container here means the ad fills that slot only after loadAD
		// in initViews succeeds.
		bannerContainer.addView(bannerView);
	}

}
