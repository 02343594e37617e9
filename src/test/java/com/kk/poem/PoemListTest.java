/*
 * Tests MainActivity's poem list under Robolectric against the poems of a fresh install: the
 * random list, paging on scroll, filtering by condition, the last-read header and the title
 * buttons. Each entry goes through Host: startFromSplash follows the splash into MainActivity, and
 * launchMain then starts another MainActivity with a PoemFilter under the "condition" extra. Both
 * wait on Host.flushLoader, which relies on DataLoader's single thread answering in order, before
 * reading the list. titles() builds each poem row from the adapter, so rows off screen count too.
 * scrollToEnd() feeds slow finger drags to the ListView so that reaching the last row requests the
 * next page. answerNow() lets the loader answer without moving the clock, which keeps delayed
 * posts waiting.
 */
package com.kk.poem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kk.poem.activity.CategoryActivity;
import com.kk.poem.activity.DetailActivity;
import com.kk.poem.activity.MainActivity;
import com.kk.poem.activity.SettingActivity;
import com.kk.poem.data.DataLoader;
import com.kk.poem.database.PoemQuery;
import com.kk.poem.provider.PreferenceHelper;
import com.kk.poem.util.AppConstants;
import com.kk.poem.util.PoemData;
import com.kk.poem.util.PoemPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The poem list: MainActivity's selection screen and PoemListFragment. */
@RunWith(RobolectricTestRunner.class)
public class PoemListTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from empty storage, provider rows and statics, so saved conditions and
        // last-read poems do not leak between tests.
        Host.freshInstall();
    }

    @Test
    public void randomListsAllPoemsPagesOnScrollAndOpensDetail() throws Exception {
        // The first MainActivity is the selection screen; tapping random_text starts a second
        // MainActivity, and the selection screen finishes.
        MainActivity select = startFromSplash();
        assertTrue(Host.screenText(select).contains("随便看看"));
        select.findViewById(Host.id(select, "random_text")).performClick();
        MainActivity main = Host.follow(select, MainActivity.class, 2000);
        Host.flushLoader();
        assertTrue(select.isFinishing());
        ListView list = listOf(main);
        // all poems, by shipin: 100, 98, 97 ...
        assertEquals(10, titles(list).size());
        assertEquals(Arrays.asList("水调歌头·明月几时有", "念奴娇·赤壁怀古", "鹊桥仙·纤云弄巧"), titles(list).subList(0, 3));
        String screen = Host.screenText(main);
        assertTrue(screen, screen.contains("[宋] 苏轼\n中秋望月怀念弟弟苏辙"));

        scrollToEnd(list);
        assertEquals(20, titles(list).size());
        assertEquals("破阵子·为陈同甫赋壮词以寄之", titles(list).get(10));
        scrollToEnd(list);
        assertEquals(23, titles(list).size());
        assertEquals("渔家傲·秋思", titles(list).get(22));
        // past the last page nothing more is added
        scrollToEnd(list);
        assertEquals(23, titles(list).size());

        // Adapter position = header count + 1, the second poem row; getChildAt counts only visible
        // children, so the first visible position is subtracted to find its view.
        int row = list.getHeaderViewsCount() + 1;
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra(BaseColumns._ID, 0));
        List<Integer> ids = new ArrayList<Integer>(DetailActivity.poemIds);
        ids.remove(Integer.valueOf(-1)); // no last-read poem yet
        // poemIds keeps the list's order (ids 1, 2, 19 for its first rows) and holds all 23 loaded
        // rows, letting the detail page step through them.
        assertEquals(Arrays.asList(1, 2, 19), ids.subList(0, 3));
        assertEquals(23, ids.size());
    }

    @Test
    public void headerShowsLastPoemOpenedInTheSavedFontSize() throws Exception {
        PoemData.PoemRecord record = new PoemData.PoemRecord();
        record.id = 10;
        record.title = "青玉案·元夕";
        record.author = "辛弃疾";
        record.content = "东风夜放花千树";
        record.timestamp = System.currentTimeMillis();
        // Font size 3 is saved before the list is built, so the header's content view must use
        // text_size_big; the 0.1 tolerance absorbs float rounding of the dimension.
        PreferenceHelper.setFontSize(RuntimeEnvironment.getApplication(), 3);
        PoemPrefs.savePoem(RuntimeEnvironment.getApplication(), record);

        MainActivity main = launchMain(new AppConstants.PoemFilter());
        String screen = Host.screenText(main);
        assertTrue(screen, screen.contains("上次读到"));
        assertTrue(screen, screen.contains("青玉案·元夕\n作者：辛弃疾\n东风夜放花千树"));
        TextView content = main.findViewById(Host.id(main, "text_poem_content"));
        int big = main.getResources().getIdentifier("text_size_big", "dimen", main.getPackageName());
        assertEquals(main.getResources().getDimension(big), content.getTextSize(), 0.1f);

        ListView list = listOf(main);
        // Position 0 is the header, not a poem row; tapping it opens the saved poem 10 and puts it
        // first in poemIds.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(10, detail.getIntExtra(BaseColumns._ID, 0));
        assertEquals(Integer.valueOf(10), DetailActivity.poemIds.iterator().next());
    }

    @Test
    public void headerShowsThePoemJustReadOnReturnAndInANewList() throws Exception {
        startFromSplash();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("condition", new AppConstants.PoemFilter())).setup();
        Host.flushLoader();
        MainActivity main = controller.get();
        assertFalse(Host.screenText(main).contains("上次读到"));
        ListView list = listOf(main);
        int row = list.getHeaderViewsCount() + 1;
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, 0);
        // The list is paused and stopped as when the detail page covers it; the detail is then
        // launched from the recorded Intent and finished, which records poem 2 as last read.
        controller.pause().stop();
        Host.launch(DetailActivity.class, shadowOf(main).getNextStartedActivity()).finish();
        Host.flushLoader();
        // Returning through restart and resume, then running the looper, is what rebuilds the
        // header with the poem just read.
        controller.restart().resume();
        Host.run(100);
        String screen = Host.screenText(main);
        assertTrue(screen, screen.contains("上次读到\n") && screen.contains("念奴娇·赤壁怀古\n作者：苏轼"));

        // a list opened anew, as from the categories, shows it too
        screen = Host.screenText(launchMain(new AppConstants.PoemFilter()));
        assertTrue(screen, screen.contains("念奴娇·赤壁怀古\n作者：苏轼"));
    }

    @Test
    public void filtersByConditionAndShowsNoResult() throws Exception {
        startFromSplash();
        AppConstants.PoemFilter filter = new AppConstants.PoemFilter();
        filter.author = "辛弃疾";
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("condition", filter)).setup();
        MainActivity main = controller.get();
        Host.flushLoader();
        assertEquals(Arrays.asList("青玉案·元夕", "破阵子·为陈同甫赋壮词以寄之", "永遇乐·京口北固亭怀古", "西江月·夜行黄沙道中"),
                titles(listOf(main)));
        TextView summary = main.findViewById(Host.id(main, "toast_text"));
        assertEquals("辛弃疾", summary.getText().toString());
        assertEquals(View.VISIBLE, summary.getVisibility());
        // The summary of the condition disappears on its own after about 5 seconds of looper time.
        Host.run(5000);
        assertEquals(View.GONE, summary.getVisibility());

        // the stage filter of the primary-school product keeps only poems of that stage
        AppConstants.currentTitle = "小学";
        controller.newIntent(new Intent().putExtra("condition", new AppConstants.PoemFilter()));
        Host.flushLoader();
        assertEquals(Arrays.asList("西江月·夜行黄沙道中", "如梦令·常记溪亭日暮", "忆江南·江南好"), titles(listOf(main)));

        // a condition without poems empties the list on screen, before its own jump to the top
        filter = new AppConstants.PoemFilter();
        filter.author = "辛弃疾";
        filter.textbook = "三年级";
        controller.newIntent(new Intent().putExtra("condition", filter));
        // answerNow does not advance the clock, so the list is already empty (only its header rows
        // count) while its delayed jump to the top waits; the later run shows the no-result text
        // and drops the header.
        answerNow();
        assertEquals(0, titles(listOf(main)).size());
        assertEquals(listOf(main).getHeaderViewsCount(), listOf(main).getCount());
        Host.run(300);
        String screen = Host.screenText(main);
        assertTrue(screen, screen.contains("没有找到符合条件的词"));
        assertFalse(screen, screen.contains("上次读到"));
    }

    @Test
    public void conditionSavedOnDestroyAndRestoredOnNextStart() throws Exception {
        startFromSplash();
        AppConstants.PoemFilter filter = new AppConstants.PoemFilter();
        filter.collection = "漱玉词";
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("condition", filter)).setup();
        Host.flushLoader();
        // Destroying the activity is what saves the condition; freshProcess then drops the statics
        // as a new process would, while the saved rows stay on storage.
        controller.pause().stop().destroy();

        Host.freshProcess();
        MainActivity main = startFromSplash();
        // With a saved condition the splash leads straight to the list, so the selection panel is
        // hidden and the four poems of that collection show.
        assertEquals(View.GONE, main.findViewById(Host.id(main, "linear_select")).getVisibility());
        assertEquals(Arrays.asList("声声慢·寻寻觅觅", "一剪梅·红藕香残玉簟秋", "如梦令·昨夜雨疏风骤", "如梦令·常记溪亭日暮"),
                titles(listOf(main)));
    }

    @Test
    public void titleButtonsAndBackTwice() throws Exception {
        AppConstants.PoemFilter filter = new AppConstants.PoemFilter();
        filter.type = "怀古";
        MainActivity main = launchMain(filter);

        View fragment = main.findViewById(Host.id(main, "content_layout"));
        // The category screen receives the current filter so it can start from the same choice.
        fragment.findViewById(Host.id(main, "toCategory_btn")).performClick();
        Intent category = shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("怀古", ((AppConstants.PoemFilter) category.getSerializableExtra("condition")).type);

        fragment.findViewById(Host.id(main, "more_btn")).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(Host.id(main, "setting_btn")).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Choosing an item of the popup also dismisses the popup.
        assertFalse(popup.isShowing());

        // The first back press only shows a toast; only a second press finishes the activity.
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    private static MainActivity startFromSplash() {
        // Flushing the loader ensures the splash's MainActivity has its data before the test reads
        // or replaces it.
        MainActivity main = Host.openMain();
        Host.flushLoader();
        return main;
    }

    /** MainActivity started with a condition, as CategoryActivity and "random" do. */
    private static MainActivity launchMain(AppConstants.PoemFilter filter) {
        // The app is first opened through the splash, then a further MainActivity is launched with
        // the filter, as another screen starting it would, and its loads are flushed.
        startFromSplash();
        MainActivity main = Host.launch(MainActivity.class, new Intent().putExtra("condition", filter));
        Host.flushLoader();
        return main;
    }

    /** Lets the loader answer without moving the clock, so what the list posted for later waits. */
    private static void answerNow() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // The request for poem 1 is answered only after every earlier request on the loader's one
        // thread, so its callback marks the list's own answer as delivered.
        DataLoader.getInstance(null).request(1, 1, PoemQuery.FLAG_ID, (type, data) -> done.set(true));
        for (int i = 0; i < 2000 && !done.get(); i++) {
            Thread.sleep(5);
            // idle() runs only what is due now, never delayed posts; the loop gives up after 2000
            // rounds of 5 ms.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.get());
    }

    private static ListView listOf(Activity activity) {
        return (ListView) activity.findViewById(Host.id(activity, "poems_lsw"));
    }

    /** The titles of the poem rows (header excluded). */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<String>();
        int title = Host.id(list.getContext(), "item_mingcheng");
        // list.getAdapter() wraps the header rows, so counting starts after them; getView with no
        // recycled view builds every row, even rows off screen.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(title)).getText().toString());
        }
        return out;
    }

    /** Drags the list upwards slowly until its last row shows, then lets go, as a finger would. */
    private static void scrollToEnd(ListView list) {
        float x = list.getWidth() / 2f;
        int last = list.getCount() - 1;
        // At most 20 drags from 80% to 20% of the height, stopping once the last row is visible.
        for (int n = 0; n < 20 && list.getLastVisiblePosition() < last; n++) {
            drag(list, x, list.getHeight() * 0.8f, list.getHeight() * 0.2f);
        }
        // This shorter drag runs even when the last row already shows, so a call past the end
        // still scrolls once before the loader is flushed.
        drag(list, x, list.getHeight() * 0.8f, list.getHeight() * 0.5f);
        Host.flushLoader();
    }

    private static void drag(ListView list, float x, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        long t = down;
        list.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // Moves go 20 px at a time, 100 ms apart; for an 800 px list, 640 down to 160 takes 24
        // moves, slow enough that the list does not fling.
        for (float y = fromY; y > toY; y -= 20) {
            t += 100;
            list.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The final moves and the release come 200 ms apart at the end point, leaving almost no
        // speed, so the list stops where the finger let go.
        t += 200;
        list.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, x, toY, 0));
        t += 200;
        list.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_UP, x, toY, 0));
        Host.run(100);
    }
}
