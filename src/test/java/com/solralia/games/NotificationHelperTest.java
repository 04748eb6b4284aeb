/*
 * Tests NotificationHelper.checkNewNotifications with the tray and the alarms shadowed. The first
 * check records the notices already listed without posting any. Later checks post only unseen
 * notices and leave out the one titled "Market is open". NotificationReceiver both re-arms its
 * alarm and runs a check. check wraps one call and asserts its completion callback ran exactly
 * once.
 */
package com.solralia.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NotificationHelperTest extends AppTestBase {

    @Test // Baseline first, then only a new non-market-open notice is posted; the receiver re-arms and checks.
    public void baselineThenNewNoticePostedMarketOpenSkippedAlarmRearmed() {
        loginSeedUser();
        Context ctx = RuntimeEnvironment.getApplication();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        check(ctx);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        call("admin/notification", "title=Result&message=" + enc("MOONLIGHT 456-5"));
        call("admin/notification", "title=" + enc("Market is open") + "&message=" + enc("Play MOONLIGHT now"));
        // The receiver is called directly with its check action, as the alarm would deliver it,
        // and must schedule its next alarm with that same action.
        new NotificationReceiver().onReceive(ctx, new Intent(NotificationReceiver.ACTION_CHECK_NOTIFS));
        ScheduledAlarm alarm = shadowOf(ctx.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(NotificationReceiver.ACTION_CHECK_NOTIFS, shadowOf(alarm.operation).getSavedIntent().getAction());

        waitFor("tray notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Result", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("MOONLIGHT 456-5", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test // Past 80 stored ids, every notice the server still lists stays seen.
    public void listedNoticesStaySeenWhenIdsAreTrimmed() {
        Context ctx = RuntimeEnvironment.getApplication();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        check(ctx);
        for (int i = 0; i < 90; i++) call("admin/notification", "title=Result&message=Notice" + i);
        check(ctx);
        assertEquals(90, shadowOf(nm).getAllNotifications().size());
        // The 90 new notices exceed the 80 stored ids. All 90 are posted, yet after the tray is
        // cleared a third check must post nothing: notices the server still lists count as seen
        // even when their ids were trimmed.
        nm.cancelAll();
        check(ctx);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** Runs one check and waits for its completion callback, which must come exactly once. */
    private static void check(Context ctx) {
        // A one-element array lets the lambda count calls.
        int[] done = {0};
        NotificationHelper.checkNewNotifications(ctx, () -> done[0]++);
        waitFor("check", () -> done[0] > 0);
        assertEquals(1, done[0]);
    }
}
