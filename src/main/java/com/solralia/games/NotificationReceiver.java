/*
 * Handles each alarm broadcast from NotificationHelper's one-shot schedule. It holds a partial
 * wake lock, re-arms the next alarm, runs one notification check, and releases the lock from that
 * check's completion callback.
 */
package com.solralia.games;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationReceiver";
    public static final String ACTION_CHECK_NOTIFS = "com.solralia.games.ACTION_CHECK_NOTIFS";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;

        PowerManager.WakeLock wakeLock = null;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            try {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "solralia:notif_sync");
                // The 15-second timeout releases the lock on its own if the check's callback never
                // fires.
                wakeLock.acquire(15 * 1000L); // 15 seconds safety timeout
            } catch (Exception e) {
                Log.e(TAG, "WakeLock acquire error: " + e.getMessage());
            }
        }

        // Re-schedule next alarm immediately
        NotificationHelper.scheduleBackgroundAlarm(context);

        // Perform background polling
        final PowerManager.WakeLock finalWakeLock = wakeLock;
        // Re-arming happens before the check, so the one-minute chain continues even if the
        // request fails. The lock is released only when the check reports completion.
        NotificationHelper.checkNewNotifications(context, new Runnable() {
            @Override
            public void run() {
                // isHeld guards against a lock that its timeout has already released.
                if (finalWakeLock != null && finalWakeLock.isHeld()) {
                    try {
                        finalWakeLock.release();
                    } catch (Exception ignored) {}
                }
            }
        });
    }
}
