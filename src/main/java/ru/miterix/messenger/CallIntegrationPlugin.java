/*
 * Bridges native call and token events to the web page through Capacitor. The plugin keeps a
 * static reference to its live instance, set in load and cleared on destroy, so the activity and
 * receivers can push events through getInstance without owning the plugin. Events are sent
 * retained, so a listener the page adds later still gets them. setUserId is called by the page
 * after sign-in: it stores the user id, hands it to NtfyService, starts that service in the
 * foreground and passes the saved FCM token to the backend. CallActionReceiver turns the call
 * notification's Answer and Reject into app actions and matching events.
 */
package ru.miterix.messenger;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The native side's channel to the web side: call and token events, and the sign-in hand-off.
 */
@CapacitorPlugin(name = "CallIntegration")
public class CallIntegrationPlugin extends Plugin {

    private static CallIntegrationPlugin instance;

    public static CallIntegrationPlugin getInstance() {
        return instance;
    }

    @Override
    public void load() {
        instance = this;
    }

    @Override
    protected void handleOnDestroy() {
        // Clears the reference only if it still points at this plugin, so a newer instance loaded
        // before this one is destroyed stays reachable.
        if (instance == this) instance = null;
    }

    /** Notifies the web side's listeners of event with {data}; kept until a listener takes it. */
    public void notifyJsEvent(String event, String data) {
        JSObject payload = new JSObject();
        // A null data leaves the payload empty, which is what call:answer and call:reject send.
        if (data != null) payload.put("data", data);
        // The true flag retains the event, so the first listener added afterwards still receives
        // it; MainActivityTest relies on this for call:incoming.
        notifyListeners(event, payload, true);
    }

    /** Hands an incoming call that opened MainActivity to the web side as "call:incoming". */
    void notifyIncomingCall(String fromUserId, String callerName) {
        JSObject payload = new JSObject();
        payload.put("fromUserId", fromUserId);
        payload.put("callerName", callerName);
        notifyListeners("call:incoming", payload, true);
    }

    /** Called by the web side after sign-in with {userId}. */
    @PluginMethod
    public void setUserId(PluginCall call) {
        String userId = call.getString("userId");
        // Missing and empty ids are rejected before any state changes, and the page then sees
        // success false.
        if (userId == null || userId.isEmpty()) {
            call.reject("userId is required");
            return;
        }
        Context ctx = getContext();
        SharedPreferences prefs = ctx.getSharedPreferences("phoenix", Context.MODE_PRIVATE);
        prefs.edit().putString("user_id", userId).apply();
        // The id is stored before the token is read and sent, so the backend registration pairs
        // this user with whatever token was saved earlier; the token read is null if none has been
        // saved yet.
        NtfyService.setUserId(userId);
        ContextCompat.startForegroundService(ctx, new Intent(ctx, NtfyService.class));
        PhoenixFirebaseMessagingService.sendTokenToBackend(ctx, prefs.getString("fcm_token", null));
        call.resolve();
    }

    /** Answer and Reject of the call notification. */
    public static class CallActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null when no plugin is loaded; Answer still opens the activity, but then no event
            // reaches the page.
            CallIntegrationPlugin plugin = getInstance();
            if ("ANSWER".equals(intent.getAction())) {
                Intent openIntent = new Intent(context, MainActivity.class);
                // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP
                // with SINGLE_TOP reuses an existing MainActivity, which then receives the extras
                // in onNewIntent.
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                openIntent.putExtra("incoming_call", true);
                openIntent.putExtra("fromUserId", intent.getStringExtra("fromUserId"));
                openIntent.putExtra("callerName", intent.getStringExtra("callerName"));
                context.startActivity(openIntent);
                if (plugin != null) plugin.notifyJsEvent("call:answer", null);
            } else if ("REJECT".equals(intent.getAction())) {
                if (plugin != null) plugin.notifyJsEvent("call:reject", null);
                // Rejecting also turns off the lock-screen override set for the ringing call and
                // removes the call notification.
                MainActivity.setLockScreenOverride(false);
                context.getSystemService(NotificationManager.class).cancel(PhoenixFirebaseMessagingService.NOTIF_CALL);
            }
        }
    }
}
