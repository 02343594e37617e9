/*
 * Drives the search screen end to end under Robolectric: it opens SearchActivity from
 * MainActivity, types into the input field, presses the search controls, and compares the titles
 * each list shows against expected poems, history order and view visibility. In setUp the app's
 * AsyncTasks pass through an executor that records each one's Future in started and then runs it
 * on the real thread pool. settle waits until every recorded Future is done and then drains the
 * main looper so the posted answers reach the views. The helpers type, rows, clickRow and view all
 * act on the search field, so openSearch or a launch must set it before any of them is called.
 */
package com.kk.poem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.kk.poem.activity.DetailActivity;
import com.kk.poem.activity.MainActivity;
import com.kk.poem.activity.SearchActivity;
import com.kk.poem.database.PoemDatabase;
import com.kk.poem.provider.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.function.BiPredicate;

/** Search: SearchActivity from the main screen, its suggestions, full search and history. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The SearchActivity under test. openSearch sets it, and the first test replaces it with a
     * fresh launch; view and rows look their views up in whichever instance it holds at the time.
     */
    private SearchActivity search;

    /** The work the app's AsyncTasks hand to their pool, kept to know when it is done. */
    private final List<Future<?>> started = new CopyOnWriteArrayList<Future<?>>();

    /**
     * Host.freshInstall runs first so each test starts on new app data. The cast to Future relies
     * on AsyncTask handing its executor the FutureTask that wraps its work.
     */
    @Before
    public void setUp() throws Exception {
        Host.freshInstall();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // The Future is recorded before the task reaches the pool, so settle never finds the
            // list all done while this task has yet to be queued.
            started.add((Future<?>) task);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
    }

    @Test
    public void suggestsNarrowsFindsOpensAndRemembers() throws Exception {
        // Before anything is typed, the history frame is what shows.
        openSearch();
        assertEquals(View.VISIBLE, view("frame_history").getVisibility());

        type("月");
        assertEquals(10, rows("list_poem_relation").size());
        assertTrue(rows("list_poem_relation").contains("念奴娇·赤壁怀古"));
        type("明月");
        assertEquals(List.of("水调歌头·明月几时有"), rows("list_poem_relation"));

        // a word of the text, run by the search button: its matches, highest score first
        // (ids 1, 4, 14, 16 score 100, 92, 94, 93)
        type("千里");
        view("image_do_search").performClick();
        settle();
        assertEquals(List.of("水调歌头·明月几时有", "雨霖铃·寒蝉凄切", "满江红·写怀", "江城子·乙卯正月二十日夜记梦"),
                rows("list_poem_result"));
        ListView results = (ListView) view("list_poem_result");
        // Row 0 holds the top-scored poem, so the started DetailActivity must carry _id 1, the
        // first of the ids listed above.
        results.performItemClick(results.getChildAt(0), 0, 0);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("_id", -1));

        // next time the screen opens on the history
        search = Host.launch(SearchActivity.class, new Intent());
        // The new screen loads its history in a task, and settle waits for it. The poem just
        // opened from the results is the only entry.
        settle();
        assertEquals(List.of("水调歌头·明月几时有"), rows("list_history"));
        assertTrue(Host.screenText(search).contains("搜索历史"));
    }

    @Test
    public void historyIsRecordedNewestFirstOnlyWhileSavingIsOn() {
        openSearch();
        type("秋");
        clickRow("list_poem_relation", "渔家傲·秋思");
        type("夜");
        clickRow("list_poem_relation", "西江月·夜行黄沙道中");
        // Clearing the field brings the history back. rows reads a hidden list as empty, so the
        // history has to be visible to be checked.
        type("");
        assertEquals(List.of("西江月·夜行黄沙道中", "渔家傲·秋思"), rows("list_history"));
        // a history tap moves the poem to the top
        clickRow("list_history", "渔家傲·秋思");
        // Typing and then clearing again makes the history list show once more, so the reordering
        // can be seen.
        type("夜");
        type("");
        assertEquals(List.of("渔家傲·秋思", "西江月·夜行黄沙道中"), rows("list_history"));

        // Saving is turned off through PreferenceHelper. The third poem is still opened, but the
        // history keeps the same two entries in the same order.
        PreferenceHelper.setSaveHistory(search, false);
        type("春");
        clickRow("list_poem_relation", "虞美人·春花秋月何时了");
        type("");
        assertEquals(List.of("渔家傲·秋思", "西江月·夜行黄沙道中"), rows("list_history"));
    }

    @Test
    public void oneCharacterShowsTheIndexEntryCappedTheSearchButtonShowsItWhole() {
        openSearch();
        // 苏's poems share no word: its entry holds the full stop that all 23 texts have
        type("苏");
        // With one character typed, the suggestion list stops at 20 of the 23 matches.
        assertEquals(20, rows("list_poem_relation").size());
        view("image_do_search").performClick();
        settle();
        assertEquals(View.VISIBLE, view("list_poem_relation").getVisibility());
        // The search button keeps list_poem_relation visible and fills it with all 23 matches, not
        // the capped 20.
        assertEquals(23, rows("list_poem_relation").size());
    }

    @Test
    public void everyTuneNameAndAuthorIsFoundAndEachHotAuthorListsAllHisPoems() {
        openSearch();
        PoemDatabase data = PoemDatabase.getInstance();
        // The file is opened read-only at the path PoemDatabase reports, so the expected sets come
        // from the same data the app searches.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(data.getDictDirectory() + data.getDatabaseName(), null,
                SQLiteDatabase.OPEN_READONLY);
        // The map is keyed by title, so a repeated title keeps only the last author read. All
        // comparisons below are made on title sets.
        Map<String, String> poems = new HashMap<String, String>();
        Cursor cursor = db.rawQuery("SELECT mingcheng, zuozhe FROM poem", null);
        while (cursor.moveToNext()) {
            poems.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        db.close();
        // The TreeSet drops duplicate names, so each author or tune name is tried once, in sorted
        // order.
        Set<String> names = new TreeSet<String>(poems.values());
        for (String title : poems.keySet()) {
            // The text before "·" is the tune name, for example 水调歌头 from 水调歌头·明月几时有. A title
            // without "·" is added whole.
            names.add(title.split("·")[0]);
        }
        for (String name : names) {
            // contains is checked on both the title and the author, so a name found inside a
            // longer title or author also counts as expected.
            Set<String> expected = titles(poems, (title, author) -> title.contains(name) || author.contains(name));
            type(name.substring(0, 1));
            assertTrue(name, rows("list_poem_relation").size() > 0);
            type(name);
            // The name is used as the assertion message, so a failure reports which name broke.
            assertEquals(name, expected, new TreeSet<String>(rows("list_poem_relation")));
            view("image_do_search").performClick();
            settle();
            assertEquals(name, expected, new TreeSet<String>(rows("list_poem_result")));
        }
        // the hot authors: the Tang poets among them have no poem here
        for (int i = 0; i < 9; i++) {
            Button author = (Button) view("button_author_" + i);
            // Each round starts from an empty field before the author button is tapped.
            type("");
            author.performClick();
            settle();
            // Here the author must equal the button's tag exactly, unlike the contains match
            // above.
            Set<String> expected = titles(poems, (title, name) -> name.equals(author.getTag()));
            assertEquals(author.getTag().toString(), expected, new TreeSet<String>(rows("list_poem_result")));
            // The no-result text is visible exactly when the author has no poem in the data.
            assertEquals(expected.isEmpty(), view("text_search_none").getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void noResultTextAndEmptyKeywordHint() {
        openSearch();
        // the keyboard's search action
        type("长亭外");
        ((EditText) view("edit_search_input")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The keyboard's search action starts the same search as the button, and settle waits for
        // it.
        settle();
        assertEquals(View.VISIBLE, view("text_search_none").getVisibility());
        assertTrue(Host.screenText(search).contains("没有找到相关的诗词"));

        // A keyword of only spaces counts as empty. The toast is read straight after the click, so
        // the hint is expected without a settle.
        type("  ");
        view("image_do_search").performClick();
        assertEquals("请输入词名或作者", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typingKeepsTheCursorAndALateSuggestionCoversNeitherHistoryNorResults() {
        openSearch();
        EditText input = (EditText) view("edit_search_input");
        // typed a character at a time at the cursor, as a keyboard does
        for (String c : new String[] {" ", "明", "月", " ", "几"}) {
            // Each character is inserted at the current selection end. The text ends up as " 明月 几"
            // only if the cursor stays after what was just inserted while the suggestions update.
            input.getText().insert(input.getSelectionEnd(), c);
        }
        settle();
        assertEquals(" 明月 几", input.getText().toString());

        // the tasks held, then run newest first: the suggestion typed before comes last
        List<Runnable> held = new ArrayList<Runnable>();
        // From here tasks are only stored in held, not started or recorded in started. The settle
        // inside type then waits on nothing new and just idles the looper.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        type("月");
        type("");
        // Run in reverse, the answer for the cleared field comes first and the "月" suggestion
        // lands last. History must still show and suggestions stay hidden.
        runNewestFirst(held);
        assertEquals(View.VISIBLE, view("frame_history").getVisibility());
        assertEquals(View.GONE, view("list_poem_relation").getVisibility());

        type("千里");
        view("image_do_search").performClick();
        // The full search's task runs before the "千里" suggestion task. Its four results must stay
        // on screen with the suggestion list still hidden.
        runNewestFirst(held);
        assertEquals(4, rows("list_poem_result").size());
        assertEquals(View.GONE, view("list_poem_relation").getVisibility());
    }

    /**
     * Removes and runs the held tasks from last to first on the test thread, then idles the main
     * looper so their posted results reach the views. Removing them empties held, so a later call
     * runs only tasks added since.
     */
    private static void runNewestFirst(List<Runnable> held) {
        for (int i = held.size() - 1; i >= 0; i--) {
            held.remove(i).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the poems (title to author) that pass the check. */
    private static Set<String> titles(Map<String, String> poems, BiPredicate<String, String> check) {
        // A sorted set, so the result compares equal to the TreeSet built from the rows regardless
        // of list order or duplicates.
        Set<String> titles = new TreeSet<String>();
        for (Map.Entry<String, String> poem : poems.entrySet()) {
            if (check.test(poem.getKey(), poem.getValue())) {
                titles.add(poem.getKey());
            }
        }
        return titles;
    }

    /** From the start: SplashActivity (which puts the poem database in place), MainActivity, its search entry. */
    private void openSearch() {
        MainActivity main = Host.openMain();
        // A click on MainActivity's linear_search view is what starts SearchActivity, which
        // Host.follow then returns.
        main.findViewById(Host.id(main, "linear_search")).performClick();
        search = Host.follow(main, SearchActivity.class, 2000);
    }

    /**
     * setText replaces the whole field and notifies the text watchers. settle then waits for any
     * suggestion task that started.
     */
    private void type(String text) {
        ((EditText) view("edit_search_input")).setText(text);
        settle();
    }

    /** Runs the looper until every task the screen has started is done, then until their answers are shown. */
    private void settle() {
        // started only grows, so this checks every task since setUp; tasks already finished pass
        // at once.
        Host.waitFor(() -> started.stream().allMatch(Future::isDone));
        // The AsyncTask results are delivered on the main looper, so they show only after it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the row by title, failing with the current rows listed if it is absent. It clicks with
     * a null view and the position as id, then requires a DetailActivity start.
     * getNextStartedActivity takes that intent off, so later checks see only newer starts.
     */
    private void clickRow(String list, String title) {
        ListView listView = (ListView) view(list);
        int position = rows(list).indexOf(title);
        assertTrue(title + " in " + rows(list), position >= 0);
        listView.performItemClick(null, position, position);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
    }

    /** The titles shown in a list (its adapter's rows, as the list draws them). */
    private List<String> rows(String list) {
        ListView listView = (ListView) view(list);
        List<String> titles = new ArrayList<String>();
        // A hidden list or one without an adapter yields no rows. The tests rely on this when they
        // check which list is shown.
        if (listView.getVisibility() != View.VISIBLE || listView.getAdapter() == null) {
            return titles;
        }
        // Result rows hold the title in item_mingcheng; suggestion and history rows hold it in
        // text_title.
        int titleId = Host.id(search, list.equals("list_poem_result") ? "item_mingcheng" : "text_title");
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // getView with no view to recycle builds a new row for every position, so rows beyond
            // the screen are read without scrolling.
            View row = listView.getAdapter().getView(i, null, listView);
            titles.add(((android.widget.TextView) row.findViewById(titleId)).getText().toString());
        }
        return titles;
    }

    /**
     * Resolves the id by its resource name through Host.id and finds the view in the current
     * search screen.
     */
    private View view(String name) {
        return search.findViewById(Host.id(search, name));
    }
}
