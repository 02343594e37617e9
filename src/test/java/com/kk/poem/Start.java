package com.kk.poem;

import android.app.Activity;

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
 * screen and writes target/start-*.png.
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
        MainActivity main = Host.follow(splash, MainActivity.class, 10000);
        System.out.println("== MainActivity\n" + Host.screenText(main));
        Host.screenshot(main, new File("target/start-main.png"));
    }
}
