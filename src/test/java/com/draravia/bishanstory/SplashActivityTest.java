package com.draravia.bishanstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The first-run flow, from the launcher's splash through the privacy page. */
public class SplashActivityTest extends AppTest {
    private ActivityController<SplashActivity> splash;

    private void start() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
    }

    /** The screen the splash opens once ms more have passed, or null. */
    private String nextAfter(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Intent it = shadowOf(splash.get()).getNextStartedActivity();
        return it == null ? null : it.getComponent().getClassName();
    }

    /** Answers on the privacy page; the splash beneath shows again. */
    private void answerPrivacy(int button) {
        assertNull(nextAfter(900));
        assertEquals(PrivacyActivity.class.getName(), nextAfter(100));
        PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        page.findViewById(button).performClick();
        assertTrue(page.isFinishing());
        splash.pause().stop().restart().resume();
    }

    @Test
    public void agreeingOpensHomeAndLaterStartsSkipPrivacy() {
        start();
        answerPrivacy(R.id.agree);
        assertEquals(MainActivity.class.getName(), nextAfter(0));
        assertTrue(splash.get().isFinishing());
        assertEquals("0", prefs().getString("first", ""));

        start();
        assertNull(nextAfter(2900));
        assertEquals(MainActivity.class.getName(), nextAfter(100));
    }

    @Test
    public void refusingClosesAppAndNextStartAsksAgain() {
        start();
        answerPrivacy(R.id.refuse);
        assertNull(nextAfter(3000));
        assertTrue(splash.get().isFinishing());

        start();
        assertEquals(PrivacyActivity.class.getName(), nextAfter(1000));
    }

    @Test
    public void leavingDuringDelayOpensHomeOnlyOnReturn() {
        prefs().edit().putString("first", "0").commit();
        start();
        assertNull(nextAfter(1000));
        splash.pause().stop();
        assertNull(nextAfter(3000));
        splash.restart().resume();
        assertEquals(MainActivity.class.getName(), nextAfter(3000));
        assertNull(nextAfter(3000));
    }

    @Test
    public void offlineFirstRunOpensHomeAfterThreeSeconds() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        assertNull(nextAfter(2900));
        assertEquals(MainActivity.class.getName(), nextAfter(100));
    }
}
