/*
 * Checks PhoenixFirebaseMessagingService by feeding it RemoteMessage objects built from key/value
 * bundles and reading the results. It looks at saved preferences, events on the page,
 * registrations on the chat server, notifications, Telecom's incoming calls and started
 * activities. The tests cover token refresh with and without a signed-in user, message
 * notifications taken from data or from the notification part and suppressed in the foreground,
 * the incoming-call push, and the call notification's Answer and Reject actions.
 */
package ru.miterix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telecom.TelecomManager;

import chatserver.ChatServer;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * JUnit 4 makes a new test-class instance for each test, so each test gets its own service.
     */
    private final PhoenixFirebaseMessagingService service = Robolectric.setupService(PhoenixFirebaseMessagingService.class);

    private static RemoteMessage message(String... keyValues) {
        Bundle bundle = new Bundle();
        // Arguments alternate key and value: message("title", "Alice") puts title=Alice.
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    @Test
    public void newTokenIsSavedPostedWithUserAndSentToWebSide() throws Exception {
        ChatServer server = new ChatServer(0);
        Page.setServer(server.url());
        SharedPreferences prefs = app.getSharedPreferences("phoenix", Context.MODE_PRIVATE);
        // commit writes synchronously, so the service sees the user before onNewToken runs.
        prefs.edit().putString("user_id", "u1").commit();
        MainActivity activity = Page.start();
        Page.listen(activity, "tok", "fcm:token");

        service.onNewToken("tok-2");
        assertEquals("tok-2", prefs.getString("fcm_token", null));
        // notifyJsEvent puts the token under data, and the bridge wraps the payload under data
        // again, giving {"data":{"data":"tok-2"}}.
        assertTrue(Page.answer(activity, "tok").contains("\"data\":{\"data\":\"tok-2\"}"));
        // The registration is posted off the main thread, so the test polls for it.
        Page.waitFor(() -> server.registrations.size() == 1);
        assertEquals("u1", server.registrations.get(0).getString("userId"));
        assertEquals("tok-2", server.registrations.get(0).getString("token"));

        // With no user stored, the new token is saved but not posted. The sleep gives any post
        // time to arrive before the count is checked again.
        prefs.edit().remove("user_id").commit();
        service.onNewToken("tok-3");
        Thread.sleep(300);
        assertEquals("tok-3", prefs.getString("fcm_token", null));
        assertEquals(1, server.registrations.size());
        server.stop();
    }

    @Test
    public void messageShowsNotificationFromDataElseNotificationPartButNotInForeground() {
        // The flag is static, so it is set explicitly rather than left to whatever an earlier test
        // did.
        PhoenixFirebaseMessagingService.isForeground = false;
        service.onMessageReceived(message("title", "Alice", "body", "Hi"));
        // A data-only message is shown under id 1002, with title and body taken from its data.
        Notification shown = shadowOf(notifications).getNotification(1002);
        assertEquals("phoenix_messages", shown.getChannelId());
        assertEquals("Alice", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi", shown.extras.getString(Notification.EXTRA_TEXT));

        // gcm.n.e=1 marks a notification message, so gcm.n.title and gcm.n.body fill the title and
        // text; the same id 1002 is reused and now shows Bob.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Bob", "gcm.n.body", "Yo"));
        assertEquals("Bob", shadowOf(notifications).getNotification(1002).extras.getString(Notification.EXTRA_TITLE));

        notifications.cancelAll();
        // Starting the activity resumes it and sets isForeground, so the next message shows
        // nothing.
        Page.start();
        service.onMessageReceived(message("title", "Carol", "body", "Hey"));
        assertNull(shadowOf(notifications).getNotification(1002));
    }

    @Test
    public void incomingCallRingsNotificationTelecomAndActivity() throws Exception {
        MainActivity activity = Page.start();
        // An incoming_call push is expected to produce a call-category notification on
        // phoenix_calls_v2, a Telecom incoming call with the caller extras, a started MainActivity
        // and the lock-screen override.
        service.onMessageReceived(message("type", "incoming_call", "fromUserId", "u9", "callerName", "Dan"));

        Notification call = shadowOf(notifications).getNotification(PhoenixFirebaseMessagingService.NOTIF_CALL);
        assertEquals(Notification.CATEGORY_CALL, call.category);
        assertEquals("phoenix_calls_v2", call.getChannelId());
        Bundle extras = shadowOf(app.getSystemService(TelecomManager.class)).getLastIncomingCall().extras;
        assertEquals("Dan", extras.getString("callerName"));
        assertEquals("u9", extras.getString("fromUserId"));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("incoming_call", false));
        assertEquals("Dan", started.getStringExtra("callerName"));
        assertEquals("u9", started.getStringExtra("fromUserId"));
        // Polled because the override reaches the activity through runOnUiThread.
        Page.waitFor(() -> shadowOf(activity).getShowWhenLocked());
    }

    /** The call notification's Answer and Reject, as the system sends them to CallActionReceiver. */
    @Test
    public void callNotificationActionsAnswerAndReject() throws Exception {
        MainActivity activity = Page.start();
        Page.listen(activity, "ans", "call:answer");
        Page.listen(activity, "rej", "call:reject");
        service.onMessageReceived(message("type", "incoming_call", "fromUserId", "u9", "callerName", "Dan"));
        Notification call = shadowOf(notifications).getNotification(PhoenixFirebaseMessagingService.NOTIF_CALL);
        // Cleared, so the next started activity checked is the one opened by Answer.
        shadowOf(activity.getApplication()).clearNextStartedActivities();

        // actions[2] acts as Answer: MainActivity is started with the caller extras, and
        // call:answer reaches the page.
        call.actions[2].actionIntent.send();
        Page.answer(activity, "ans");
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Dan", started.getStringExtra("callerName"));
        assertEquals("u9", started.getStringExtra("fromUserId"));

        // actions[0] acts as Reject: it sends call:reject, turns the override off and cancels the
        // call notification.
        call.actions[0].actionIntent.send();
        Page.answer(activity, "rej");
        Page.waitFor(() -> !shadowOf(activity).getShowWhenLocked());
        assertNull(shadowOf(notifications).getNotification(PhoenixFirebaseMessagingService.NOTIF_CALL));
    }
}
