package com.kk.poem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.kk.poem.activity.DetailActivity;
import com.kk.poem.activity.MainActivity;
import com.kk.poem.activity.SearchActivity;
import com.kk.poem.provider.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** Search: SearchActivity from the main screen, its suggestions, full search and history. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private SearchActivity search;

    @Before
    public void setUp() throws Exception {
        Host.freshInstall();
    }

    @Test
    public void suggestsNarrowsFindsOpensAndRemembers() throws Exception {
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
        results.performItemClick(results.getChildAt(0), 0, 0);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("_id", -1));

        // next time the screen opens on the history
        search = Host.launch(SearchActivity.class, new Intent());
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
        type("");
        assertEquals(List.of("西江月·夜行黄沙道中", "渔家傲·秋思"), rows("list_history"));
        // a history tap moves the poem to the top
        clickRow("list_history", "渔家傲·秋思");
        type("夜");
        type("");
        assertEquals(List.of("渔家傲·秋思", "西江月·夜行黄沙道中"), rows("list_history"));

        PreferenceHelper.setSaveHistory(search, false);
        type("春");
        clickRow("list_poem_relation", "虞美人·春花秋月何时了");
        type("");
        assertEquals(List.of("渔家傲·秋思", "西江月·夜行黄沙道中"), rows("list_history"));
    }

    @Test
    public void oneCharacterShowsTheIndexEntryLongerInputKeepsTitleOrAuthorMatches() {
        openSearch();
        // 苏 is in no text: its entry holds a word of 苏轼's poems (千, in nine texts)
        type("苏");
        assertEquals(9, rows("list_poem_relation").size());
        type("苏轼");
        assertEquals(List.of("水调歌头·明月几时有", "念奴娇·赤壁怀古", "江城子·密州出猎", "江城子·乙卯正月二十日夜记梦"),
                rows("list_poem_relation"));
        // the search button on one character shows the suggestions themselves
        type("秋");
        view("image_do_search").performClick();
        Host.run(100);
        assertEquals(View.VISIBLE, view("list_poem_relation").getVisibility());
        assertEquals(6, rows("list_poem_relation").size());
        // a hot author runs the full search with the author's name
        type("");
        view("button_author_1").performClick();
        settle();
        assertEquals(List.of("水调歌头·明月几时有", "念奴娇·赤壁怀古", "江城子·密州出猎", "江城子·乙卯正月二十日夜记梦"),
                rows("list_poem_result"));
    }

    @Test
    public void noResultTextAndEmptyKeywordHint() {
        openSearch();
        // the keyboard's search action
        type("长亭外");
        ((EditText) view("edit_search_input")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(View.VISIBLE, view("text_search_none").getVisibility());
        assertTrue(Host.screenText(search).contains("没有找到相关的诗词"));

        type("  ");
        view("image_do_search").performClick();
        assertEquals("请输入词名或作者", ShadowToast.getTextOfLatestToast());
    }

    /** From the start: SplashActivity (which puts the poem database in place), MainActivity, its search entry. */
    private void openSearch() {
        MainActivity main = Host.openMain();
        main.findViewById(Host.id(main, "linear_search")).performClick();
        search = Host.follow(main, SearchActivity.class, 2000);
    }

    private void type(String text) {
        ((EditText) view("edit_search_input")).setText(text);
        settle();
    }

    /** Runs the looper until the background tasks are done and their results shown. */
    private static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 400; i++) {
            Host.run(50);
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
                Host.run(50);
                return;
            }
        }
    }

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
        if (listView.getVisibility() != View.VISIBLE || listView.getAdapter() == null) {
            return titles;
        }
        int titleId = Host.id(search, list.equals("list_poem_result") ? "item_mingcheng" : "text_title");
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            titles.add(((android.widget.TextView) row.findViewById(titleId)).getText().toString());
        }
        return titles;
    }

    private View view(String name) {
        return search.findViewById(Host.id(search, name));
    }
}
