/*
 * Checks SplashActivity's delayed routing with the choreographer paused, so animation frames do
 * not advance on their own. At 2300 ms it still shows LOADING and has started nothing. By 2400 ms
 * it has opened Login and is finishing. Once a session exists it opens Home, and it starts nothing
 * if destroyed before the delay.
 */
package com.solralia.games;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** The launcher screen animates, then routes by the stored session after 2350 ms. */
public class SplashActivityTest extends AppTestBase {

    @Test
    public void routesToLoginOnNewInstallAndHomeWithStoredSession() {
        ShadowChoreographer.setPaused(true);
        SplashActivity splash = launch(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        assertTrue(texts(splash).contains("LOADING"));
        assertTrue(shadowOf(splash).getNextStartedActivity() == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        nextStarted(splash, LoginActivity.class);
        assertTrue(splash.isFinishing());

        loginSeedUser();
        SplashActivity again = launch(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        nextStarted(again, HomeActivity.class);

        // Left before the delay ends: nothing opens afterwards.
        ActivityController<SplashActivity> left = launch(SplashActivity.class, new Intent());
        // The screen is paused, stopped and destroyed before the delay ends, so the pending route
        // must be dropped along with it.
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }
}
