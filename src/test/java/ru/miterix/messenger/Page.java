package ru.miterix.messenger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The web side for tests: starts the app and calls its plugins the way Capacitor's bridge does for the page. */
final class Page {

    private Page() {}

    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity start() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
    }

    static void setServer(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences("phoenix", Context.MODE_PRIVATE)
            .edit().putString("server_url", url).commit();
    }

    /** Posts a plugin call as the page does; its answer comes back as JavaScript with callbackId. */
    static void call(MainActivity activity, String callbackId, String pluginId, String method, String options) {
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** Adds a listener and waits until the plugin thread has taken it. */
    static void listen(MainActivity activity, String callbackId, String event) throws InterruptedException {
        call(activity, callbackId, "CallIntegration", "addListener", "{\"eventName\":\"" + event + "\"}");
        CountDownLatch taken = new CountDownLatch(1);
        activity.getBridge().execute(taken::countDown);
        taken.await(5, TimeUnit.SECONDS);
    }

    /** The JavaScript that last reached the page, once it answers callbackId. */
    static String answer(MainActivity activity, String callbackId) {
        String[] js = new String[1];
        waitFor(() -> {
            js[0] = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            return js[0] != null && js[0].contains("\"callbackId\":\"" + callbackId + "\"");
        });
        return js[0];
    }

    /** Runs the main looper until done holds, for work on the plugin and network threads. */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    static void publish(String server, String topic, String title, String message) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server + "/ntfy/" + topic).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Title", title);
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(message.getBytes(StandardCharsets.UTF_8));
        }
        conn.getResponseCode();
        conn.disconnect();
    }
}
