/*
 * Shows a paged list of poems matching a filter, topped by a header for the last poem read.
 * setCondition resets paging and asks DataLoader for the first page, and the scroll listener asks
 * for the next page near the bottom. Each page arrives in onDataLoaded, which replaces or extends
 * the shared poems list and notifies PoemAdapter. Tapping the header or a row opens DetailActivity
 * and stores an ordered set of ids in DetailActivity.poemIds. onResume refreshes the header from
 * PoemPrefs and applies the font size setting, and onDestroy saves the filter through
 * ConditionPrefs; every view and resource id is looked up by name with getIdentifier.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kk.poem.data.DataLoader;
import com.kk.poem.data.BaseLoader.DataCallback;
import com.kk.poem.database.PoemQuery.Poem;
import com.kk.poem.provider.PreferenceHelper;
import com.kk.poem.util.AppConstants;
import com.kk.poem.util.ConditionPrefs;
import com.kk.poem.util.FontUtil;
import com.kk.poem.util.PoemData;
import com.kk.poem.util.PoemPrefs;
import com.kk.poem.util.ResourceIds;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PoemListFragment extends Fragment implements DataCallback {

	public static final String CONDITION_KEY = "condition";
	private Activity activity;
	private Resources resources;
	private ListView listView;
	private View headerView;
	private PopupWindow popupWindow;
	private PoemAdapter adapter;
	/**
	 * Filter behind the current list; it is read by showCondition, by every page request and by
	 * the category button, so it must be set before the view is created.
	 */
	private AppConstants.PoemFilter condition;
	/**
	 * Poems of all pages loaded so far, in load order; it is null until the first page arrives,
	 * and the adapter and click handler read it directly.
	 */
	private List<Poem> poems;
	/**
	 * Each instance adds the header to its own list once, and keeps it across pauses, so every
	 * resume shows the last poem read.
	 */
	private boolean headerAdded = false;
	private TextView poemNameView, authorView, contentView, lastReadingView,
			lastReadingTimeView, emptyView, toastView, titleView;
	private View readLayout;
	/**
	 * Rows per request; it sets the offset in buildPageQuery and the threshold for moving to the
	 * next page.
	 */
	private final int pageSize = 10;
	/**
	 * Maps a page number to 1 once that page has been requested, so repeated idle scroll events do
	 * not request the same page twice.
	 */
	private SparseArray<Integer> pageStates = new SparseArray<Integer>();
	private int currentPage = 1;
	/**
	 * Id of the poem shown in the header, -1 until onResume loads a record; onResume compares
	 * against it to skip redrawing an unchanged header.
	 */
	private int currentPoemId = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();
		activity = getActivity();

		int layoutMainId = resources.getIdentifier("poemlist_main", "layout",
				activity.getPackageName());
		View mainView = inflater.inflate(layoutMainId, container, false);
		
		int lswPoemsId = resources.getIdentifier("poems_lsw", "id",
				activity.getPackageName());
		listView = (ListView) mainView.findViewById(lswPoemsId);
		if (!headerAdded) {
			int layoutHeaderId = resources.getIdentifier("poems_header",
					"layout", activity.getPackageName());
			headerView = LayoutInflater.from(activity).inflate(layoutHeaderId,
					null);
			int readLayoutId = resources.getIdentifier("read_layout", "id",
					activity.getPackageName());
			readLayout = headerView.findViewById(readLayoutId);

			int poemNameId = resources.getIdentifier("poem_name_tv", "id",
					activity.getPackageName());
			poemNameView = (TextView) headerView.findViewById(poemNameId);
			int authorId = resources.getIdentifier("poem_author_tv", "id",
					activity.getPackageName());
			authorView = (TextView) headerView.findViewById(authorId);
			int lastReadingId = resources.getIdentifier("lastreading_text",
					"id", activity.getPackageName());
			lastReadingView = (TextView) headerView
					.findViewById(lastReadingId);
			int lastReadingTimeId = resources.getIdentifier(
					"lastreading_text_time", "id", activity.getPackageName());
			lastReadingTimeView = (TextView) headerView
					.findViewById(lastReadingTimeId);
			int contentId = resources.getIdentifier(
					"text_poem_content", "id", activity.getPackageName());
			contentView = (TextView) headerView.findViewById(contentId);
			FontUtil.applyFont(activity, poemNameView, authorView, contentView,
					lastReadingView);
			// The header takes list position 0, so adapter positions are shifted by one against
			// list positions and the header row yields no item.
			listView.addHeaderView(headerView);
			headerAdded = true;
		}
		adapter = new PoemAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Header rows added with addHeaderView(View) carry null data, so null here means
				// the last-read header was tapped; other rows give the poem id from
				// PoemAdapter.getItem.
				Object item = parent.getItemAtPosition(position);
				Set<Integer> ids = new LinkedHashSet<Integer>();
				if (item == null) {
					// 重新阅读
					if (position == 0) {
						Intent intent = new Intent(activity,
								DetailActivity.class);
						intent.putExtra(BaseColumns._ID, currentPoemId);
						startActivity(intent);
						// The last-read poem goes first; list ids follow in list order, and the
						// set drops a repeat of it. With currentPoemId 7 and poems 3, 7, 9 the set
						// is 7, 3, 9.
						ids.add(currentPoemId);
						for (Poem poem : poems) {
							ids.add(poem.id);
						}
						DetailActivity.poemIds = ids;
					}
				} else {
					Intent intent = new Intent(activity, DetailActivity.class);
					intent.putExtra(BaseColumns._ID, (Integer) item);
					startActivity(intent);
					// A tapped row keeps list order instead: the current id is removed and
					// re-added when its turn comes. With currentPoemId 7 and poems 3, 7, 9 the set
					// becomes 3, 7, then 3, 7, 9.
					ids.add(currentPoemId);
					for (Poem poem : poems) {
						if (currentPoemId == poem.id) {
							ids.remove(currentPoemId);
						}
						ids.add(poem.id);
					}
					DetailActivity.poemIds = ids;
				}
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int visibleEnd;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// visibleEnd counts the header row but getCount does not, so with 10 poems the
				// last row gives visibleEnd 11 and a gap of 1, which is within 2.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& Math.abs(visibleEnd-adapter.getCount()) <= 2) {
					// 处于闲置状态, 加载下一页
					if (pageStates.get(currentPage) == null
							|| pageStates.get(currentPage) <= 0) {
						// Marks the page as requested before the asynchronous call; the mark stays
						// until setCondition clears the map, so only a page advance in
						// onDataLoaded opens a new request.
						pageStates.put(currentPage, 1);
						String stageFilter = AppConstants.buildStageFilter();
						// Request type 5 is the only case onDataLoaded handles; the page text is
						// built from currentPage as it is now.
						DataLoader.getInstance(activity).request(
								5,
								condition.dynasty, condition.author,
								condition.type, condition.collection,
								condition.textbook, stageFilter,
								buildPageQuery(currentPage),
								4135L, PoemListFragment.this);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// One past the last visible list position, header included.
				visibleEnd = firstVisibleItem + visibleItemCount;
			}
		});

		int titleTvId = resources.getIdentifier("title_tv", "id",
				activity.getPackageName());
		titleView = (TextView) mainView.findViewById(titleTvId);
		int btSearchId = resources.getIdentifier("toSearch_btn", "id",
				activity.getPackageName());
		mainView.findViewById(btSearchId).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onSearchClick(v);
					}
				});
		
		int btCategoryId = resources.getIdentifier("toCategory_btn", "id",
				activity.getPackageName());
		Button categoryButton = (Button) mainView.findViewById(btCategoryId);
		categoryButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								CategoryActivity.class);
						// Hands the current filter to CategoryActivity so it can start from it.
						intent.putExtra(CONDITION_KEY, condition);
						startActivity(intent);
						getActivity()
						.overridePendingTransition(
								ResourceIds.getAnimId("in_from_right", resources, activity),
								ResourceIds.getAnimId("out_to_left", resources, activity));
					}
				});
		
		int btMoreId = resources.getIdentifier("more_btn", "id",
				activity.getPackageName());
		final View moreButton = mainView.findViewById(btMoreId);
		int layoutPopupId = resources.getIdentifier("popup_main", "layout",
				activity.getPackageName());
		View popupView = LayoutInflater.from(activity).inflate(layoutPopupId, null);

		int btSettingId = resources.getIdentifier("setting_btn", "id",
				activity.getPackageName());
		popupView.findViewById(btSettingId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SettingActivity.class));
				popupWindow.dismiss();
			}
		});
		
		popupView.setFocusableInTouchMode(true);
		Button settingButton = (Button) popupView.findViewById(btSettingId);
		FontUtil.applyFont(activity, settingButton);
		popupWindow = new PopupWindow(popupView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		popupWindow.setFocusable(true);
		// A background drawable plus outside touch lets a tap outside the popup close it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.showAsDropDown(moreButton);
			}

		});
		
		int emptyId = resources.getIdentifier("emptyView", "id", activity.getPackageName());
		emptyView = (TextView) mainView.findViewById(emptyId);
		// The empty view shows while the adapter has no rows; onDataLoaded sets its text.
		listView.setEmptyView(emptyView);
		
		int toastId = resources.getIdentifier("toast_text", "id", activity.getPackageName());
		toastView = (TextView) mainView.findViewById(toastId);
		FontUtil.applyFont(activity.getApplicationContext(),
				titleView, emptyView, toastView, categoryButton);

		// Shows the filter passed to setCondition before the view existed, since toastView was
		// null then.
		showCondition(condition);
		return mainView;
	}

	@Override
	public void onResume() {
		Log.d("xxxx", "onResume");
		super.onResume();
		// Header views exist only after onCreateView has built the header.
		if (poemNameView != null) {
			PoemData.PoemRecord record = PoemPrefs.loadPoem(activity);
			if (record != null) {
				// Header text is redrawn only when the saved poem differs from the shown one; a
				// timestamp of 0 or less leaves the old time text in place.
				if (currentPoemId != record.id) {
					currentPoemId = record.id;
					poemNameView.setText(record.title);
					int formatZuozheId = resources.getIdentifier(
							"format_zuozhe", "string", activity.getPackageName());
					authorView.setText(String.format(
							getString(formatZuozheId),
							record.author));
					contentView.setText(record.content);
					if (record.timestamp > 0) {
						SimpleDateFormat format = new SimpleDateFormat(
								"MM-dd-HH:mm");
						String timeString = format.format(new Date(record.timestamp));
						lastReadingTimeView.setText(timeString);
					}
				}
				// The reading block stays hidden while the empty view is showing, so an empty
				// result shows no last-read block.
				if (emptyView.getVisibility() != View.VISIBLE) {
					readLayout.setVisibility(View.VISIBLE);
				}
			} else {
				readLayout.setVisibility(View.GONE);
			}
			
			// Setting 1 picks the small size, 3 the big one, and any other value the middle one.
			switch (PreferenceHelper.getFontSize(activity)) {
			case 1:
				int smallDimenId = resources.getIdentifier("text_size_small", "dimen", activity.getPackageName());
				contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity
						.getResources().getDimension(smallDimenId));
				break;
				
			case 3:
				int bigDimenId = resources.getIdentifier("text_size_big", "dimen", activity.getPackageName());
				contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity
						.getResources().getDimension(bigDimenId));
				break;
				
			default:
				int midDimenId = resources.getIdentifier("text_size_mid", "dimen", activity.getPackageName());
				contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity
						.getResources().getDimension(midDimenId));
			}
		}
	}

	public void setCondition(final AppConstants.PoemFilter condition) {
		this.condition = condition;
		// Page and page states are reset before the request. onDataLoaded then sees currentPage 1
		// and replaces the list instead of appending to it.
		currentPage = 1;
		pageStates.clear();
		showCondition(condition);
		
		final String stageFilter = AppConstants.buildStageFilter();
		DataLoader.getInstance(activity).request(
				5,
				this.condition.dynasty, this.condition.author,
				this.condition.type, this.condition.collection,
				this.condition.textbook, stageFilter,
				buildPageQuery(currentPage),
				4135L, PoemListFragment.this);
		
		// The list is null when this runs before onCreateView; otherwise it scrolls back to the
		// first row 200 ms later.
		if (listView != null) {
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.setSelection(0);
				}
			}, 200);
		}
		
	}
	
	private void showCondition(AppConstants.PoemFilter condition) {
		if (toastView != null) {
			// Joins the non-empty filter parts with '/', for example dynasty A, no author and type
			// B give "A/B"; the text shows for 5 seconds and is hidden when no part is set.
			StringBuilder builder = new StringBuilder();
			appendPart(builder, condition.dynasty);
			appendPart(builder, condition.author);
			appendPart(builder, condition.type);
			appendPart(builder, condition.collection);
			appendPart(builder, condition.textbook);
			if (!TextUtils.isEmpty(builder)) {
				toastView.setText(builder.toString());
				toastView.setVisibility(View.VISIBLE);
				toastView.postDelayed(new Runnable() {
					@Override
					public void run() {
						toastView.setVisibility(View.GONE);
					}
				}, 5000);
			} else {
				toastView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The separator goes in only when the builder already holds text, so there is never a leading
	 * or doubled '/'.
	 */
	private void appendPart(StringBuilder builder, String part) {
		if (!TextUtils.isEmpty(part)) {
			if (!TextUtils.isEmpty(builder)) {
				builder.append('/');
			}
			builder.append(part);
		}
	}

	/**
	 * Turns a 1-based page into "offset, count" text: page 1 gives "0, 10" and page 3 gives "20,
	 * 10"; a page below 1 is clamped to offset 0.
	 */
	private String buildPageQuery(int page) {
		int start = (page - 1) * pageSize;
		if (start < 0) {
			start = 0;
		}
		return start + ", " + pageSize;
	}


	@Override
	public void onAttach(Activity aActivity) {
		Log.d("xxxx", "onAttach");
		super.onAttach(aActivity);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("xxxx", "onDestroy");
		// Saves the filter so it can be restored later.
		ConditionPrefs.saveCondition(activity, condition);
	}
	
	@Override
	public void onPause() {
		Log.d("xxxx", "onPause");
		super.onPause();
	}

	public void onSearchClick(View view) {
		startActivity(new Intent(activity, SearchActivity.class));
	}

	/**
	 * Shows one row per entry in poems; reuses recycled rows through a ViewHolder kept in the view
	 * tag, so ids are looked up and fonts applied only when a row is first inflated.
	 */
	private class PoemAdapter extends BaseAdapter {

		class ViewHolder {
			TextView titleView, authorView, summaryView;
		}

		@Override
		public int getCount() {

			return poems == null ? 0 : poems.size();
		}

		@Override
		public Object getItem(int pos) {
			// Returns the poem id as an Integer, which the click handler casts back.
			return poems.get(pos).id;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				int layoutPoemsItemId = resources.getIdentifier("poems_item",
						"layout", activity.getPackageName());
				convertView = LayoutInflater.from(activity).inflate(
						layoutPoemsItemId, parent, false);
				holder = new ViewHolder();

				int mingChengId = resources.getIdentifier("item_mingcheng",
						"id", activity.getPackageName());
				int zuoZheId = resources.getIdentifier("item_zuozhe", "id",
						activity.getPackageName());
				int zhaiYaoId = resources.getIdentifier("item_zhaiyao", "id",
						activity.getPackageName());
				holder.titleView = (TextView) convertView.findViewById(
						mingChengId);
				holder.authorView = (TextView) convertView
						.findViewById(zuoZheId);

				holder.summaryView = (TextView) convertView
						.findViewById(zhaiYaoId);
				convertView.setTag(holder);
				FontUtil.applyFont(activity.getApplicationContext(),
						holder.titleView, holder.authorView, holder.summaryView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Poem poem = poems.get(pos);
			holder.titleView.setText(poem.mingcheng);
			int formatZuozheId = resources.getIdentifier(
					"poems_item_zuozhe_formater", "string",
					activity.getPackageName());
			// The row's author line is a format string filled with dynasty then author.
			String authorStr = String.format(
					getResources().getString(formatZuozheId),
					poem.chaodai, poem.zuozhe);
			holder.authorView.setText(authorStr);
			holder.summaryView.setText(poem.zhaiyao);
			return convertView;
		}
	}

	@Override
	public void onDataLoaded(int requestType, Object data) {
		switch (requestType) {
		case 5:
			// Null data only sets the no-result text and leaves the list and page unchanged.
			if (data == null) {
				int noResultId = resources.getIdentifier("poems_no_result",
						"string", activity.getPackageName());
				emptyView.setText(noResultId);
			} else {
				if (currentPage == 1) {
					poems = (List<Poem>) data;
					// An empty first page shows the empty view and hides the reading block. It
					// then notifies the adapter of the emptied list and leaves without advancing
					// the page.
					if (poems.size() == 0) {
						int noResultId = resources.getIdentifier(
								"poems_no_result", "string",
								activity.getPackageName());
						emptyView.setText(noResultId);
						emptyView.setVisibility(View.VISIBLE);
						if (readLayout != null && readLayout.getVisibility() == View.VISIBLE) {
							readLayout.setVisibility(View.GONE);
						}
						adapter.notifyDataSetChanged();
						break;
					}
				} else {
					// Later pages are added to the end of the existing list.
					List<Poem> newPoems = (List<Poem>) data;
					poems.addAll(newPoems);
				}
				// Compares the total loaded so far, not this page's size, with pageSize; for
				// example after a first page of 10 poems currentPage moves to 2, while a first
				// page of 4 keeps it at 1.
				if( poems.size()>=pageSize){
					currentPage++;
				}
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}
}
