/*
 * Checks MainActivity and CallIntegrationPlugin end to end under Robolectric. The tests launch the
 * activity, drive the page side through Page, and read the bridge, WebView, Telecom, application
 * and preference state. They cover startup wiring and the foreground flag, the lock-screen
 * override on live and later activities, incoming-call intents reaching a listener added
 * afterwards, plain events, and sign-in through setUserId.
 */
package ru.miterix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telecom.TelecomManager;

import chatserver.ChatServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void startRegistersPluginsLoadsPagePhoneAccountAndForegroundFlag() {
        // The controller is kept so the test can pause the activity later.
        ActivityController<MainActivity> controller = Page.launch(new Intent(app, MainActivity.class));
        MainActivity activity = controller.get();

        assertNotNull(activity.getBridge().getPlugin("AppPermissions"));
        assertNotNull(activity.getBridge().getPlugin("AudioRouter"));
        assertNotNull(activity.getBridge().getPlugin("CallIntegration"));
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        TelecomManager telecom = activity.getSystemService(TelecomManager.class);
        // Expects the first registered account to be phoenix_voip.
        assertEquals("phoenix_voip", telecom.getAllPhoneAccounts().get(0).getAccountHandle().getId());
        assertTrue(PhoenixFirebaseMessagingService.isForeground);
        controller.pause();
        assertFalse(PhoenixFirebaseMessagingService.isForeground);
    }

    @Test
    public void lockScreenOverrideAppliesToLiveAndNextActivity() {
        MainActivity activity = Page.start();
        MainActivity.setLockScreenOverride(true);
        // Polled because the change is posted to the UI thread.
        Page.waitFor(() -> shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());

        MainActivity.setLockScreenOverride(false);
        Page.waitFor(() -> !shadowOf(activity).getShowWhenLocked());
        assertFalse(shadowOf(activity).getTurnScreenOn());

        // Set while no new activity exists yet, so the next activity must apply it in its own
        // onCreate. The flag is reset at the end because it is static.
        MainActivity.setLockScreenOverride(true);
        MainActivity next = Page.start();
        assertTrue(shadowOf(next).getShowWhenLocked());
        assertTrue(shadowOf(next).getTurnScreenOn());
        MainActivity.setLockScreenOverride(false);
    }

    @Test
    public void incomingCallIntentReachesListenerAddedLater() throws Exception {
        Intent intent = new Intent(app, MainActivity.class)
            .putExtra("incoming_call", true).putExtra("fromUserId", "u7").putExtra("callerName", "Bob");
        // The call event is sent during launch, before any listener exists; retention lets the
        // later listener receive it.
        MainActivity activity = Page.launch(intent).get();

        Page.listen(activity, "in1", "call:incoming");
        String js = Page.answer(activity, "in1");
        assertTrue(js, js.contains("\"fromUserId\":\"u7\"") && js.contains("\"callerName\":\"Bob\""));
    }

    @Test
    public void jsEventReachesListener() throws Exception {
        MainActivity activity = Page.start();
        Page.listen(activity, "ev1", "call:hangup");
        CallIntegrationPlugin.getInstance().notifyJsEvent("call:hangup", null);
        assertTrue(Page.answer(activity, "ev1").contains("\"success\":true"));
    }

    @Test
    public void signInStoresUserStartsNtfyAndRegistersSavedToken() throws Exception {
        ChatServer server = new ChatServer(0);
        Page.setServer(server.url());
        SharedPreferences prefs = app.getSharedPreferences("phoenix", Context.MODE_PRIVATE);
        // The token is saved before sign-in, so setUserId is expected to post it together with u1.
        prefs.edit().putString("fcm_token", "tok-1").commit();
        MainActivity activity = Page.start();

        Page.call(activity, "in2", "CallIntegration", "setUserId", "{\"userId\":\"u1\"}");
        assertTrue(Page.answer(activity, "in2").contains("\"success\":true"));
        assertEquals("u1", prefs.getString("user_id", null));
        // startForegroundService shows up as the next started service.
        assertEquals(NtfyService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        Page.waitFor(() -> server.registrations.size() == 1);
        JSONObject registration = server.registrations.get(0);
        assertEquals("u1", registration.getString("userId"));
        assertEquals("tok-1", registration.getString("token"));
        // Only the presence of apiKey is checked, not its value.
        assertTrue(registration.has("apiKey"));

        // Options without userId make setUserId reject.
        Page.call(activity, "in3", "CallIntegration", "setUserId", "{}");
        assertTrue(Page.answer(activity, "in3").contains("\"success\":false"));
        server.stop();
    }
}
