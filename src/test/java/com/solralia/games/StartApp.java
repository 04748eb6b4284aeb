package com.solralia.games;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the app in Robolectric from the manifest's launcher activity against a running server
 * stand-in (-Dapi.base.url), and prints the screen it reaches with that screen's texts. With
 * -Dlogin=MOBILE:PASSWORD it then logs in on that screen and starts the app again, which now finds
 * the stored session. Not part of the test suite: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity screen = fromLauncher();
        String login = System.getProperty("login");
        if (login != null && screen instanceof LoginActivity) {
            String[] parts = login.split(":", 2);
            AppTestBase.type(screen, R.id.etMobile, parts[0]);
            AppTestBase.type(screen, R.id.etPassword, parts.length > 1 ? parts[1] : "");
            AppTestBase.click(screen, R.id.btnLogin);
            settle();
            System.out.println("== after LOGIN: " + new SessionManager(screen).isLoggedIn() + " (session stored)");
            fromLauncher();
        }
    }

    private static Activity fromLauncher() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ShadowChoreographer.setPaused(true);
        Activity splash = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        print(splash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        settle();
        print(screen);
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the server's replies arrive and be shown. */
    private static void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        System.out.println(AppTestBase.texts(screen));
    }
}
