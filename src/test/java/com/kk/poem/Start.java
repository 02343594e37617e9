package com.kk.poem;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kk.poem.activity.MainActivity;
import com.kk.poem.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: Robolectric is the host. It mounts external storage, lets the
 * manifest's Application start, runs SplashActivity until MainActivity shows, prints the texts on
 * screen and writes target/start-*.png. On fresh app data the first launch shows the guide: it is
 * tapped through page by page as a user would, and its enter button leads on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host.mountStorage();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("== SplashActivity\n" + Host.screenText(splash));
        Host.screenshot(splash, new File("target/start-splash.png"));
        ViewPager pager = (ViewPager) splash.findViewById(
                splash.getResources().getIdentifier("splash_viewpager_id", "id", splash.getPackageName()));
        if (pager != null) {
            Host.run(2000);                             // the logo screen, then the guide
            for (int page = 1; page <= 4; page++) {
                Host.run(6000);                         // the six lines appear one after another
                System.out.println("== guide page " + page + "\n" + pageText(currentPage(pager)));
                if (page == 1) {
                    Host.screenshot(splash, new File("target/start-guide.png"));
                }
                if (page < 4) {
                    tap(splash, pager);                 // a tap moves on
                }
            }
            tap(splash, currentPage(pager).findViewById(
                    splash.getResources().getIdentifier("enter_btn", "id", splash.getPackageName())));
        }
        MainActivity main = Host.follow(splash, MainActivity.class, 10000);
        System.out.println("== MainActivity\n" + Host.screenText(main));
        Host.screenshot(main, new File("target/start-main.png"));
    }

    /** The guide page on screen. */
    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no guide page on screen");
    }

    /** The shown texts of a view. */
    private static String pageText(View view) {
        String out = "";
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            out = ((TextView) view).getText() + "\n";
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out += pageText(((ViewGroup) view).getChildAt(i));
            }
        }
        return out;
    }

    /** A finger put down and lifted at the middle of the view. */
    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        Host.run(600);
        // The frames a device draws meanwhile let the pager's scroll settle on the new page.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        activity.getWindow().getDecorView().draw(canvas);
        activity.getWindow().getDecorView().draw(canvas);
    }
}
