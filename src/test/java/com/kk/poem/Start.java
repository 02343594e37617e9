package com.kk.poem;

import android.app.Activity;
import android.support.v4.view.ViewPager;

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
        ViewPager pager = (ViewPager) splash.findViewById(Host.id(splash, "splash_viewpager_id"));
        // The pager exists only on a first launch with fresh data. Otherwise the splash leads
        // straight to MainActivity.
        if (pager != null) {
            Host.run(2000);                             // the logo screen, then the guide
            // There are four guide pages, but only the first three are tapped on. The fourth page
            // holds the enter button.
            for (int page = 1; page <= 4; page++) {
                Host.run(6000);                         // the six lines appear one after another
                System.out.println("== guide page " + page + "\n" + Host.screenText(Host.currentPage(pager)));
                if (page == 1) {
                    Host.screenshot(splash, new File("target/start-guide.png"));
                }
                if (page < 4) {
                    Host.tap(splash, pager, 0);                 // a tap moves on
                }
            }
            Host.tap(splash, Host.currentPage(pager).findViewById(Host.id(splash, "enter_btn")), 0);
        }
        // The wait is up to 10000 ms for the database copy and the splash to finish.
        MainActivity main = Host.follow(splash, MainActivity.class, 10000);
        System.out.println("== MainActivity\n" + Host.screenText(main));
        Host.screenshot(main, new File("target/start-main.png"));
    }
}
