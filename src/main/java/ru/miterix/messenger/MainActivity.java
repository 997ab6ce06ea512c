/*
 * Hosts the Capacitor web app and ties it to the call features. onCreate registers the three
 * plugins before the bridge is built and registers a phone account for PhoenixConnectionService.
 * Incoming-call intents are forwarded to CallIntegrationPlugin, and resume and pause keep
 * PhoenixFirebaseMessagingService.isForeground in step. A static current activity and
 * lockScreenOverride flag let other components turn show-when-locked and turn-screen-on on or off
 * for the live activity and for any activity created later.
 */
package ru.miterix.messenger;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.getcapacitor.BridgeActivity;

import ru.miterix.messenger.plugins.AppPermissionsPlugin;
import ru.miterix.messenger.plugins.AudioRouterPlugin;

public class MainActivity extends BridgeActivity {

    private static boolean lockScreenOverride = false;
    /**
     * The live activity, set in onCreate and cleared in onDestroy only if it is still this one.
     */
    private static MainActivity current;

    /** Shows the activity over the lock screen and turns the screen on, now and for the next one created. */
    public static void setLockScreenOverride(boolean enabled) {
        lockScreenOverride = enabled;
        MainActivity activity = current;
        // The flag is stored first, so an activity created meanwhile picks it up in onCreate; the
        // live activity applies it through runOnUiThread because callers may be on other threads.
        if (activity != null) activity.runOnUiThread(activity::applyLockScreenOverride);
    }

    private void applyLockScreenOverride() {
        setShowWhenLocked(lockScreenOverride);
        setTurnScreenOn(lockScreenOverride);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge from them.
        registerPlugin(AppPermissionsPlugin.class);
        registerPlugin(AudioRouterPlugin.class);
        registerPlugin(CallIntegrationPlugin.class);
        current = this;
        // Applied before super.onCreate, so an activity opened for a call can show over the lock
        // screen when it first appears.
        applyLockScreenOverride();
        super.onCreate(savedInstanceState);
        registerPhoneAccount();
    }

    /** The account that PhoenixFirebaseMessagingService hands incoming calls to. */
    private void registerPhoneAccount() {
        PhoneAccountHandle handle = new PhoneAccountHandle(
            new ComponentName(this, PhoenixConnectionService.class),
            "phoenix_voip"
        );
        PhoneAccount account = PhoneAccount.builder(handle, getString(R.string.app_name))
            .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER)
            .build();
        getSystemService(TelecomManager.class).registerPhoneAccount(account);
    }

    /** BridgeActivity.load passes the starting intent here too. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CallIntegrationPlugin plugin = CallIntegrationPlugin.getInstance();
        // The call is forwarded only when both the extra and a loaded plugin are present.
        if (intent.getBooleanExtra("incoming_call", false) && plugin != null) {
            plugin.notifyIncomingCall(intent.getStringExtra("fromUserId"), intent.getStringExtra("callerName"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While this is true, FirebaseMessagingTest expects message pushes to show no
        // notification.
        PhoenixFirebaseMessagingService.isForeground = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        PhoenixFirebaseMessagingService.isForeground = false;
    }

    /** Capacitor hands permission results on only to plugins with the old @NativePlugin annotation. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The superclass handles the result first, then it is passed to the plugin by hand;
        // PluginsTest calls this directly with one grant and one denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ((AppPermissionsPlugin) bridge.getPlugin("AppPermissions").getInstance())
            .handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (current == this) current = null;
    }
}
