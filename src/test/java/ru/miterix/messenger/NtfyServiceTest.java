/*
 * Checks NtfyService against the chat server. A message published on the user's topic before the
 * service starts must show as a notification. A later incoming_call message must open MainActivity
 * instead. shownTitles collects the "title: text" of each notification except the service's own
 * Phoenix one.
 */
package ru.miterix.messenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import chatserver.ChatServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NtfyServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Skips the service's own ongoing notification, which has the title Phoenix.
            if (!n.extras.getString(Notification.EXTRA_TITLE).equals("Phoenix")) {
                titles.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
            }
        }
        return titles;
    }

    @Test
    public void pollShowsMessagesOpensCallsAndSkipsOpenEventsAndLastSeenId() throws Exception {
        ChatServer server = new ChatServer(0);
        Page.setServer(server.url());
        // Published before the service starts, so the first poll is expected to fetch it from the
        // topic for u5.
        Page.publish(server.url(), "phoenix-u5", "Alice", "Hello");
        NtfyService.setUserId("u5");
        // Creates the service and delivers one start command with flags 0 and start id 1.
        Robolectric.buildService(NtfyService.class).create().startCommand(0, 1);

        Page.waitFor(() -> !shownTitles().isEmpty());
        assertEquals(List.of("Alice: Hello"), shownTitles());

        // The next poll, 30 s on, answers "Hello" again, now the last seen id, before the call.
        Page.publish(server.url(), "phoenix-u5", "Bob", "{\"type\":\"incoming_call\",\"fromUserId\":\"u6\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // A message of type incoming_call opens MainActivity; the Title header becomes callerName,
        // and no notification is shown.
        Page.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(true, call.getBooleanExtra("incoming_call", false));
        assertEquals("u6", call.getStringExtra("fromUserId"));
        assertEquals("Bob", call.getStringExtra("callerName"));
        // Still one notification, so the repeated Hello is not shown again.
        assertEquals(List.of("Alice: Hello"), shownTitles());
        server.stop();
    }
}
