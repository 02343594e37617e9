/*
 * Lets the user browse poems by dynasty, author, type, collection or textbook, then opens
 * MainActivity filtered by the picked entry. Each list tab asks DataLoader once for its data,
 * passing this activity as callback with a type code that onDataLoaded uses to build Item rows
 * into that tab's list field. The shared ItemAdapter shows whichever list belongs to the checked
 * tab. A PoemFilter passed as the condition extra picks the starting tab and the rows to
 * highlight, through selectedNames and selectedPositions keyed by radio id. The all-poem tab opens
 * MainActivity with an empty filter at once.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.kk.poem.data.DataLoader;
import com.kk.poem.data.BaseLoader;
import com.kk.poem.database.CategoryQuery;
import com.kk.poem.database.ChapterQuery;
import com.kk.poem.database.PoemQuery;
import com.kk.poem.database.SampleQuery;
import com.kk.poem.database.TagQuery;
import com.kk.poem.stats.Analytics;
import com.kk.poem.util.AppConstants;
import com.kk.poem.util.ErrorLogger;
import com.kk.poem.util.FontUtil;
import com.kk.poem.util.ResourceIds;
import com.kk.poem.view.LetterListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		RadioGroup.OnCheckedChangeListener, BaseLoader.DataCallback {
	/**
	 * Capacity hint for the three SparseArrays, one slot per list tab.
	 */
	private static final int INITIAL_SIZE = 5;
	private Resources resources;
	private Context context;
	private ImageButton backButton;
	private TextView titleView;
	private RadioGroup categoryGroup;
	private RadioButton dynastyButton;
	private RadioButton authorButton;
	private RadioButton typeButton;
	private RadioButton collectionButton;
	private RadioButton textbookButton;
	private RadioButton allPoemButton;
	private LetterListView letterView;
	private ListView contentList;
	/**
	 * Radio ids resolved at run time; they key the three SparseArrays and are compared with
	 * getCheckedRadioButtonId.
	 */
	private int dynastyRadioId;
	private int authorRadioId;
	private int typeRadioId;
	private int collectionRadioId;
	private int textbookRadioId;
	private int allPoemRadioId;
	/**
	 * Each list stays null until its load returns, and a null list is what makes onCheckedChanged
	 * show an empty adapter and consider a request.
	 */
	private List<Item> dynastyList;
	/**
	 * Filled by a type 8 result; if that arrives while the author tab is checked, it replaces the
	 * author rows in the adapter.
	 */
	private List<Item> authorDetailList;
	private List<Item> authorList;
	private List<Item> typeList;
	private List<Item> collectionList;
	private List<Item> textbookList;
	private ItemAdapter adapter;
	// 每种查询条件只加载一次，只在load中使用
	private SparseArray<Integer> loadedFlags = new SparseArray<>(INITIAL_SIZE);
	// 通过传入的参数，选中合适的项目
	private SparseArray<String> selectedNames = new SparseArray<>(INITIAL_SIZE);
	// 每种筛选条件，保存位置信息
	private SparseArray<Integer> selectedPositions = new SparseArray<>(INITIAL_SIZE);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		resources = getResources();
		context = getApplicationContext();
		setContentView(resources.getIdentifier("category_main", "layout", getPackageName()));

		backButton = (ImageButton)findViewById(resources.getIdentifier("image_back", "id", getPackageName()));
		titleView = (TextView)findViewById(resources.getIdentifier("title_tv", "id", getPackageName()));
		categoryGroup = (RadioGroup)findViewById(resources.getIdentifier("radiogroup_category", "id", getPackageName()));
		dynastyRadioId = resources.getIdentifier("radio_chaodai", "id", getPackageName());
		dynastyButton = (RadioButton)findViewById(dynastyRadioId);
		authorRadioId = resources.getIdentifier("radio_zuozhe", "id", getPackageName());
		authorButton = (RadioButton)findViewById(authorRadioId);
		typeRadioId = resources.getIdentifier("radio_leixing", "id", getPackageName());
		typeButton = (RadioButton)findViewById(typeRadioId);
		collectionRadioId = resources.getIdentifier("radio_shiji", "id", getPackageName());
		collectionButton = (RadioButton)findViewById(collectionRadioId);
		textbookRadioId = resources.getIdentifier("radio_jiaocai", "id", getPackageName());
		textbookButton = (RadioButton)findViewById(textbookRadioId);
		allPoemRadioId = resources.getIdentifier("radio_all_poem", "id", getPackageName());
		allPoemButton = (RadioButton)findViewById(allPoemRadioId);
		letterView = (LetterListView)findViewById(resources.getIdentifier("letterView", "id", getPackageName()));
		contentList = (ListView)findViewById(resources.getIdentifier("list_content", "id", getPackageName()));

		backButton.setOnClickListener(this);
		// The listener must be set before selectRadio at the end, because RadioGroup.check calls
		// onCheckedChanged, which shows the tab and starts its first load.
		categoryGroup.setOnCheckedChangeListener(this);

		// 根据 唐三 宋三的当前选择来屏蔽朝代选项
		if (AppConstants.currentTitle.equals("唐诗三百首") || AppConstants.currentTitle.equals("宋词三百首")) {
			// Hiding changes visibility only; the tab keeps its id and its entries in the maps.
			dynastyButton.setVisibility(View.GONE);
		}

		FontUtil.applyFont(getApplicationContext(), titleView, dynastyButton, authorButton, typeButton,
				collectionButton, textbookButton, allPoemButton);

		// 0 means not yet requested; onCheckedChanged sets 1 just before asking DataLoader. The
		// all-poem tab has no entry because it never loads.
		loadedFlags.put(dynastyRadioId, 0);
		loadedFlags.put(authorRadioId, 0);
		loadedFlags.put(typeRadioId, 0);
		loadedFlags.put(collectionRadioId, 0);
		loadedFlags.put(textbookRadioId, 0);

		// -1 means no highlighted row; setItems overwrites it when a row's name matches the tab's
		// selected name.
		selectedPositions.put(dynastyRadioId, -1);
		selectedPositions.put(authorRadioId, -1);
		selectedPositions.put(typeRadioId, -1);
		selectedPositions.put(collectionRadioId, -1);
		selectedPositions.put(textbookRadioId, -1);

		// The adapter must exist before selectRadio runs, since the checked-change callback calls
		// adapter.setItems.
		adapter = new ItemAdapter();
		contentList.setAdapter(adapter);
		AppConstants.PoemFilter filter = null;
		// 传入了对象
		Serializable object = getIntent().getSerializableExtra("condition");
		// Stays 2, the author tab, when no filter is passed or all five fields are empty.
		int radioToSelected = 2;
		if (object != null && object instanceof AppConstants.PoemFilter) {
			filter = (AppConstants.PoemFilter) object;
			// All five fields are stored, not only the one that picks the tab, so each tab marks
			// its own match when opened later; e.g. a filter with author and type set opens on
			// author and still marks the type row once the type tab is chosen.
			selectedNames.put(dynastyRadioId, filter.dynasty);
			selectedNames.put(authorRadioId, filter.author);
			selectedNames.put(typeRadioId, filter.type);
			selectedNames.put(collectionRadioId, filter.collection);
			selectedNames.put(textbookRadioId, filter.textbook);

			// The first non-empty field in dynasty, author, type, collection, textbook order picks
			// the starting tab.
			if (!TextUtils.isEmpty(filter.dynasty)) {
				radioToSelected = 1;
			} else if (!TextUtils.isEmpty(filter.author)) {
				radioToSelected = 2;
			} else if (!TextUtils.isEmpty(filter.type)) {
				radioToSelected = 3;
			} else if (!TextUtils.isEmpty(filter.collection)) {
				radioToSelected = 4;
			} else if (!TextUtils.isEmpty(filter.textbook)) {
				radioToSelected = 5;
			}
		}

		contentList.setOnItemClickListener(this);
		selectRadio(radioToSelected);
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
	public void onClick(View v) {
		if (v.equals(backButton)) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 根据选择的项目转移到 MainActivity 中进行数据显示
		int radioId = categoryGroup.getCheckedRadioButtonId();
		// getItem returns the row's name, which goes into the single filter field matching the
		// checked tab; the other fields keep their PoemFilter defaults.
		String selectedName = (String) adapter.getItem(position);
		AppConstants.PoemFilter filter = new AppConstants.PoemFilter();
		if (radioId == dynastyRadioId) {
			filter.dynasty = selectedName;
		} else if (radioId == authorRadioId) {
			filter.author = selectedName;
		} else if (radioId == typeRadioId) {
			filter.type = selectedName;
		} else if (radioId == collectionRadioId) {
			filter.collection = selectedName;
		} else if (radioId == textbookRadioId) {
			filter.textbook = selectedName;
		} else {
			ErrorLogger.logUnexpected(radioId);
		}

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("condition", filter);
		// 清除堆栈中的重复MainActivity实例
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(ResourceIds.getAnimId("in_from_left", resources, context),
				ResourceIds.getAnimId("out_to_right", resources, context));
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == dynastyRadioId) {
			if (dynastyList == null) {
				// Until its list arrives the tab shows none, so no row of the tab before is picked
				// under it.
				adapter.setItems(new ArrayList<Item>());
				// The flag check makes only the first visit send a request; a later visit before
				// the reply just shows the empty list. If the loader answers with null, the list
				// stays null and the flag stays 1, so this tab stays empty while the activity
				// lives.
				if (loadedFlags.get(checkedId) <= 0) {
					loadedFlags.put(checkedId, 1);
					String stageFilter = AppConstants.buildStageFilter();
					// 7 is the code onDataLoaded matches to build dynastyList; the stage filter is
					// read from AppConstants when this request is made, and the tab never reloads
					// afterwards.
					DataLoader.getInstance(this).loadDynasties(7, PoemQuery.FLAG_ALL, stageFilter, this);
				}
			} else {
				adapter.setItems(dynastyList);
			}
		} else if (checkedId == authorRadioId){
			if (authorList == null) {
				adapter.setItems(new ArrayList<Item>());
				if (loadedFlags.get(checkedId) <= 0) {
					loadedFlags.put(checkedId, 1);
					String stageFilter = AppConstants.buildStageFilter();
					// Type 12 replies with Poem rows whose zuozhe field becomes each author entry.
					DataLoader.getInstance(this).loadAuthors(12, 0, stageFilter, this);
				}
			} else {
				adapter.setItems(authorList);
			}
		} else if (checkedId == typeRadioId) {
			if (typeList == null) {
				adapter.setItems(new ArrayList<Item>());
				if (loadedFlags.get(checkedId) <= 0) {
					loadedFlags.put(checkedId, 1);
					String stageFilter = AppConstants.buildStageFilter();
					// Type 9 replies with CategoryItem rows whose text becomes the entry name.
					DataLoader.getInstance(this).loadCategories(9, CategoryQuery.FLAG_MASK, stageFilter, this);
				}
			} else {
				adapter.setItems(typeList);
			}
		} else if (checkedId == collectionRadioId) {
			if (collectionList == null) {
				adapter.setItems(new ArrayList<Item>());
				if (loadedFlags.get(checkedId) <= 0) {
					loadedFlags.put(checkedId, 1);
					// 这里不带筛选条件
					DataLoader.getInstance(this).loadChapters(10, 65535L, this);
				}
			} else {
				adapter.setItems(collectionList);
			}
		} else if (checkedId == textbookRadioId) {
			if (textbookList == null) {
				adapter.setItems(new ArrayList<Item>());
				if (loadedFlags.get(checkedId) <= 0) {
					loadedFlags.put(checkedId, 1);
					// Type 11 replies with TagItem rows; like the collection request, it passes no
					// stage filter.
					DataLoader.getInstance(this).loadTags(11, 65535L, this);
				}
			} else {
				adapter.setItems(textbookList);
			}
		} else if (checkedId == allPoemRadioId) {
			// 创建空的筛选条件，进入MainActivity即可
			AppConstants.PoemFilter filter = new AppConstants.PoemFilter();
			// This tab shows no list; it leaves at once with a filter whose fields all keep their
			// defaults.
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("condition", filter);
			// 清除堆栈中的重复MainActivity实例
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(ResourceIds.getAnimId("in_from_left", resources, context),
					ResourceIds.getAnimId("out_to_right", resources, context));
		} else {
			ErrorLogger.logUnexpected(checkedId);
		}
	}

	/**
	 * Maps 1 to 5 onto the dynasty, author, type, collection and textbook tabs; any other value is
	 * logged and nothing is checked.
	 */
	private void selectRadio(int radioToSelected) {
		switch (radioToSelected) {
			case 1:
				categoryGroup.check(dynastyRadioId);
				break;
			case 2:
				categoryGroup.check(authorRadioId);
				break;
			case 3:
				categoryGroup.check(typeRadioId);
				break;
			case 4:
				categoryGroup.check(collectionRadioId);
				break;
			case 5:
				categoryGroup.check(textbookRadioId);
				break;
			default:
				ErrorLogger.logUnexpected(radioToSelected);
				break;
		}
	}

	@Override
	public void onDataLoaded(int type, Object data) {
		// A null result stores nothing, leaving that tab's list null.
		if (data == null) return;

		// Each case rebuilds its list from scratch and hands it to the adapter only if its tab is
		// still checked, because a reply can arrive after the user has moved to another tab.
		switch (type) {
			case 10: {
				List<ChapterQuery.ChapterItem> chapterItems = (List<ChapterQuery.ChapterItem>) data;
				collectionList = new ArrayList<>(chapterItems.size());
				for (ChapterQuery.ChapterItem chapterItem : chapterItems) {
					Item item = new Item();
					item.id = chapterItem.id;
					item.name = chapterItem.name;
					collectionList.add(item);
				}

				// 已经加载完成，但是可能不是当前所加载的项目，这里单独判断一次
				if (categoryGroup.getCheckedRadioButtonId() == collectionRadioId) {
					adapter.setItems(collectionList);
				}
			}
			break;
			case 11: {
				List<TagQuery.TagItem> tagItems = (List<TagQuery.TagItem>) data;
				textbookList = new ArrayList<>(tagItems.size());
				for (TagQuery.TagItem tagItem : tagItems) {
					Item item = new Item();
					item.id = tagItem.id;
					item.name = tagItem.name;
					item.note = tagItem.description;
					// Puts a line break between each pair of characters so the note reads
					// vertically; e.g. a description ABC becomes A, newline, B, newline, C, while
					// a single character stays unchanged.
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < item.note.length(); i++) {
						sb.append(item.note.charAt(i));
						if (i < item.note.length() -1)
							sb.append("\n");
					}
					item.note = sb.toString();
					textbookList.add(item);
				}

				if (categoryGroup.getCheckedRadioButtonId() == textbookRadioId) {
					adapter.setItems(textbookList);
				}
			}
			break;
			case 8: {
				List<SampleQuery.SampleItem> authorDetails = (List<SampleQuery.SampleItem>) data;
				authorDetailList = new ArrayList<>(authorDetails.size());
				for (SampleQuery.SampleItem sampleItem : authorDetails) {
					Item item = new Item();
					item.id = sampleItem.id;
					item.name = sampleItem.name;
					item.note = sampleItem.note;
					authorDetailList.add(item);
				}
				if (categoryGroup.getCheckedRadioButtonId() == authorRadioId) {
					adapter.setItems(authorDetailList);
				}
			}
			break;
            case 12: {
                List<PoemQuery.Poem> poems = (List<PoemQuery.Poem>) data;
                authorList = new ArrayList<>(poems.size());
                for (PoemQuery.Poem poem : poems) {
                    Item item = new Item();
                    // Author rows carry id 0 and an empty note, so in setItems they all share one
                    // index key that points at row 0.
                    item.id = 0;
                    item.name = poem.zuozhe;
                    item.note = "";
                    authorList.add(item);
                }

                if (categoryGroup.getCheckedRadioButtonId() == authorRadioId) {
                    adapter.setItems(authorList);
                }
            }
			break;
			case 9: {
				List<CategoryQuery.CategoryItem> categoryItems = (List<CategoryQuery.CategoryItem>) data;
				typeList = new ArrayList<>(categoryItems.size());
				for (CategoryQuery.CategoryItem categoryItem : categoryItems) {
					Item item = new Item();
					item.id = categoryItem.id;
					item.name = categoryItem.text;
					typeList.add(item);
				}

				if (categoryGroup.getCheckedRadioButtonId() == typeRadioId) {
					adapter.setItems(typeList);
				}
			}
			break;
			case 7: {
				List<PoemQuery.Poem> dbPoemList = (List<PoemQuery.Poem>) data;
				dynastyList = new ArrayList<>(dbPoemList.size());
				for (PoemQuery.Poem poem : dbPoemList) {
					Item item = new Item();
					item.id = poem.id;
					item.name = poem.chaodai;
					dynastyList.add(item);
				}
				if (categoryGroup.getCheckedRadioButtonId() == dynastyRadioId) {
					adapter.setItems(dynastyList);
				}
			}
			break;

			default:
				ErrorLogger.logUnexpected(type);
				break;
		}
	}

	/**
	 * Adapter shared by all five list tabs; setItems swaps its rows and also rebuilds the letter
	 * strip and the scroll position for the checked tab.
	 */
	private class ItemAdapter extends BaseAdapter {
		private List<Item> items;

		private void setItems(List<Item> items) {
			this.items = items;
			// Reads the checked tab, so the right radio must already be checked when items are
			// set; onDataLoaded compares ids before calling this.
			int radioId = categoryGroup.getCheckedRadioButtonId();
			// 自动选中当前筛选选项
			String name = selectedNames.get(radioId);
			final Map<String, Integer> positions = new HashMap<>();
			// Each matching name overwrites the stored position, so with duplicate names the last
			// match wins; with no match, the earlier value (-1 at first) stays.
			for (int i = 0; i < items.size(); i++) {
				Item item = items.get(i);
				if (item.name.equals(name)) {
					selectedPositions.put(radioId, i);
				}

				// 保存一下字母和位置的关系，为了让下面可以选择
				if (!positions.containsKey(item.note)) {
					positions.put(item.note, i);
				}
			}

			letterView.setListData(positions.keySet().toArray(new String[0]));
			letterView.setVisibility(View.VISIBLE);
			letterView.setOnTouchingLetterChangedListener(new LetterListView.OnTouchingLetterChangedListener() {
				@Override
				public void onLetterChanged(String s) {
					if (positions.get(s) != null) {
						int pos = positions.get(s);
						contentList.setSelection(pos);
					}
				}
			});

			// 根据selectedPositions 里的位置信息，跳过去
			int selectedPosition = selectedPositions.get(radioId);
			if (selectedPosition >= 0) {
				contentList.setSelection(selectedPosition);
			}

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Before any setItems call the adapter counts as empty.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the name string, which onItemClick casts to String for the filter.
			return items.get(position).name;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			// Rows are inflated and given the font once, then reused through the ItemHolder tag.
			if (convertView == null) {
				int id = resources.getIdentifier("category_item", "layout", getPackageName());
				convertView = LayoutInflater.from(CategoryActivity.this).inflate(id, parent, false);
				holder = new ItemHolder();
				holder.label = (TextView) convertView.findViewById(resources.getIdentifier("item_tv", "id", getPackageName()));
				convertView.setTag(holder);

				FontUtil.applyFont(getApplicationContext(), holder.label);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			holder.label.setText(items.get(position).name);

			int radioId = categoryGroup.getCheckedRadioButtonId();
			// Only the row stored as the tab's selected position gets the highlight background;
			// every other row is reset to the plain one, since a reused view may still carry an
			// old highlight.
			if (selectedPositions.get(radioId) == position) {
				convertView.setBackgroundResource(resources.getIdentifier("category_selector", "drawable", getPackageName()));
			} else {
				convertView.setBackgroundResource(resources.getIdentifier("category_selector_null", "drawable", getPackageName()));
			}

			return convertView;
		}

		private class ItemHolder {
			TextView label;
		}
	}

	/**
	 * One row of any tab; note holds the index key for the letter strip and stays null for type
	 * and collection rows.
	 */
	private class Item {
		public int id;
		public String name;
		public String note;
	}

}
