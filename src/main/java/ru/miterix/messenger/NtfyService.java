/*
 * Keeps a foreground service polling the chat server every 30 seconds for the current user's
 * messages, and turns each new one into either an incoming-call screen or a message notification.
 * setUserId stores the user in a static field that onStartCommand checks before it starts the
 * loop, so it must run before the service starts for polling to begin. The loop ticks on the main
 * looper, but each poll does its HTTP request on a new background thread and posts the results
 * back through mainHandler. lastMessageId is shared by all polls and keeps a message from being
 * shown twice.
 */
package ru.miterix.messenger;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class NtfyService extends Service {

    private static final String TAG = "NtfyService";
    private static final int FOREGROUND_ID = 1;

    /**
     * Static so setUserId can change them without a service instance; lastMessageId holds the id
     * of the newest message already handled, or null when there is none.
     */
    private static String currentUserId = null;
    private static String lastMessageId = null;

    private Handler mainHandler;
    private Handler pollHandler;
    private Runnable pollRunnable;
    /**
     * Stops a second loop from starting when onStartCommand runs again, and is the flag the
     * runnable checks before it reschedules itself.
     */
    private boolean polling = false;

    /** The chat server's address: prefs "phoenix"/"server_url", else the public one. */
    static String serverUrl(Context ctx) {
        return ctx.getSharedPreferences("phoenix", MODE_PRIVATE).getString("server_url", "https://chat-server.example");
    }

    public static void setUserId(String userId) {
        // Switching users clears lastMessageId, so the next poll treats every message in its
        // window as new; a loop already running picks up the new id on its next tick.
        currentUserId = userId;
        lastMessageId = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        pollHandler = new Handler(Looper.getMainLooper());
        NotificationHelper.createChannel(this);
        Log.d(TAG, "Service onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, before the polling check, so the service goes to the
        // foreground even while no user is set.
        startForeground(FOREGROUND_ID, NotificationHelper.buildForegroundNotification(this, currentUserId));

        // With no user set nothing polls; a later start command after setUserId is what starts the
        // loop.
        if (currentUserId != null && !polling) {
            polling = true;
            startPolling();
        }

        // START_STICKY asks the system to recreate the service after it is killed; polling then
        // resumes only if currentUserId is still set in this process.
        return START_STICKY;
    }

    private void startPolling() {
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                pollMessages();
                // The next tick is scheduled as soon as the worker thread starts, not when it
                // finishes, so a slow request can overlap the next one; onDestroy clears polling
                // to end the chain.
                if (polling) pollHandler.postDelayed(this, 30000);
            }
        };
        pollHandler.post(pollRunnable);
        Log.d(TAG, "Polling started");
    }

    private void pollMessages() {
        if (currentUserId == null) return;

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String topic = "phoenix-" + currentUserId;
                // The since=30s window equals the poll interval, so consecutive responses can
                // repeat messages; the lastMessageId scan below drops those.
                String urlStr = serverUrl(NtfyService.this) + "/ntfy/" + topic + "/json?since=30s";

                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Accept", "application/json");

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();

                    JSONArray messages = new JSONArray(sb.toString());
                    // Polls overlap: what came up to the last seen message was handled before.
                    int first = 0;
                    // Finds the last position of lastMessageId: with ids [a, b, c] and
                    // lastMessageId b, first becomes 2 and only c is handled; if the id is absent
                    // or null, first stays 0 and every message is handled.
                    for (int i = 0; i < messages.length(); i++) {
                        if (messages.getJSONObject(i).optString("id", "").equals(lastMessageId)) first = i + 1;
                    }
                    for (int i = first; i < messages.length(); i++) {
                        JSONObject msg = messages.getJSONObject(i);
                        String msgId = msg.optString("id", "");
                        String event = msg.optString("event", "");

                        // Open events carry no message and are skipped without touching
                        // lastMessageId.
                        if ("open".equals(event)) continue;

                        // Also drops an entry whose id repeats the one just handled; each handled
                        // id becomes lastMessageId, so after the loop it holds the newest non-open
                        // id.
                        if (!msgId.equals(lastMessageId)) {
                            lastMessageId = msgId;
                            String title = msg.optString("title", "PHOENIX");
                            String body = msg.optString("message", "");

                            mainHandler.post(() -> {
                                // A body that parses as JSON with type incoming_call opens
                                // MainActivity with the title as caller name, and a failure there
                                // is swallowed, so no notification appears instead; any other
                                // body, plain text included, becomes a notification.
                                if (isCallNotification(body)) {
                                    try {
                                        Intent openIntent = new Intent(NtfyService.this, MainActivity.class);
                                        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        JSONObject extra = new JSONObject(body);
                                        openIntent.putExtra("incoming_call", true);
                                        openIntent.putExtra("fromUserId", extra.optString("fromUserId", ""));
                                        openIntent.putExtra("callerName", title);
                                        startActivity(openIntent);
                                    } catch (Exception ignored) {}
                                } else {
                                    NotificationHelper.showNotification(NtfyService.this, title, body);
                                }
                            });

                            Log.d(TAG, "Notif: " + title);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Poll err: " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Returns false for any body that is not a JSON object, so plain text never counts as a call.
     */
    private boolean isCallNotification(String body) {
        try {
            JSONObject obj = new JSONObject(body);
            return "incoming_call".equals(obj.optString("type"));
        } catch (Exception e) { return false; }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing polling stops the runnable from rescheduling and removeCallbacks drops a tick
        // already queued; a poll thread already running can still post its results.
        polling = false;
        if (pollHandler != null && pollRunnable != null) {
            pollHandler.removeCallbacks(pollRunnable);
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
