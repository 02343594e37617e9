/*
 * Shows a pull-to-refresh list of recommended apps that is fetched page by page from an HTTP
 * endpoint, where tapping a row opens that app's URL. loadAppList builds a paged URL and starts
 * LoadTask, which runs the GET off the main thread and passes the code and body to
 * onProgressUpdate on the UI thread. That method parses the body into appList and posts a message
 * to UiHandler, which switches the loading, error and content layouts and ends the header or
 * footer animation. The loading, refreshing, loadingMore and startIndex fields are shared by all
 * three and decide which message is sent and which animation ends.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.poem.stats.Analytics;
import com.kk.poem.util.ErrorLogger;
import com.kk.poem.util.HttpUtil;
import com.kk.poem.util.NetworkUtil;
import com.kk.poem.util.ValueHolder;
import com.kk.poem.view.ImageLoader;
import com.kk.poem.view.PullRefreshListView;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class TradeActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullRefreshListView.OnRefreshListener {

	/**
	 * Message codes posted from LoadTask to UiHandler; the load-more failure code keeps the list
	 * that is already shown instead of showing the error layout.
	 */
	private static final int MSG_LOAD_FAILED = 0;
	private static final int MSG_LOAD_SUCCESS = 1;
	private static final int MSG_LOAD_MORE_FAILED = 3;
	/**
	 * Compared both with the HTTP return code and with the "status" field inside the JSON body.
	 */
	private static final int HTTP_OK = 200;

	private static final String APP_LIST_URL = "http://apps.example/appRecommend/listkk.do?";
	private static final String KEY_START_INDEX = "startIndex";
	private static final String KEY_LIMIT = "limit";
	private static final String KEY_STATUS = "status";
	private static final String KEY_DATA = "data";
	private static final String KEY_APP_NAME = "appName";
	private static final String KEY_ICON_URL = "iconUrl";
	private static final String KEY_SLOGAN = "slogan";
	private static final String KEY_URL = "url";

	/**
	 * Sent as the request limit and used as the step by which startIndex advances on each
	 * load-more.
	 */
	private static final int PAGE_SIZE = 10;
	/**
	 * Once appList holds this many entries, the footer stops offering load-more.
	 */
	private static final int MAX_APP_COUNT = 200;

	private final String logTag = "kkdict_trade";

	private Resources resources;

	private ImageButton closeButton;
	private LinearLayout contentLayout;
	private PullRefreshListView listView;
	private LinearLayout loadingLayout;
	private LinearLayout errorLayout;
	private Button retryButton;

	private AppAdapter adapter;
	/**
	 * Filled only in onProgressUpdate on the UI thread and read by AppAdapter and onItemClick.
	 */
	private List<AppInfo> appList;
	private UiHandler handler;
	/**
	 * Guards against overlapping requests; loadAppList sets it, and every exit path of
	 * onProgressUpdate clears it.
	 */
	private volatile boolean loading;
	/**
	 * Set by a header pull; tells UiHandler to end the header animation and show the success
	 * toast.
	 */
	private boolean refreshing;
	/**
	 * Set by a footer pull; makes failures send MSG_LOAD_MORE_FAILED and keeps the existing rows
	 * when the data is empty.
	 */
	private boolean loadingMore;
	/**
	 * Offset of the page last requested: 0 for the first page, retry and refresh, and it grows by
	 * PAGE_SIZE on each load-more (0, 10, 20, ...).
	 */
	private int startIndex;

	public TradeActivity() {
		appList = new LinkedList<AppInfo>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		resources = getResources();
		// Layouts, ids, strings and drawables are all resolved by name at runtime through
		// getIdentifier instead of generated R constants.
		setContentView(resources.getIdentifier("trade", "layout", getPackageName()));
		handler = new UiHandler(this);
		
		closeButton = (ImageButton) findViewById(resources.getIdentifier("setting_close_button_id", "id", getPackageName()));
		contentLayout = (LinearLayout) findViewById(resources.getIdentifier("linear_container", "id", getPackageName()));
		listView = (PullRefreshListView) findViewById(resources.getIdentifier("list_app", "id", getPackageName()));
		loadingLayout = (LinearLayout) findViewById(resources.getIdentifier("linear_waiting", "id", getPackageName()));
		errorLayout = (LinearLayout) findViewById(resources.getIdentifier("linear_error", "id", getPackageName()));
		retryButton = (Button) findViewById(resources.getIdentifier("button_retry", "id", getPackageName()));
		closeButton.setOnClickListener(this);
		retryButton.setOnClickListener(this);

		adapter = new AppAdapter(this);
		listView.setAdapter(adapter);
		listView.setActivity(this);
		listView.setOnActionListener(this);
		listView.setOnItemClickListener(this);
		// startIndex is still 0 here, so the first page is requested.
		loadAppList(startIndex);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.onResume(this);
		Analytics.onEvent(this, "trade_page_resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Analytics.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// Detaches the adapter from the list before the activity is torn down.
		listView.setAdapter(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// Close and back both return to MainActivity; CLEAR_TOP finishes the activities stacked
		// above it.
		if (view.equals(closeButton)) {
			Intent intent = new Intent(this,MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (view.equals(retryButton)) {
			loadingLayout.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);
			// Retry always starts again from the first page.
			startIndex = 0;
			loadAppList(startIndex);
		}
	}

	@Override
	public void onRefresh(PullRefreshListView trigger) {
		if (trigger.equals(listView)) {
			if (NetworkUtil.isConnected(this)) {
				refreshing = true;
				// A refresh reloads from the first page, so load-more is enabled again until
				// UiHandler decides the data has ended.
				listView.setFooterCanRefresh(true);
				startIndex = 0;

				loadAppList(startIndex);
			} else {
				Toast.makeText(this,
				resources.getIdentifier("network_disabled", "string", getPackageName()),
				Toast.LENGTH_SHORT).show();

				// With no network, the header animation is ended at once, because no request will
				// complete it.
				listView.onHeaderRefreshComplete();
			}
		}
	}

	@Override
	public void onLoadMore(PullRefreshListView trigger) {
		if (trigger.equals(listView)) {
			if (NetworkUtil.isConnected(this)) {
				loadingMore = true;
				// Advanced before the request; for example, after the first page, load-more asks
				// for startIndex=10.
				startIndex += PAGE_SIZE;

				loadAppList(startIndex);
			} else {
				Toast.makeText(this,
				resources.getIdentifier("network_disabled", "string", getPackageName()),
				Toast.LENGTH_SHORT).show();

				listView.onFooterRefreshComplete();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list positions are one higher than appList indexes, so position 1 maps to index 0
		// and position 0 is ignored.
		position--;
		if (position >= 0) {
			if (NetworkUtil.isConnected(this)) {
				HttpUtil.openUrl(this, appList.get(position).url);
			} else {
				Toast.makeText(this,
					resources.getIdentifier("trade_download_without_network", "string", getPackageName()),
					Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Does nothing while a request is in flight.
	 */
	private void loadAppList(int startIndex) {
		if (!loading) {
			// Set here on the UI thread, so a second request made before the task runs is refused.
			loading = true;
			// the random "r" parameter keeps the response from being cached
			String url = APP_LIST_URL + KEY_START_INDEX + "=" + startIndex
					+ "&" + KEY_LIMIT + "=" + PAGE_SIZE + "&r="
					+ new Random(System.currentTimeMillis()).nextInt();
			LoadTask task = new LoadTask(this);

			// On API levels above 10 a plain execute runs tasks one at a time, so the thread pool
			// executor is chosen explicitly.
			if (Build.VERSION.SDK_INT > 10) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			} else {
				task.execute(url);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this,MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private class UiHandler extends Handler {

		private Context context;

		UiHandler(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOAD_SUCCESS:
				contentLayout.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.GONE);

				int size = appList.size();
				// The footer is turned off when the last page came back short or the cap is
				// reached; for example, with startIndex 10 and 17 rows, 17 < 20 so there is
				// nothing more to load.
				if (size < startIndex + PAGE_SIZE || size >= MAX_APP_COUNT) {
					listView.setFooterCanRefresh(false);
				}

				adapter.notifyDataSetChanged();

				if (refreshing) {
					refreshing = false;
					listView.onHeaderRefreshComplete();
					int strId = resources.getIdentifier("refresh_succ", "string", getPackageName());
					Toast.makeText(context, strId, Toast.LENGTH_SHORT).show();
				}

				if (loadingMore) {
					loadingMore = false;
					listView.onFooterRefreshComplete();
				}
				break;
			// A first-page or refresh failure hides the list and shows the error layout with its
			// retry button; both animations are ended because either pull may be pending.
			case MSG_LOAD_FAILED:
				refreshing = false;
				loadingMore = false;
				contentLayout.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.VISIBLE);

				listView.onHeaderRefreshComplete();
				listView.onFooterRefreshComplete();
				break;
			// A load-more failure keeps the existing rows. If no rows were added, the size check
			// below turns the footer off; for example, startIndex 20 with 20 rows gives 20 < 30.
			case MSG_LOAD_MORE_FAILED:
				contentLayout.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.GONE);

				if (refreshing) {
					refreshing = false;
					listView.onHeaderRefreshComplete();
					int strId = resources.getIdentifier("refresh_succ", "string", getPackageName());
					Toast.makeText(context, strId, Toast.LENGTH_SHORT).show();
				}
				if (loadingMore) {
					loadingMore = false;
					listView.onFooterRefreshComplete();
				}

				int count = appList.size();
				if (count < startIndex + PAGE_SIZE || count >= MAX_APP_COUNT) {
					listView.setFooterCanRefresh(false);
				}
				break;
			default:
				// Any other message code is reported as an error.
				ErrorLogger.report();
				break;
			}
		}
	}

	private class AppAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private ImageLoader imageLoader;

		public AppAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = new ImageLoader(this.context.getApplicationContext());
		}

		@Override
		public int getCount() {
			return appList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the AppInfo; rows read appList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int rowId = resources.getIdentifier("linear_row_item", "id", getPackageName());
			// A recycled view is reused only if it is a row inflated from this layout; any other
			// view is replaced by a fresh inflation.
			if (convertView == null || convertView.getId() != rowId) {
				int layoutId = resources.getIdentifier("row_listview_item", "layout", getPackageName());
				convertView = inflater.inflate(layoutId, null);
			}

			int nameId = resources.getIdentifier("text_app_name", "id", getPackageName());
			int iconId = resources.getIdentifier("image_app_icon", "id", getPackageName());
			int explanationId = resources.getIdentifier("text_app_explanation", "id", getPackageName());
			int splitLineId = resources.getIdentifier("image_split_line", "id", getPackageName());
			
			TextView name = (TextView) convertView
					.findViewById(nameId);
			ImageView icon = (ImageView) convertView
					.findViewById(iconId);
			TextView explanation = (TextView) convertView
					.findViewById(explanationId);
			ImageView splitLine = (ImageView) convertView
					.findViewById(splitLineId);
			AppInfo app = appList.get(position);

			name.setText(app.name);
			explanation.setText(app.slogan);
			// The divider is hidden under the last row only.
			if (position == appList.size() - 1) {
				splitLine.setVisibility(View.GONE);
			} else {
				splitLine.setVisibility(View.VISIBLE);
			}
			
			int defaultIconId = resources.getIdentifier("app_default", "drawable", getPackageName());
			// The default drawable id is passed with the icon URL so that the row always has an
			// image set.
			imageLoader.displayImage(app.iconUrl, icon, defaultIconId);
			return convertView;
		}
	}

	private class LoadTask extends AsyncTask<Object, Object, Object> {

		private Context context;

		LoadTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The URL built by loadAppList is the only parameter.
			String url = (String) params[0];
			
			long threadId = Thread.currentThread().getId();
			Log.i(logTag, "Thread: " + threadId + "  GET Url: " + url);
			// HttpUtil.get returns the status code and writes the body into this holder.
			ValueHolder<String> response = new ValueHolder<String>(null);
			int retCode = HttpUtil.get(url, response);
			Log.i(logTag, "Thread: " + threadId + "  RetCode: " + retCode + "  Response: " + response.value);
			// The result is handed to the UI thread through publishProgress, so appList and the
			// adapter are only touched on that thread; onPostExecute is not used.
			publishProgress(retCode, response.value);
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			int retCode = (Integer) values[0];
			String response = (String) values[1];

			// A non-200 code or an empty body counts as a failure, and the message type depends on
			// whether this was a load-more.
			if (retCode != HTTP_OK || TextUtils.isEmpty(response)) {
				if (loadingMore) {
					handler.sendEmptyMessage(MSG_LOAD_MORE_FAILED);
				} else {
					handler.sendEmptyMessage(MSG_LOAD_FAILED);
				}
				loading = false;
				return;
			}

			try {
				JSONObject json = new JSONObject(response);
				int status = json.getInt(KEY_STATUS);
				// The server's own status field must also be 200, not just the HTTP code.
				if (status == HTTP_OK) {
					JSONArray data = json.getJSONArray(KEY_DATA);
					int size = data.length();
					// An empty page during load-more means the end of the data. An empty first
					// page or refresh counts as a failure and leaves the current list untouched.
					if (loadingMore) {
						if (size == 0) {
							handler.sendEmptyMessage(MSG_LOAD_MORE_FAILED);
							loading = false;
							return;
						}
					} else {
						if (size == 0) {
							handler.sendEmptyMessage(MSG_LOAD_FAILED);
							loading = false;
							return;
						}
						// Cleared only after a non-empty first page or refresh has arrived, so the
						// new rows replace the old ones instead of being appended.
						appList.clear();
					}

					for (int i = 0; i < size; i++) {
						AppInfo app = new AppInfo();
						// Each item must carry all four string fields; a missing key throws, and
						// the catch below handles it.
						JSONObject item = (JSONObject) data.get(i);
						app.name = item.getString(KEY_APP_NAME);
						app.iconUrl = item.getString(KEY_ICON_URL);
						app.slogan = item.getString(KEY_SLOGAN);
						app.url = item.getString(KEY_URL);
						appList.add(app);
					}
				} else {
					if (loadingMore) {
						handler.sendEmptyMessage(MSG_LOAD_MORE_FAILED);
					} else {
						handler.sendEmptyMessage(MSG_LOAD_FAILED);
					}
					loading = false;
					return;
				}
			} catch (Exception e) {
				// Index 0 is the frame that creates this Throwable, so the reported location is
				// inside onProgressUpdate rather than where the JSON error was thrown.
				StackTraceElement st = new Throwable().getStackTrace()[0];
				Analytics.reportError(st.getFileName() + ":" + st.getLineNumber(), e.toString());
				// The list may already be cleared or partly filled, so the adapter is told.
				adapter.notifyDataSetChanged();
				
				if (loadingMore) {
					handler.sendEmptyMessage(MSG_LOAD_MORE_FAILED);
				} else {
					handler.sendEmptyMessage(MSG_LOAD_FAILED);
				}
				loading = false;
				return;
			}

			// Sent only after every item on the page has been added.
			handler.sendEmptyMessage(MSG_LOAD_SUCCESS);
			loading = false;
		}
	}

	/**
	 * Plain holder for one app row, filled from the JSON fields of a single data item.
	 */
	public static class AppInfo {
		public String name;
		public String iconUrl;
		public String slogan;
		public String url;
	}
}
