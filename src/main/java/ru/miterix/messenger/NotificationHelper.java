/*
 * Builds the notifications for NtfyService on the high-importance phoenix_messages channel. One is
 * the low-priority ongoing notification shown while the service runs, with text that depends on
 * whether a user is signed in. The others are one per incoming message, posted through
 * PhoenixFirebaseMessagingService.
 */
package ru.miterix.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/** NtfyService's notifications: its own while it runs, and one for each ntfy message. */
public class NotificationHelper {

    private static final String CHANNEL_ID = "phoenix_messages";
    /**
     * Each shown message takes the next id, starting at 2000, so a new message does not replace an
     * earlier one's notification.
     */
    private static int nextMessageId = 2000;

    public static void createChannel(Context ctx) {
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH
        );
        // Public visibility lets message content show on a locked screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ctx.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    public static Notification buildForegroundNotification(Context ctx, String userId) {
        return new NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Phoenix")
            .setContentText(userId != null ? "Ожидание сообщений" : "Вход не выполнен")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build();
    }

    public static void showNotification(Context ctx, String title, String body) {
        PhoenixFirebaseMessagingService.showMessageNotification(ctx, nextMessageId++, title, body);
    }
}
