/*
 * Polls the server's notifications endpoint and turns unseen entries into system tray
 * notifications on one high-importance channel. Two drivers call checkNewNotifications: a
 * main-thread Handler loop that runs every 15 seconds while started, and a one-shot wake-up alarm
 * that NotificationReceiver answers and re-arms each minute. Both drivers share one
 * SharedPreferences file. It holds the set of seen notification ids and a flag that marks the
 * first sync as done. The first successful response therefore only records a baseline, and later
 * responses post just the ids not yet recorded.
 */
package com.solralia.games;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationHelper {
    private static final String TAG = "NotificationHelper";
    public static final String CHANNEL_ID = "shri_games_alerts";
    public static final String CHANNEL_NAME = "SHRI GAMES Alerts";
    private static final String PREF_NOTIF = "shri_notif_prefs";
    private static final String KEY_SEEN_IDS = "seen_notif_ids";
    private static final String KEY_INITIALIZED = "notif_initialized";

    /**
     * Shared by start and stop. A non-null handler means a poll loop is running, and only one loop
     * is allowed at a time.
     */
    private static Handler pollHandler = null;
    private static Runnable pollRunnable = null;

    /**
     * Builds the channel only when it does not exist yet, so the light, vibration and lockscreen
     * settings below apply only on first creation. Before O there are no channels and the call
     * does nothing.
     */
    public static void initChannel(Context context) {
        if (context == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationChannel channel = nm.getNotificationChannel(CHANNEL_ID);
                if (channel == null) {
                    channel = new NotificationChannel(
                            CHANNEL_ID,
                            CHANNEL_NAME,
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    channel.setDescription("Live Results & Winning Alerts from SHRI GAMES");
                    channel.enableLights(true);
                    channel.setLightColor(Color.parseColor("#E5B842"));
                    channel.enableVibration(true);
                    // Off/on durations in milliseconds: start at once, buzz 300, pause 150, buzz
                    // 300.
                    channel.setVibrationPattern(new long[]{0, 300, 150, 300});
                    channel.setShowBadge(true);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    nm.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * Arms a single alarm one minute ahead rather than a repeating one. NotificationReceiver calls
     * this again on every delivery, which keeps the chain going. The intent, action and request
     * code are fixed, so each call yields the same PendingIntent and replaces any alarm still
     * pending instead of adding another.
     */
    public static void scheduleBackgroundAlarm(Context context) {
        if (context == null) return;
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;

            Intent intent = new Intent(context, NotificationReceiver.class);
            intent.setAction(NotificationReceiver.ACTION_CHECK_NOTIFS);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    2026,
                    intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT
            );

            // Schedule 1 minute later
            long firstTriggerTime = System.currentTimeMillis() + (60 * 1000L);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // setAndAllowWhileIdle lets the alarm fire while the device is in Doze. Older
                // versions have no Doze and use plain set.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstTriggerTime, pendingIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, firstTriggerTime, pendingIntent);
            }
        } catch (Exception e) {
            // A failure is logged and swallowed, so the alarm chain simply stops until something
            // calls this again.
            Log.e(TAG, "Error scheduling alarm: " + e.getMessage());
        }
    }

    /**
     * Posts or replaces the tray entry with the given id. initChannel runs first so the channel
     * exists on O and later before the channel-bound builder is used.
     */
    public static void showNotification(Context context, int id, String title, String message) {
        if (context == null) return;
        initChannel(context);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification id doubles as the request code, so each notification gets its own
        // PendingIntent instead of all of them sharing and overwriting one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                id,
                intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        // Load the large logo icon bitmap
        Bitmap icon = null;
        try {
            // A decoding failure only drops the large icon; the notification is still posted.
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_shri_logo);
        } catch (Exception ignored) {}

        // Make sure non-empty strings are set for the notification tray
        String safeTitle = (title != null && !title.trim().isEmpty()) ? title.trim() : "SHRI GAMES";
        // An empty message repeats the title. For example, title "Result" with message "  " shows
        // "Result" in both places rather than a blank line.
        String safeMessage = (message != null && !message.trim().isEmpty()) ? message.trim() : safeTitle;

        // PRIORITY_MAX and DEFAULT_ALL (sound, vibration, lights) govern heads-up behaviour before
        // O. From O on, the channel's importance governs instead.
        builder.setSmallIcon(R.mipmap.ic_launcher)
               .setContentTitle(safeTitle)
               .setContentText(safeMessage)
               .setStyle(new Notification.BigTextStyle().bigText(safeMessage))
               .setContentIntent(pendingIntent)
               .setAutoCancel(true)
               .setPriority(Notification.PRIORITY_MAX)
               .setDefaults(Notification.DEFAULT_ALL);

        if (icon != null) {
            builder.setLargeIcon(icon);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.parseColor("#E5B842"));
        }

        // Calling notify with an id that is already shown updates that entry in place.
        nm.notify(id, builder.build());
    }

    /**
     * Does nothing if a loop already exists. The first check is posted at once, and each run posts
     * the next one 15 seconds later on the main looper. The given context is held for the whole
     * life of the loop.
     */
    public static void startNotificationSync(Context context) {
        if (pollHandler != null) return;
        pollHandler = new Handler(Looper.getMainLooper());
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                checkNewNotifications(context);
                // Once stopNotificationSync has cleared the handler, this run ends the loop
                // instead of rescheduling.
                if (pollHandler != null) {
                    pollHandler.postDelayed(this, 15000); // Check every 15s
                }
            }
        };
        pollHandler.post(pollRunnable);
    }

    /**
     * Removing callbacks drops the pending next run. Clearing both fields lets a later start build
     * a fresh loop.
     */
    public static void stopNotificationSync() {
        if (pollHandler != null && pollRunnable != null) {
            pollHandler.removeCallbacks(pollRunnable);
            pollHandler = null;
            pollRunnable = null;
        }
    }

    /**
     * Matches case-insensitively on title plus message. "is open" already covers the three longer
     * phrases, so any text containing it counts; for example, "Bidding Is Open" gives true.
     */
    public static boolean isMarketOpenNotification(String title, String message) {
        String content = ((title == null ? "" : title) + " " + (message == null ? "" : message)).toLowerCase();
        return content.contains("is open")
                || content.contains("market is open")
                || content.contains("bidding is open")
                || content.contains("betting is open");
    }

    public static void checkNewNotifications(Context context) {
        checkNewNotifications(context, null);
    }

    /** The params of a "notifications" request; NoticeBoardActivity sends the same. */
    static Map<String, String> notificationParams(Context context) {
        SessionManager session = new SessionManager(context);
        Map<String, String> params = new HashMap<>();
        if (!session.getApiToken().isEmpty()) {
            // The same token is sent under two parameter names.
            params.put("api_token", session.getApiToken());
            params.put("token", session.getApiToken());
        }
        if (!session.getUserMobile().isEmpty()) {
            params.put("mobile", session.getUserMobile());
        }
        return params;
    }

    /**
     * onComplete runs once the request ends, whether by success, error or a missing context, so
     * callers such as the receiver can release resources. The token and mobile are sent only when
     * the session holds them.
     */
    public static void checkNewNotifications(Context context, Runnable onComplete) {
        if (context == null) {
            if (onComplete != null) onComplete.run();
            return;
        }

        Map<String, String> params = notificationParams(context);

        ApiClient.get("notifications", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response != null && response.optBoolean("success", false)) {
                        JSONArray notifs = response.optJSONArray("data");
                        if (notifs != null) {
                            SharedPreferences pref = context.getSharedPreferences(PREF_NOTIF, Context.MODE_PRIVATE);
                            boolean initialized = pref.getBoolean(KEY_INITIALIZED, false);
                            // Copied into a new set because the set returned by getStringSet must
                            // not be modified in place.
                            Set<String> seenIds = new HashSet<>(pref.getStringSet(KEY_SEEN_IDS, new HashSet<>()));

                            // On the very first successful sync, every existing id is recorded
                            // without posting anything, so a fresh install does not show old
                            // entries.
                            if (!initialized) {
                                // First sync only marks existing notifications as seen
                                for (int i = 0; i < notifs.length(); i++) {
                                    JSONObject notif = notifs.optJSONObject(i);
                                    if (notif != null) {
                                        String id = notif.optString("id", "");
                                        if (!id.isEmpty()) seenIds.add(id);
                                    }
                                }
                                pref.edit().putBoolean(KEY_INITIALIZED, true).putStringSet(KEY_SEEN_IDS, seenIds).apply();
                            } else {
                                boolean hasNew = false;
                                // created_at values are parsed as "yyyy-MM-dd HH:mm:ss" in the
                                // Asia/Kolkata zone.
                                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
                                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                                long nowMillis = System.currentTimeMillis();

                                for (int i = 0; i < notifs.length(); i++) {
                                    JSONObject notif = notifs.optJSONObject(i);
                                    if (notif != null) {
                                        String id = notif.optString("id", "");
                                        if (!id.isEmpty() && !seenIds.contains(id)) {
                                            String title = notif.optString("title", "SHRI GAMES");
                                            String message = notif.optString("message", "");

                                            // Market-open announcements are recorded as seen but
                                            // never shown in the tray.
                                            if (isMarketOpenNotification(title, message)) {
                                                seenIds.add(id);
                                                hasNew = true;
                                                continue;
                                            }

                                            String createdAt = notif.optString("created_at", "");
                                            // A missing or unparseable timestamp counts as recent,
                                            // so that entry is shown.
                                            boolean isRecent = true;
                                            if (!createdAt.isEmpty()) {
                                                try {
                                                    java.util.Date d = sdf.parse(createdAt);
                                                    if (d != null) {
                                                        // 3 hours is 10,800,000 ms. An entry created at
                                                        // 09:00 is shown if checked up to 12:00 and silently
                                                        // marked seen after that. A future timestamp gives a
                                                        // negative age and also counts as recent.
                                                        isRecent = (nowMillis - d.getTime()) <= (3 * 60 * 60 * 1000L); // 3-hour window
                                                    }
                                                } catch (Exception ignored) {}
                                            }

                                            // Old entries are marked seen too, so later polls
                                            // never reconsider them.
                                            seenIds.add(id);
                                            hasNew = true;
                                            if (isRecent) {
                                                int stableId = id.hashCode();
                                                // Maps the string id to a notification id from 1000
                                                // to 100999, the same on every poll, so a repost
                                                // replaces its entry rather than adding one. For
                                                // example, hashCode -123456789 gives % 100000 =
                                                // -56789, abs 56789, plus 1000 = 57789. Ids that map
                                                // to the same number share one tray entry.
                                                int posId = Math.abs(stableId % 100000) + 1000;
                                                showNotification(context, posId, title, message);
                                            }
                                        }
                                    }
                                }
                                if (hasNew) {
                                    // Once more than 80 ids are stored, the set is cut to the
                                    // ids this response still lists, so none of them looks new
                                    // on the next poll.
                                    if (seenIds.size() > 80) {
                                        Set<String> trimmedSeen = new HashSet<>();
                                        for (int i = 0; i < notifs.length(); i++) {
                                            JSONObject notif = notifs.optJSONObject(i);
                                            String s = notif != null ? notif.optString("id", "") : "";
                                            if (seenIds.contains(s)) trimmedSeen.add(s);
                                        }
                                        seenIds = trimmedSeen;
                                    }
                                    // Written only when something changed, so an idle poll causes
                                    // no preferences write.
                                    pref.edit().putStringSet(KEY_SEEN_IDS, seenIds).apply();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "checkNewNotifications parsing error: " + e.getMessage());
                } finally {
                    // Runs after both normal processing and a parsing error, so a malformed
                    // response still ends with the callback.
                    if (onComplete != null) onComplete.run();
                }
            }

            @Override
            public void onError(String error) {
                if (onComplete != null) onComplete.run();
            }
        });
    }
}
