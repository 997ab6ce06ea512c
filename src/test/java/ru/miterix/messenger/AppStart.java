package ru.miterix.messenger;

import chatserver.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): MainActivity under Robolectric, Android's stand-in here, with the server setting
 * pointed at the chat-server stand-in on 127.0.0.1; prints what the app logs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ChatServer server = new ChatServer(0);
        Page.setServer(server.url());
        MainActivity activity = Page.start();
        for (String id : new String[] {"AppPermissions", "AudioRouter", "CallIntegration"}) {
            System.out.println("Bridge holds " + id + ": " + activity.getBridge().getPlugin(id).getInstance().getClass().getName());
        }
        server.stop();
    }
}
