/*
 * Runs the poem search screen, where typed text, a search button, the keyboard's search action and
 * a row of author buttons lead to suggestion lists, full search results or the reading history.
 * Each text change stores the trimmed keyword and starts a background suggestion query, or reloads
 * history when the text is empty. Submitting a keyword shows the suggestions already found for a
 * one-character keyword, and runs a two-stage database search for anything longer. Every
 * background task replaces the one before it through replaceSearchTask, and each finished task
 * hands its list to an adapter and picks one of five screen states through showState. Tapping a
 * row records it in history when that preference is on, then opens DetailActivity with the poem
 * id.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.poem.core.callback.DataCallback;
import com.kk.poem.database.AnnotationQuery;
import com.kk.poem.database.PoemDatabase;
import com.kk.poem.database.PoemQuery;
import com.kk.poem.provider.HistoryProvider;
import com.kk.poem.provider.PreferenceHelper;
import com.kk.poem.stats.Analytics;
import com.kk.poem.util.AppConstants;
import com.kk.poem.util.AppInfo;
import com.kk.poem.util.ErrorLogger;
import com.kk.poem.util.FontUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activity is its own listener for clicks, list item clicks, editor actions and text changes,
 * and it receives DataCallback events through onEvent.
 */
public class SearchActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, DataCallback, TextWatcher {

    private ImageButton doSearchButton;
    private EditText searchInput;
    private Button exitButton;
    private FrameLayout historyFrame;
    private ImageView clearIcon;
    private TextView hotLabel;
    private TextView historyLabel;
    private ListView historyList;
    private ListView relationList;
    private ListView resultList;
    private TextView loadingText;
    private TextView noResultText;

    /**
     * Maps each author button's view id to the author name shown for it; setupAuthorButtons fills
     * it and stores each name as the button's tag.
     */
    private Map<Integer, String> authorNames;
    private Button authorButtons[];

    /**
     * Each adapter keeps its own copy of the rows it shows, filled by setData, so clearing one of
     * the lists below does not empty a list on screen.
     */
    private SuggestionAdapter historyAdapter;
    private SuggestionAdapter relationAdapter;
    private PoemResultAdapter resultAdapter;
    private AuthorClickListener authorClickListener;

    /**
     * onItemClick uses the clicked position as an index into these lists, not into the adapters'
     * copies.
     */
    private List<PoemItem> historyItems;
    private List<PoemItem> relationItems;
    private List<PoemItem> resultItems;
    /**
     * The trimmed input text, also set by the author buttons; startFullSearch and
     * startRelationSearch read this field, so it must be set before they are called.
     */
    private String keyword;

    /**
     * Caps the suggestion and history rows; full search results are not capped.
     */
    private static final int maxResults = 20;

    private Resources resources;

    private RelationCache relationCache;
    /** The last suggestion, search or history task started; the next one started cancels it. */
    private AsyncTask<?, ?, ?> searchTask;

    /**
     * Screen states accepted by showState; any other value is only logged.
     */
    private static final int stateHistory = 1;
    private static final int stateRelation = 2;
    private static final int stateLoading = 3;
    private static final int stateNone = 4;
    private static final int stateResults = 5;

    /**
     * The %s is replaced by the keyword, and the resulting tag is rendered by Html.fromHtml, so
     * matches are drawn in the given color.
     */
    private static final String highlightFormat = "<font color=\"#DD3344\">%s</font>";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = this.getResources();
        // The layout and every view id are looked up by resource name at runtime rather than
        // through generated constants.
        int layoutId = resources.getIdentifier("search_main", "layout", this.getPackageName());
        setContentView(layoutId);

        // Starting from an empty string keeps keyword.trim() in onClick and onEditorAction from
        // meeting null before anything is typed.
        keyword = "";

        historyItems = new LinkedList<PoemItem>();
        relationItems = new LinkedList<PoemItem>();
        resultItems = new LinkedList<PoemItem>();

        historyAdapter = new SuggestionAdapter();
        relationAdapter = new SuggestionAdapter();
        resultAdapter = new PoemResultAdapter();

        relationCache = new RelationCache();

        int id = resources.getIdentifier("image_do_search", "id", this.getPackageName());
        doSearchButton = (ImageButton) this.findViewById(id);
        id = resources.getIdentifier("edit_search_input", "id", this.getPackageName());
        searchInput = (EditText) this.findViewById(id);
        id = resources.getIdentifier("button_exit", "id", this.getPackageName());
        exitButton = (Button) this.findViewById(id);
        id = resources.getIdentifier("frame_history", "id", this.getPackageName());
        historyFrame = (FrameLayout) this.findViewById(id);
        id = resources.getIdentifier("image_frame", "id", this.getPackageName());
        clearIcon = (ImageView) this.findViewById(id);
        id = resources.getIdentifier("text_hot", "id", this.getPackageName());
        hotLabel = (TextView) this.findViewById(id);
        id = resources.getIdentifier("text_history", "id", this.getPackageName());
        historyLabel = (TextView) this.findViewById(id);
        id = resources.getIdentifier("list_history", "id", this.getPackageName());
        historyList = (ListView) this.findViewById(id);
        id = resources.getIdentifier("list_poem_relation", "id", this.getPackageName());
        relationList = (ListView) this.findViewById(id);
        id = resources.getIdentifier("list_poem_result", "id", this.getPackageName());
        resultList = (ListView) this.findViewById(id);
        id = resources.getIdentifier("text_search_loading", "id", this.getPackageName());
        loadingText = (TextView) this.findViewById(id);
        id = resources.getIdentifier("text_search_none", "id", this.getPackageName());
        noResultText = (TextView) this.findViewById(id);

        setupAuthorButtons();

        // Only the relation list gets its adapter here; showState attaches and detaches the
        // adapters of the history and result lists.
        relationList.setAdapter(relationAdapter);

        doSearchButton.setOnClickListener(this);
        searchInput.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        clearIcon.setOnClickListener(this);
        searchInput.setOnEditorActionListener(this);
        searchInput.addTextChangedListener(this);
        historyList.setOnItemClickListener(this);
        relationList.setOnItemClickListener(this);
        resultList.setOnItemClickListener(this);
        // showState unboxes this tag as a Boolean, so it must hold one before the first state
        // change.
        searchInput.setTag(false);

        FontUtil.applyFont(this, searchInput, exitButton, hotLabel, historyLabel, loadingText, noResultText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onResume(this);
        Analytics.onEvent(this, "search_resume");
        // History is reloaded only while the input is empty, so coming back to the screen with
        // typed text keeps the current suggestions or results on screen.
        if (TextUtils.isEmpty(searchInput.getText())) {
            loadHistory();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPause(this);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(doSearchButton)) {
            // An empty keyword only shows a hint toast; nothing is searched.
            if (TextUtils.isEmpty(keyword.trim())) {
                Toast.makeText(this, resources.getIdentifier("search_hint_text", "string", getPackageName()), Toast.LENGTH_SHORT).show();
            } else {
                submitSearch(keyword.trim());
                toggleKeyboard(false);
            }
        } else if (view.equals(searchInput)) {
            // Tapping the empty input sets the tag to true, which makes the clear icon visible in
            // the history state.
            if (TextUtils.isEmpty(searchInput.getText().toString())) {
                searchInput.setTag(true);
                showState(stateHistory);
            }
        } else if (view.equals(exitButton)) {
            finish();
        } else if (view.equals(clearIcon)) {
            // The clear icon resets the tag, returns to the history state and hides the keyboard;
            // the typed text itself is not cleared.
            searchInput.setTag(false);
            showState(stateHistory);
            toggleKeyboard(false);
        }
    }

    @Override
    public void onEvent(int what, Object arg) {
        // Event code 6 is ignored, and every other code is passed to ErrorLogger.
        switch (what) {
        case 6:
            break;
        default:
            ErrorLogger.logError(what);
            break;
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // Returning true consumes the search action even when the keyword is empty and only a
        // toast is shown.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (TextUtils.isEmpty(keyword.trim())) {
                Toast.makeText(this, resources.getIdentifier("search_hint_text", "string", getPackageName()), Toast.LENGTH_SHORT).show();
                return true;
            } else {
                toggleKeyboard(false);
                return submitSearch(keyword.trim());
            }
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The keyword is stored trimmed; the cursor stays where the typing left it.
        keyword = s.toString().trim();
        // With no text left, the history state is shown at once with the rows already in
        // historyAdapter, and loadHistory then refreshes them.
        if (keyword.length() > 0) {
            startRelationSearch();
        } else {
            showState(stateHistory);
            loadHistory();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // Each branch reads from the list behind the list view that was clicked.
        if (adapter.equals(historyList)) {
            PoemItem item = historyItems.get(position);
            if (PreferenceHelper.isHistoryEnabled(this)) {
                // The history entry is written before the detail screen opens, with an empty
                // string as its last argument.
                HistoryProvider.addHistory(this, item.id, item.title, "");
            }
            Intent intent = new Intent(this, DetailActivity.class);
            intent.putExtra("_id", item.id);
            startActivity(intent);
        } else if (adapter.equals(relationList)) {
            PoemItem item = relationItems.get(position);

            // A LinkedHashSet keeps the ids in suggestion order and drops repeated ids; the set is
            // placed in a static field of DetailActivity before that activity starts.
            Set<Integer> poemIds = new LinkedHashSet<Integer>();
            for (PoemItem poem : relationItems) {
                poemIds.add(poem.id);
            }
            DetailActivity.poemIds = poemIds;

            if (PreferenceHelper.isHistoryEnabled(this)) {
                HistoryProvider.addHistory(this, item.id, item.title, "");
            }
            Intent intent = new Intent(this, DetailActivity.class);
            intent.putExtra("_id", item.id);
            startActivity(intent);
        } else if (adapter.equals(resultList)) {
            PoemItem item = resultItems.get(position);
            if (PreferenceHelper.isHistoryEnabled(this)) {
                HistoryProvider.addHistory(this, item.id, item.title, "");
            }
            Intent intent = new Intent(this, DetailActivity.class);
            intent.putExtra("_id", item.id);
            startActivity(intent);
        }
    }

    private void setupAuthorButtons() {
        authorClickListener = new AuthorClickListener();
        authorNames = new HashMap<Integer, String>();

        // The id array and the name array below are parallel: index i pairs button_author_i with
        // the i-th name.
        int authorIds[] = {
                this.resources.getIdentifier("button_author_0", "id", this.getPackageName()),
                this.resources.getIdentifier("button_author_1", "id", this.getPackageName()),
                this.resources.getIdentifier("button_author_2", "id", this.getPackageName()),
                this.resources.getIdentifier("button_author_3", "id", this.getPackageName()),
                this.resources.getIdentifier("button_author_4", "id", this.getPackageName()),
                this.resources.getIdentifier("button_author_5", "id", this.getPackageName()),
                this.resources.getIdentifier("button_author_6", "id", this.getPackageName()),
                this.resources.getIdentifier("button_author_7", "id", this.getPackageName()),
                this.resources.getIdentifier("button_author_8", "id", this.getPackageName()) };

        int authorNameIds[] = {
                this.resources.getIdentifier("hot_author_libai", "string", this.getPackageName()),
                this.resources.getIdentifier("hot_author_sushi", "string", this.getPackageName()),
                this.resources.getIdentifier("hot_author_liqingzhao", "string", this.getPackageName()),
                this.resources.getIdentifier("hot_author_dufu", "string", this.getPackageName()),
                this.resources.getIdentifier("hot_author_baijuyi", "string", this.getPackageName()),
                this.resources.getIdentifier("hot_author_wangwei", "string", this.getPackageName()),
                this.resources.getIdentifier("hot_author_liuyong", "string", this.getPackageName()),
                this.resources.getIdentifier("hot_author_menghaoran", "string", this.getPackageName()),
                this.resources.getIdentifier("hot_author_dumu", "string", this.getPackageName()) };

        this.authorNames.put(authorIds[0], this.resources.getString(authorNameIds[0]));
        this.authorNames.put(authorIds[1], this.resources.getString(authorNameIds[1]));
        this.authorNames.put(authorIds[2], this.resources.getString(authorNameIds[2]));
        this.authorNames.put(authorIds[3], this.resources.getString(authorNameIds[3]));
        this.authorNames.put(authorIds[4], this.resources.getString(authorNameIds[4]));
        this.authorNames.put(authorIds[5], this.resources.getString(authorNameIds[5]));
        this.authorNames.put(authorIds[6], this.resources.getString(authorNameIds[6]));
        this.authorNames.put(authorIds[7], this.resources.getString(authorNameIds[7]));
        this.authorNames.put(authorIds[8], this.resources.getString(authorNameIds[8]));

        // The array is sized from the map, and a HashMap gives no fixed order, so array slot i
        // need not hold button i; the click listener relies only on the tag holding the name.
        this.authorButtons = new Button[this.authorNames.size()];
        int i = 0;
        for (int key : this.authorNames.keySet()) {
            this.authorButtons[i] = (Button) this.findViewById(key);
            this.authorButtons[i].setTag(authorNames.get(key));
            this.authorButtons[i].setOnClickListener(this.authorClickListener);

            FontUtil.applyFont(this, authorButtons[i]);

            i++;
        }
    }

    /**
     * Always returns true, so onEditorAction reports the search action as handled.
     */
    private boolean submitSearch(String keyword) {
        dispatchSearch(keyword);
        return true;
    }

    private void dispatchSearch(String keyword) {
        // A one-character keyword runs no new query; it shows every row the last suggestion search
        // left in relationItems, uncapped, or the no-result state when there are none.
        if (keyword.length() == 1) {
            relationAdapter.setData(keyword, relationItems, Integer.MAX_VALUE);
            relationAdapter.notifyDataSetChanged();
            if (relationItems.size() <= 0) {
                showState(stateNone);
            } else {
                showState(stateRelation);
            }
        } else {
            // startFullSearch reads the keyword field, not this parameter, so callers set the
            // field first.
            startFullSearch();
        }
    }

    private void startRelationSearch() {
        RelationSearchTask task = new RelationSearchTask(keyword);
        replaceSearchTask(task);
        // From API 11, execute() runs tasks one after another on a single background thread; the
        // thread pool lets a new query start without waiting behind a cancelled one that is still
        // running.
        if (Build.VERSION.SDK_INT > 10) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    private void startFullSearch() {
        FullSearchTask task = new FullSearchTask(keyword);
        replaceSearchTask(task);
        if (Build.VERSION.SDK_INT > 10) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    private void loadHistory() {
        LoadHistoryTask task = new LoadHistoryTask();
        replaceSearchTask(task);
        if (Build.VERSION.SDK_INT > 10) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Cancels the task started before, so its late answer does not cover this one's.
     */
    private void replaceSearchTask(AsyncTask<?, ?, ?> task) {
        // cancel(false) lets the old doInBackground run to its end, but AsyncTask then calls
        // onCancelled instead of onPostExecute, so stale rows never reach the lists or change the
        // screen state.
        if (searchTask != null) {
            searchTask.cancel(false);
        }
        searchTask = task;
    }

    /**
     * Each case sets the visibility of every view and attaches or detaches every list's adapter,
     * so no view from the previous state stays visible.
     */
    private void showState(int state) {
        switch (state) {
        case stateHistory:
            historyFrame.setVisibility(View.VISIBLE);
            // The clear icon shows only after the empty input was tapped; see onClick.
            if ((Boolean) searchInput.getTag()) {
                clearIcon.setVisibility(View.VISIBLE);
            } else {
                clearIcon.setVisibility(View.GONE);
            }
            historyList.setAdapter(historyAdapter);
            // The history label is hidden when there are no history rows to show under it.
            if (historyAdapter.getCount() > 0) {
                historyLabel.setVisibility(View.VISIBLE);
            } else {
                historyLabel.setVisibility(View.GONE);
            }
            relationList.setVisibility(View.GONE);
            relationList.setAdapter(null);
            loadingText.setVisibility(View.GONE);
            noResultText.setVisibility(View.GONE);
            resultList.setAdapter(null);
            resultList.setVisibility(View.GONE);
            break;
        case stateRelation:
            historyFrame.setVisibility(View.GONE);
            clearIcon.setVisibility(View.GONE);
            historyList.setAdapter(null);
            relationList.setVisibility(View.VISIBLE);
            relationList.setAdapter(relationAdapter);
            loadingText.setVisibility(View.GONE);
            noResultText.setVisibility(View.GONE);
            resultList.setAdapter(null);
            resultList.setVisibility(View.GONE);
            break;
        case stateLoading:
            historyFrame.setVisibility(View.GONE);
            clearIcon.setVisibility(View.GONE);
            historyList.setAdapter(null);
            relationList.setVisibility(View.GONE);
            relationList.setAdapter(null);
            loadingText.setVisibility(View.VISIBLE);
            noResultText.setVisibility(View.GONE);
            resultList.setAdapter(null);
            resultList.setVisibility(View.GONE);
            break;
        case stateNone:
            historyFrame.setVisibility(View.GONE);
            clearIcon.setVisibility(View.GONE);
            historyList.setAdapter(null);
            relationList.setVisibility(View.GONE);
            relationList.setAdapter(null);
            loadingText.setVisibility(View.GONE);
            noResultText.setVisibility(View.VISIBLE);
            resultList.setAdapter(null);
            resultList.setVisibility(View.GONE);
            break;
        case stateResults:
            historyFrame.setVisibility(View.GONE);
            clearIcon.setVisibility(View.GONE);
            historyList.setAdapter(null);
            relationList.setVisibility(View.GONE);
            relationList.setAdapter(null);
            loadingText.setVisibility(View.GONE);
            noResultText.setVisibility(View.GONE);
            resultList.setAdapter(resultAdapter);
            resultList.setVisibility(View.VISIBLE);
            break;
        default:
            // An unknown state is logged and leaves every view as it was.
            ErrorLogger.logError(state);
        }
    }

    /**
     * Showing toggles the soft keyboard; hiding uses the search input's window token.
     */
    private void toggleKeyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    /**
     * One row shared by history, suggestions and results; history rows leave author and summary
     * empty and score at 0.
     */
    private static class PoemItem {
        public int id;
        public String title;
        public String author;
        public String summary;
        /**
         * Sort key for full search results, highest first.
         */
        public int score;

        public PoemItem() {
        }
    }

    // Poems found for the last queried first character. Only the first character decides the
    // cache entry, so a longer keyword with the same first character is filtered from the cached
    // list without going back to the database.
    private static class RelationCache {
        public String prefix;
        public List<PoemItem> items;

        public RelationCache() {
            items = new LinkedList<PoemItem>();
        }
    }

    /**
     * Full search in two stages: the first-character list filtered by the keyword, then a direct
     * keyword query whose poems are appended when their ids are new.
     */
    private class FullSearchTask extends AsyncTask<Object, Object, Object> {
        private String keyword;

        public FullSearchTask(String keyword) {
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so the loading state is visible before the
            // background work begins.
            showState(stateLoading);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The same flag value is passed to both queries below.
            long queryFlags = 12303L;
            List<PoemItem> poems = queryPoems(keyword, queryFlags);

            List<PoemItem> results = new LinkedList<PoemItem>();
            if (poems != null) {
                for (PoemItem poem : poems) {
                    // Keeps only first-character poems whose title or author contains the whole
                    // keyword.
                    if (poem.title.contains(keyword) || poem.author.contains(keyword)) {
                        results.add(poem);
                    }
                }
            }

            String stageFilter = AppConstants.buildStageFilter();
            List<PoemQuery.Poem> poemResults = PoemDatabase.getInstance().queryByKeyword(keyword, stageFilter, queryFlags);
            if (poemResults != null && poemResults.size() > 0) {
                for (PoemQuery.Poem poem : poemResults) {
                    // containsId is a linear scan, so a poem already found in the first stage
                    // keeps its place and is not added a second time.
                    if (!containsId(results, poem.id)) {
                        PoemItem item = new PoemItem();
                        item.id = poem.id;
                        item.title = poem.mingcheng;
                        item.author = poem.zuozhe;
                        item.summary = poem.zhaiyao;
                        item.score = poem.shipin;
                        results.add(item);
                    }
                }

                // Collections.sort is stable, so for scores 3, 7, 7 the order becomes 7, 7, 3, and
                // the two 7s keep the order in which they were added.
                Comparator<PoemItem> comparator = new Comparator<PoemItem>() {
                    @Override
                    public int compare(PoemItem p1, PoemItem p2) {
                        return p2.score - p1.score;
                    }
                };
                // Sorting happens only when the direct query found something; otherwise the
                // first-stage rows stay in the order the index query returned them.
                Collections.sort(results, comparator);
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            toggleKeyboard(false);
            List<PoemItem> list = (List<PoemItem>) result;
            // A null or empty result clears the current list and leads to the no-result state.
            if (list == null || list.size() == 0) {
                resultItems.clear();
            } else {
                resultItems = list;
            }
            if (resultItems.size() == 0) {
                showState(stateNone);
            } else {
                // The results state attaches resultAdapter, and setData with notifyDataSetChanged
                // then fills it.
                showState(stateResults);
                resultAdapter.setData(keyword, resultItems);
                resultAdapter.notifyDataSetChanged();
            }
        }

        /**
         * A null list counts as not containing the id.
         */
        private boolean containsId(List<PoemItem> items, int id) {
            if (items != null) {
                for (PoemItem item : items) {
                    if (item.id == id) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Looks up the index entry for the keyword's first character and loads the poems listed under
     * that entry's own keyword; the rest of the typed keyword plays no part here.
     */
    private List<PoemItem> queryPoems(String keyword, long queryFlags) {
        // The keyword must be non-empty, since substring(0, 1) throws on an empty string; only its
        // first UTF-16 unit is used.
        String initial = keyword.substring(0, 1);
        int initialIndex = AppInfo.getInitialIndex(initial);
        AnnotationQuery.IndexEntry entry = PoemDatabase.getInstance().getIndexEntry(initialIndex, 3L);
        List<PoemItem> poems = null;
        // No entry, or an entry with a count of 0, leaves the result null.
        if (entry != null && entry.count > 0) {
            String stageFilter = AppConstants.buildStageFilter();
            // The query uses entry.keyword from the index, not the keyword the user typed.
            List<PoemQuery.Poem> poemResults = PoemDatabase.getInstance().queryByKeyword(entry.keyword,
                    stageFilter, queryFlags);
            if (poemResults != null) {
                poems = new LinkedList<PoemItem>();
                for (PoemQuery.Poem poem : poemResults) {
                    PoemItem item = new PoemItem();
                    item.id = poem.id;
                    item.title = poem.mingcheng;
                    item.author = poem.zuozhe;
                    item.summary = poem.zhaiyao;
                    item.score = poem.shipin;
                    poems.add(item);
                }
            }
        }
        // Returns null when nothing matched the index or the query returned null, otherwise a list
        // that may be empty.
        return poems;
    }

    /**
     * Suggestion search: one query per first character, and longer keywords are filtered in memory
     * from the list cached for that character.
     */
    private class RelationSearchTask extends AsyncTask<Object, List<PoemItem>, Object> {
        private String keyword;
        private boolean needQuery;
        private List<PoemItem> cachedItems;

        public RelationSearchTask(String keyword) {
            this.keyword = keyword;
            this.cachedItems = new LinkedList<PoemItem>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the UI thread, so reading the cache here cannot overlap another
            // task's onProgressUpdate; the rows are copied so a later cache refill does not change
            // this task's list.
            String prefix = relationCache.prefix;
            if (!TextUtils.isEmpty(prefix) && prefix.equals(keyword.substring(0, 1))) {
                this.needQuery = false;
                for (PoemItem item : relationCache.items) {
                    cachedItems.add(item);
                }
            } else {
                this.needQuery = true;
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object doInBackground(Object... params) {
            // On a cache hit poems is the copy made in onPreExecute, and the database is not
            // touched.
            List<PoemItem> poems = cachedItems;
            if (needQuery) {
                long queryFlags = 8199L;
                poems = queryPoems(keyword, queryFlags);
                // The unfiltered first-character list is published so the cache holds the whole
                // list, not just the rows matching this keyword.
                publishProgress(poems);
            }

            List<PoemItem> results = null;
            if (poems != null && poems.size() > 0) {
                // A one-character keyword shows the whole first-character list unfiltered; for
                // example, a cached list of 35 poems gives 35 results, of which the adapter shows
                // 20.
                if (keyword.length() == 1) {
                    results = poems;
                } else {
                    // Longer keywords keep only poems whose title or author contains the keyword.
                    results = new LinkedList<PoemItem>();
                    for (PoemItem poem : poems) {
                        if (poem.title.contains(keyword) || poem.author.contains(keyword)) {
                            results.add(poem);
                        }
                    }
                }
            }

            return results;
        }

        @Override
        protected void onProgressUpdate(List<PoemItem>[] values) {
            // A null query result leaves the cache untouched, so the next keyword with the same
            // first character queries again.
            if (values[0] != null) {
                super.onProgressUpdate(values);
                List<PoemItem> items = values[0];

                relationCache.prefix = keyword.substring(0, 1);

                // The rows are copied into the cache's own list rather than the list being shared,
                // so a later relationItems.clear() on the same list object cannot empty the cache.
                relationCache.items.clear();
                for (PoemItem item : items) {
                    relationCache.items.add(item);
                }
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            List<PoemItem> list = (List<PoemItem>) result;
            if (list == null || list.size() == 0) {
                relationItems.clear();
            } else {
                relationItems = list;
            }
            // Suggestions are capped at maxResults, and the relation state is shown even when the
            // list is empty.
            relationAdapter.setData(keyword, relationItems, maxResults);
            relationAdapter.notifyDataSetChanged();
            showState(stateRelation);
        }
    }

    /**
     * Loads the saved history rows off the UI thread and shows them in the history state.
     */
    private class LoadHistoryTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... arg0) {
            List<HistoryProvider.HistoryRow> rows = HistoryProvider.getHistory(SearchActivity.this);
            List<PoemItem> results = null;
            if (rows != null && rows.size() > 0) {
                results = new LinkedList<PoemItem>();
                PoemItem item;
                for (HistoryProvider.HistoryRow history : rows) {
                    item = new PoemItem();
                    item.id = history.id;
                    item.title = history.title;
                    // An empty author makes SuggestionAdapter hide the author line for history
                    // rows.
                    item.author = "";
                    item.summary = "";
                    item.score = 0;
                    results.add(item);
                }
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            List<PoemItem> list = (List<PoemItem>) result;
            if (list == null || list.size() <= 0) {
                historyItems.clear();
            } else {
                historyItems = list;
            }
            // A null keyword makes SuggestionAdapter draw titles without highlighting.
            historyAdapter.setData(null, historyItems, maxResults);
            historyAdapter.notifyDataSetChanged();
            showState(stateHistory);
        }
    }

    /**
     * Adapter for the history and suggestion lists; it shows a title and, when there is one, an
     * author line.
     */
    private class SuggestionAdapter extends BaseAdapter {
        private List<PoemItem> items;
        private String keyword;
        private TextView titleText;
        private TextView authorText;

        public SuggestionAdapter() {
            this.items = new LinkedList<PoemItem>();
        }

        public void setData(String keyword, List<PoemItem> results, int maxResult) {
            this.keyword = keyword;
            this.items.clear();

            // Copies at most maxResult rows: 35 results with a cap of 20 give 20 rows, and
            // Integer.MAX_VALUE keeps them all.
            int count = Math.min(results.size(), maxResult);
            for (int i = 0; i < count; i++) {
                this.items.add(results.get(i));
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id; onItemClick looks up the poem from its own list
            // instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A new row is inflated only when there is no recycled view to reuse.
            if (view == null) {
                int layoutId = resources.getIdentifier("search_item", "layout", getPackageName());
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(layoutId, null);
            }

            int titleId = resources.getIdentifier("text_title", "id", getPackageName());
            int authorId = resources.getIdentifier("text_author", "id", getPackageName());
            titleText = (TextView) view.findViewById(titleId);
            authorText = (TextView) view.findViewById(authorId);

            FontUtil.applyFont(SearchActivity.this, titleText, authorText);

            PoemItem item = items.get(position);

            String fmtTitle, fmtAuthor;
            // Without a keyword, the title and author are shown as they are.
            if (TextUtils.isEmpty(keyword)) {
                fmtTitle = item.title;
                fmtAuthor = TextUtils.isEmpty(item.author) ? "" : item.author;
            } else {
                // Every occurrence of the keyword is wrapped: the title "ABCB" with keyword "B"
                // becomes "A", a colored "B", "C", then a colored "B".
                String highlight = String.format(highlightFormat, keyword);
                fmtTitle = item.title.replace(keyword, highlight);
                fmtAuthor = TextUtils.isEmpty(item.author) ? "" : item.author.replace(keyword, highlight);
            }

            titleText.setText(Html.fromHtml(fmtTitle));

            // An empty author hides the author line; otherwise the highlighted name is placed into
            // the search_author_format string resource.
            if (TextUtils.isEmpty(item.author)) {
                authorText.setVisibility(View.GONE);
            } else {
                authorText.setVisibility(View.VISIBLE);
                int authorFmtId = resources.getIdentifier("search_author_format", "string", getPackageName());
                String authorLine = String.format(getResources().getString(authorFmtId), fmtAuthor);
                authorText.setText(Html.fromHtml(authorLine));
            }

            return view;
        }
    }

    /**
     * Adapter for full search results, showing title, author and summary with the keyword
     * highlighted in each.
     */
    private class PoemResultAdapter extends BaseAdapter {
        private List<PoemItem> items;
        private String keyword;
        private TextView titleText;
        private TextView authorText;
        private TextView summaryText;

        public PoemResultAdapter() {
            this.items = new LinkedList<PoemItem>();
        }

        /**
         * Copies every result, with no cap.
         */
        public void setData(String keyword, List<PoemItem> results) {
            this.keyword = keyword;
            this.items.clear();
            for (int i = 0; i < results.size(); i++) {
                this.items.add(results.get(i));
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Unlike SuggestionAdapter, the row id is the poem id.
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                int layoutId = resources.getIdentifier("poems_item", "layout", getPackageName());
                LayoutInflater inflater = LayoutInflater.from(SearchActivity.this);
                // Inflating with the parent but without attaching it keeps the row's layout
                // parameters from the list.
                view = inflater.inflate(layoutId, parent, false);
            }

            int titleId = resources.getIdentifier("item_mingcheng", "id", getPackageName());
            int authorId = resources.getIdentifier("item_zuozhe", "id", getPackageName());
            int summaryId = resources.getIdentifier("item_zhaiyao", "id", getPackageName());
            titleText = (TextView) view.findViewById(titleId);
            authorText = (TextView) view.findViewById(authorId);
            summaryText = (TextView) view.findViewById(summaryId);

            FontUtil.applyFont(SearchActivity.this, titleText, authorText, summaryText);

            PoemItem item = items.get(position);
            // The keyword is always highlighted here, since FullSearchTask passes its non-empty
            // keyword.
            String highlight = String.format(highlightFormat, keyword);
            String fmtTitle = item.title.replace(keyword, highlight);
            String fmtAuthor = TextUtils.isEmpty(item.author) ? "" : item.author.replace(keyword, highlight);
            String fmtSummary = TextUtils.isEmpty(item.summary) ? "" : item.summary.replace(keyword, highlight);
            titleText.setText(Html.fromHtml(fmtTitle));
            authorText.setText(Html.fromHtml(fmtAuthor));
            summaryText.setText(Html.fromHtml(fmtSummary));
            return view;
        }
    }

    /**
     * Runs a search for the author name stored in the clicked button's tag, without changing the
     * text in the input.
     */
    private class AuthorClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String keyword = (String) v.getTag();
            // The field must be set before dispatchSearch, because startFullSearch reads the field
            // rather than the argument.
            SearchActivity.this.keyword = keyword;

            dispatchSearch(keyword);

            toggleKeyboard(false);
        }
    }
}
