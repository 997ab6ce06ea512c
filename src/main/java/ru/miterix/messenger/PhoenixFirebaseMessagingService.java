/*
 * Receives Firebase Cloud Messaging traffic: token refreshes and incoming data messages. A new
 * token is stored as fcm_token in the phoenix preferences, posted to the chat server with the
 * stored user id, and passed to the web layer as an fcm:token event. A message whose data type is
 * incoming_call starts the call flow in order: caller details go into PhoenixConnectionService's
 * pending fields, the lock-screen override is switched on, a full-screen call notification is
 * posted, the call is registered with the telecom service, and MainActivity is launched with the
 * call extras. Any other message becomes a message notification unless isForeground is set.
 */
package ru.miterix.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import java.util.Map;

public class PhoenixFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "PhoenixFCM";
    /**
     * A notification must name a channel that exists, which is why onMessageReceived creates both
     * channels before it shows anything.
     */
    private static final String CHANNEL_CALLS = "phoenix_calls_v2";
    private static final String CHANNEL_MESSAGES = "phoenix_messages";
    /**
     * A fixed id, so a new call notification replaces the previous one; it is package-visible so
     * other classes can refer to it.
     */
    static final int NOTIF_CALL = 1001;
    /**
     * One id for all pushed messages, so each new message notification replaces the last instead
     * of stacking.
     */
    private static final int NOTIF_MSG = 1002;

    /** While true, message notifications are not shown */
    public static boolean isForeground = false;

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "New FCM token received");
        SharedPreferences prefs = getSharedPreferences("phoenix", MODE_PRIVATE);
        // Stored before sending, so a token that arrives while no user id is saved still stays in
        // preferences.
        prefs.edit().putString("fcm_token", token).apply();
        sendTokenToBackend(this, token);
        CallIntegrationPlugin plugin = CallIntegrationPlugin.getInstance();
        if (plugin != null) plugin.notifyJsEvent("fcm:token", token);
    }

    static void sendTokenToBackend(Context ctx, String token) {
        if (token == null) return;
        // The request runs on its own thread because Android forbids network I/O on the main
        // thread; a null token is dropped before any thread starts.
        new Thread(() -> {
            java.net.HttpURLConnection conn = null;
            try {
                SharedPreferences prefs = ctx.getSharedPreferences("phoenix", MODE_PRIVATE);
                String userId = prefs.getString("user_id", "");
                // With no stored user id nothing is sent, and this method does not retry later.
                if (userId == null || userId.isEmpty()) {
                    Log.w(TAG, "No user_id yet, token saved for later registration");
                    return;
                }
                java.net.URL url = new java.net.URL(NtfyService.serverUrl(ctx) + "/api/notifications/register-fcm");
                conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                JSONObject payload = new JSONObject();
                payload.put("userId", userId);
                payload.put("token", token);
                payload.put("apiKey", "YOUR_API_KEY");
                String body = payload.toString();
                java.io.OutputStream os = conn.getOutputStream();
                os.write(body.getBytes());
                os.close();
                // getResponseCode sends the request and waits for the reply; the code is only
                // logged, so a rejected registration is not retried.
                int code = conn.getResponseCode();
                Log.d(TAG, "Token sent, response: " + code);
            } catch (Exception e) {
                Log.e(TAG, "Failed to send token: " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data fields are read first; the notification payload only fills a title or body that the
        // data left null.
        Map<String, String> data = remoteMessage.getData();

        String type = data.get("type");
        String fromUserId = data.get("fromUserId");
        String callerName = data.get("callerName");
        String title = data.get("title");
        String body = data.get("body");

        if (remoteMessage.getNotification() != null) {
            if (title == null) title = remoteMessage.getNotification().getTitle();
            if (body == null) body = remoteMessage.getNotification().getBody();
        }

        // Runs on every message so both channels exist before either kind of notification is
        // posted.
        createChannels();

        // Calls go through even while the app is in the foreground; only message notifications are
        // suppressed then.
        if ("incoming_call".equals(type)) {
            handleIncomingCall(fromUserId, callerName);
        } else {
            // Не показываем уведомления о сообщениях если мы на экране (foreground)
            if (!isForeground) {
                showMessageNotification(this, NOTIF_MSG, title, body);
            }
        }
    }

    private void createChannels() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Удаляем старый канал
        nm.deleteNotificationChannel("phoenix_incoming_call");
        // The call channel rings with the default ringtone under ringtone audio usage, vibrates,
        // shows in full on the lock screen and asks to bypass Do Not Disturb; the message channel
        // sets only high importance and public lock-screen visibility.
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_CALLS, "Incoming calls", NotificationManager.IMPORTANCE_HIGH
        );
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        );
        ch.enableVibration(true);
        ch.setBypassDnd(true);
        nm.createNotificationChannel(ch);

        NotificationChannel msgCh = new NotificationChannel(
            CHANNEL_MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH
        );
        msgCh.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(msgCh);
    }

    private void handleIncomingCall(String fromUserId, String callerName) {
        if (callerName == null) callerName = "Unknown";
        Log.d(TAG, "Incoming call from: " + callerName);

        // Set before addNewIncomingCall so that
        // PhoenixConnectionService.onCreateIncomingConnection can read them; the empty-string
        // default keeps fromUserId non-null there.
        PhoenixConnectionService.pendingCallerName = callerName;
        PhoenixConnectionService.pendingFromUserId = fromUserId != null ? fromUserId : "";

        // Включаем override для показа на заблокированном экране
        MainActivity.setLockScreenOverride(true);

        // 1. System notification on lock screen
        showCallNotification(fromUserId, callerName);

        // 2. Регистрируем входящий звонок в TelecomManager
        try {
            // A failure to register with the telecom service is only logged, so the notification
            // already posted and the activity launch below still surface the call.
            TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
            PhoneAccountHandle handle = new PhoneAccountHandle(
                new ComponentName(this, PhoenixConnectionService.class),
                "phoenix_voip"
            );
            Bundle extras = new Bundle();
            extras.putString("fromUserId", fromUserId != null ? fromUserId : "");
            extras.putString("callerName", callerName);
            // On success the system calls back into PhoenixConnectionService; if it cannot create
            // the connection, onCreateIncomingConnectionFailed launches MainActivity from these
            // extras.
            tm.addNewIncomingCall(handle, extras);
            Log.d(TAG, "Telecom incoming call added");
        } catch (Exception e) {
            Log.e(TAG, "Telecom addNewIncomingCall failed: " + e.getMessage());
        }

        // 3. Открываем MainActivity
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service; CLEAR_TOP with SINGLE_TOP lets a
        // running MainActivity receive the call extras instead of another copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("incoming_call", true);
        intent.putExtra("callerName", callerName);
        intent.putExtra("fromUserId", fromUserId != null ? fromUserId : "");
        startActivity(intent);
    }

    private void showCallNotification(String fromUserId, String callerName) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Intent для ANSWER
            Intent answerIntent = new Intent(this, CallIntegrationPlugin.CallActionReceiver.class);
            // Answer and reject both go to CallActionReceiver as broadcasts told apart by their
            // action; the reject intent carries only fromUserId.
            answerIntent.setAction("ANSWER");
            answerIntent.putExtra("fromUserId", fromUserId);
            answerIntent.putExtra("callerName", callerName);
            // Request codes 0, 1 and 2 keep the three PendingIntents distinct, FLAG_UPDATE_CURRENT
            // replaces the extras of an existing match so the latest caller wins, and
            // FLAG_IMMUTABLE is required when targeting Android 12 or later.
            PendingIntent answerPi = PendingIntent.getBroadcast(this, 0, answerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Intent для REJECT
            Intent rejectIntent = new Intent(this, CallIntegrationPlugin.CallActionReceiver.class);
            rejectIntent.setAction("REJECT");
            rejectIntent.putExtra("fromUserId", fromUserId);
            PendingIntent rejectPi = PendingIntent.getBroadcast(this, 1, rejectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Intent для открытия Activity (fullscreen + content)
            Intent openIntent = new Intent(this, MainActivity.class);
            // Unlike the direct launch in handleIncomingCall this intent has no SINGLE_TOP flag;
            // it serves both as the full-screen intent and as the tap target.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            openIntent.putExtra("incoming_call", true);
            openIntent.putExtra("callerName", callerName);
            openIntent.putExtra("fromUserId", fromUserId != null ? fromUserId : "");
            PendingIntent openPi = PendingIntent.getActivity(this, 2, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification;
            // On Android 12 and later the notification uses CallStyle with the caller as a Person
            // and is ongoing, so it cannot be swiped away while ringing; older versions get a
            // titled notification that is not ongoing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+ — современный CallStyle
                androidx.core.app.Person caller = new androidx.core.app.Person.Builder()
                    .setName(callerName).setImportant(true).build();
                notification = new NotificationCompat.Builder(this, CHANNEL_CALLS)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setFullScreenIntent(openPi, true) // ← поднимет на lock screen
                    .setContentIntent(openPi)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .addAction(new NotificationCompat.Action.Builder(
                        0, "Отклонить", rejectPi).build())
                    .addAction(new NotificationCompat.Action.Builder(
                        0, "Ответить", answerPi).build())
                    .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, rejectPi, answerPi))
                    .build();
            } else {
                // До Android 12 — обычное уведомление с fullScreenIntent
                notification = new NotificationCompat.Builder(this, CHANNEL_CALLS)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Входящий звонок")
                    .setContentText(callerName)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setFullScreenIntent(openPi, true) // ← поднимет на lock screen
                    .setAutoCancel(true)
                    .setContentIntent(openPi)
                    .build();
            }

            nm.notify(NOTIF_CALL, notification);
            Log.d(TAG, "Call notification shown for: " + callerName);
        } catch (Exception e) {
            // Any failure while building or posting is logged and swallowed, so handleIncomingCall
            // goes on to the telecom step.
            Log.e(TAG, "showCallNotification failed", e);
        }
    }

    /**
     * Posts no notification: it launches MainActivity directly with the same call extras that
     * handleIncomingCall uses, and only logs an exception from the start.
     */
    public static void showFallbackNotification(Context ctx, String fromUserId, String callerName) {
        try {
            // Запускаем MainActivity напрямую
            Intent intent = new Intent(ctx, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("incoming_call", true);
            intent.putExtra("callerName", callerName);
            intent.putExtra("fromUserId", fromUserId != null ? fromUserId : "");
            ctx.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "showFallbackNotification failed", e);
        }
    }

    /** A message notification under id, which opens MainActivity; NotificationHelper shows ntfy's with it too. */
    static void showMessageNotification(Context ctx, int id, String title, String body) {
        // Nothing is shown when both title and body are null; a missing title becomes Phoenix and
        // a missing body becomes empty text.
        if (title == null && body == null) return;
        try {
            String t = title != null ? title : "Phoenix";
            String b = body != null ? body : "";

            Intent openIntent = new Intent(ctx, MainActivity.class);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Every message notification shares this request code, so FLAG_UPDATE_CURRENT makes
            // them one PendingIntent that opens MainActivity without extras.
            PendingIntent openPi = PendingIntent.getActivity(ctx, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(ctx, CHANNEL_MESSAGES)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(t)
                .setContentText(b)
                .setAutoCancel(true)
                .setContentIntent(openPi)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under an id already in use replaces that notification instead of adding
            // another.
            nm.notify(id, notification);
        } catch (Exception e) {
            Log.e(TAG, "showMessageNotification failed", e);
        }
    }
}
