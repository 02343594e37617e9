/*
 * Each test opens CategoryActivity, clicks tabs through tab() and taps entries through pick(). It
 * then follows the MainActivity that the pick starts and reads its poem titles with titles().
 * Entries and titles are read by building each adapter row directly, so they do not depend on what
 * is on screen. Expected counts and lists are fixed by the poem data the app loads, so changing
 * that data means changing them.
 */
package com.kk.poem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.kk.poem.activity.CategoryActivity;
import com.kk.poem.activity.MainActivity;
import com.kk.poem.util.AppConstants;
import com.kk.poem.util.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Category browse: CategoryActivity's tabs, letter bar and picks that list the matching poems. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    @Before
    public void setUp() throws Exception {
        Host.freshInstall();
        Host.openMain();
    }

    @Test
    public void eachTabListsEntriesAndAnAuthorPickListsHisPoems() throws Exception {
        // An empty filter puts no restriction on the list that the category button is reached
        // from.
        MainActivity list = Host.launch(MainActivity.class,
                new Intent().putExtra("condition", new AppConstants.PoemFilter()));
        Host.flushLoader();
        list.findViewById(Host.id(list, "content_layout")).findViewById(Host.id(list, "toCategory_btn")).performClick();
        CategoryActivity category = Host.follow(list, CategoryActivity.class, 1000);
        Host.flushLoader();
        // In this product the dynasty tab is hidden and the author tab is checked on opening.
        assertEquals(View.GONE, category.findViewById(Host.id(category, "radio_chaodai")).getVisibility());
        assertEquals(Host.id(category, "radio_zuozhe"), group(category).getCheckedRadioButtonId());
        List<String> authors = items(category);
        assertEquals(11, authors.size());
        assertTrue(authors.containsAll(Arrays.asList("苏轼", "李清照", "辛弃疾", "柳永", "白居易")));
        assertTrue(Host.screenText(category).contains("苏轼"));

        assertEquals(16, tab(category, "radio_leixing").size());
        // Entries keep this order; the incoming-condition test relies on 漱玉词 sitting at position
        // 2.
        assertEquals(Arrays.asList("宋词名篇", "东坡乐府", "漱玉词", "稼轩长短句", "唐五代词", "南唐二主词"),
                tab(category, "radio_shiji"));
        assertEquals(Arrays.asList("三年级", "六年级", "八年级", "九年级", "必修", "选修"), tab(category, "radio_jiaocai"));

        // Returns to the author tab, since pick looks the name up among the current tab's entries.
        tab(category, "radio_zuozhe");
        MainActivity main = pick(category, "辛弃疾");
        assertEquals(Arrays.asList("青玉案·元夕", "破阵子·为陈同甫赋壮词以寄之", "永遇乐·京口北固亭怀古", "西江月·夜行黄沙道中"),
                titles(main));

        // The back image finishes the activity rather than starting another.
        category.findViewById(Host.id(category, "image_back")).performClick();
        assertTrue(category.isFinishing());
    }

    @Test
    public void typeCollectionTextbookAndAllListTheMatchingPoems() throws Exception {
        CategoryActivity category = Host.launch(CategoryActivity.class, new Intent());
        Host.flushLoader();
        tab(category, "radio_leixing");
        assertEquals(Arrays.asList("念奴娇·赤壁怀古", "永遇乐·京口北固亭怀古"), titles(pick(category, "怀古")));
        tab(category, "radio_shiji");
        assertEquals(Arrays.asList("声声慢·寻寻觅觅", "一剪梅·红藕香残玉簟秋", "如梦令·昨夜雨疏风骤", "如梦令·常记溪亭日暮"),
                titles(pick(category, "漱玉词")));
        tab(category, "radio_jiaocai");
        assertEquals(Arrays.asList("忆江南·江南好"), titles(pick(category, "三年级")));

        // For all poems, the filter sent has no author or type, and the list shows all 10 poems.
        category.findViewById(Host.id(category, "radio_all_poem")).performClick();
        Intent all = shadowOf(category).getNextStartedActivity();
        AppConstants.PoemFilter filter = (AppConstants.PoemFilter) all.getSerializableExtra("condition");
        assertEquals(null, filter.author);
        assertEquals(null, filter.type);
        MainActivity main = Host.launch(MainActivity.class, all);
        // The list is read only after the loader has been flushed.
        Host.flushLoader();
        assertEquals(10, titles(main).size());
    }

    @Test
    public void incomingConditionPreselectsTabAndItemAndListsAreLoadedOnce() throws Exception {
        AppConstants.PoemFilter filter = new AppConstants.PoemFilter();
        filter.collection = "漱玉词";
        CategoryActivity category = Host.launch(CategoryActivity.class, new Intent().putExtra("condition", filter));
        Host.flushLoader();
        // A filter carrying only a collection selects the collection tab on opening.
        assertEquals(Host.id(category, "radio_shiji"), group(category).getCheckedRadioButtonId());
        // The same ListView is read again after the tab switches below.
        ListView list = list(category);
        int selected = category.getResources().getIdentifier("category_selector", "drawable",
                category.getPackageName());
        // Rows are built through the adapter and compared by the drawable resource their
        // background was created from.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only the row of the incoming entry, 漱玉词 at position 2, gets the selected background;
            // every other row gets the null selector.
            assertEquals(i == 2 ? selected : category.getResources().getIdentifier("category_selector_null",
                    "drawable", category.getPackageName()), shadowOf(row.getBackground()).getCreatedFromResId());
        }

        // a tab seen before shows its list at once, without asking the loader again
        tab(category, "radio_zuozhe");
        // No flushLoader follows this check, so the 6 entries must come from the list kept when
        // the tab was first shown.
        group(category).check(Host.id(category, "radio_shiji"));
        assertEquals(6, list.getAdapter().getCount());
    }

    /**
     * A small 320 by 320 dp screen, so jumping to a later section has to scroll the list.
     */
    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void textbookNotesOneCharacterALineAndTheLetterBarJumps() throws Exception {
        CategoryActivity category = Host.launch(CategoryActivity.class, new Intent());
        Host.flushLoader();
        tab(category, "radio_jiaocai");
        View letters = category.findViewById(Host.id(category, "letterView"));
        assertEquals(View.VISIBLE, letters.getVisibility());
        // three notes, sorted 小学, 初中, 高中, each drawn one character a line, a row below its place:
        // 高\n中, the third label, is drawn in the fourth row
        int row = (int) AppInfo.dpToPx(category, 20) * 5;
        long t = SystemClock.uptimeMillis();
        letters.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, row * 3 + 10, 0));
        letters.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, row * 3 + 10, 0));
        Host.run(100);
        ListView list = list(category);
        // After jumping to the third note, the list shows its last position, 5, and no longer
        // starts at 0.
        assertEquals(5, list.getLastVisiblePosition());
        assertTrue(list.getFirstVisiblePosition() > 0);
        // 小\n学, the first label, is drawn in the second row
        letters.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, row + row / 2, 0));
        letters.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, row + row / 2, 0));
        Host.run(100);
        // The first note jumps back to the top.
        assertEquals(0, list.getFirstVisiblePosition());
    }

    @Test
    public void dynastyTabAndStageFilter() throws Exception {
        // the primary-school product, which MainActivity names 小学, has the dynasty tab and offers
        // only the entries of its own poems
        AppConstants.currentTitle = "小学";
        // With currentTitle set just above, the activity opens in the 小学 product.
        CategoryActivity category = Host.launch(CategoryActivity.class, new Intent());
        Host.flushLoader();
        assertEquals(View.VISIBLE, category.findViewById(Host.id(category, "radio_chaodai")).getVisibility());
        assertEquals(Arrays.asList("婉约", "田园", "写景", "思乡"), tab(category, "radio_leixing"));
        assertEquals(Arrays.asList("宋", "唐"), tab(category, "radio_chaodai"));
        // Only one poem of this product is from 唐.
        assertEquals(Arrays.asList("忆江南·江南好"), titles(pick(category, "唐")));
    }

    private static RadioGroup group(CategoryActivity category) {
        return (RadioGroup) category.findViewById(Host.id(category, "radiogroup_category"));
    }

    private static ListView list(CategoryActivity category) {
        return (ListView) category.findViewById(Host.id(category, "list_content"));
    }

    /** Clicks a tab as the user does and returns the entries it lists. */
    private static List<String> tab(CategoryActivity category, String radio) {
        category.findViewById(Host.id(category, radio)).performClick();
        // Flushing the loader after the click lets the list hold the tab's loaded entries before
        // they are read.
        Host.flushLoader();
        return items(category);
    }

    private static List<String> items(CategoryActivity category) {
        ListView list = list(category);
        List<String> out = new ArrayList<String>();
        int label = Host.id(category, "item_tv");
        // getView with a null convertView builds every row afresh, so rows off screen are read as
        // well.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(label)).getText().toString());
        }
        return out;
    }

    /** Taps the entry and opens the MainActivity it starts. */
    private static MainActivity pick(CategoryActivity category, String name) {
        ListView list = list(category);
        // The name must be among the current tab's entries; otherwise indexOf returns -1.
        int position = items(category).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        // peek, unlike getNextStartedActivity, leaves the intent queued.
        Intent intent = shadowOf(category).peekNextStartedActivity();
        // Picks must start MainActivity with CLEAR_TOP and the in_from_left enter animation.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(category.getResources().getIdentifier("in_from_left", "anim", category.getPackageName()),
                shadowOf(category).getPendingTransitionEnterAnimationResourceId());
        MainActivity main = Host.follow(category, MainActivity.class, 1000);
        Host.flushLoader();
        return main;
    }

    private static List<String> titles(MainActivity main) {
        ListView list = (ListView) main.findViewById(Host.id(main, "poems_lsw"));
        List<String> out = new ArrayList<String>();
        int title = Host.id(main, "item_mingcheng");
        // Starting at the header count skips the header rows of the poem list.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(title)).getText().toString());
        }
        return out;
    }
}
