/*
 * Posts the update-download notification under a fixed id, so each showNotification call replaces
 * the last one. The constructor registers a low-importance channel on Android O and later, and
 * every notification is posted to that channel. Passing an intent switches the icon to the
 * finished-download icon and makes the notification open that intent and dismiss itself when
 * tapped.
 */
package com.fenterex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * The update download's notification: one notification, replaced on every call. With an intent
 * (the install intent) a tap on it starts that intent.
 */
public final class NotificationHelper {
    /**
     * Must match the id of the channel created in the constructor, or posts on Android O and later
     * go to a channel that does not exist.
     */
    private static final String CHANNEL_ID = "ls_update";
    private static final int NOTIFICATION_ID = 1001;
    private final Context context;
    private final NotificationManager manager;

    public NotificationHelper(Context context) {
        // Holds the application context, so the helper does not keep the caller's activity alive.
        this.context = context.getApplicationContext();
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "版本更新", NotificationManager.IMPORTANCE_LOW));
        }
    }

    public void showNotification(String title, String text, int progress, Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(intent == null ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setProgress(100, progress, false);
        if (intent != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Android 12 and later require a mutability flag on every PendingIntent.
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any earlier PendingIntent and updates
            // its extras; auto-cancel removes the notification on tap.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, flags)).setAutoCancel(true);
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
