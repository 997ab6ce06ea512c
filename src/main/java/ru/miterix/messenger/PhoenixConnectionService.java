/*
 * Serves the system telecom framework for the app's VoIP account by building the Connection that
 * the system call UI shows and drives. An incoming connection takes its caller from the static
 * pending fields that PhoenixFirebaseMessagingService fills just before it calls
 * addNewIncomingCall, or from the request extras when no pending name is set, and the pending
 * fields are cleared after each use. Answer, reject and hang-up in the system UI go to the web
 * layer as call:answer, call:reject and call:hangup events through CallIntegrationPlugin. Reject,
 * hang-up and abort each write a call log entry, using the running service instance as their
 * Context.
 */
package ru.miterix.messenger;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

public class PhoenixConnectionService extends ConnectionService {

    private static final String TAG = "PhoenixConnService";
    /**
     * Set in onCreate and cleared in onDestroy; writeToCallLog reads it to reach a
     * ContentResolver, so while it is null no log entry is inserted.
     */
    private static PhoenixConnectionService instance;

    // Хранение информации о звонке для UI
    public static String pendingCallerName = null;
    public static String pendingFromUserId = null;

    public static PhoenixConnectionService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.d(TAG, "onCreateIncomingConnection");

        PhoneAccountHandle handle = new PhoneAccountHandle(
            new ComponentName(this, PhoenixConnectionService.class),
            "phoenix_voip"
        );

        IncomingCallConnection connection = new IncomingCallConnection();

        // Pending fields win over the request extras; only a null pendingCallerName falls back to
        // the extras, with Unknown and an empty id as defaults.
        String callerName = pendingCallerName;
        String fromUserId = pendingFromUserId;

        if (callerName == null) {
            Bundle extras = request.getExtras();
            callerName = extras.getString("callerName", "Unknown");
            fromUserId = extras.getString("fromUserId", "");
        }

        connection.setCallerInfo(callerName, fromUserId);
        connection.setConnectionCapabilities(
            Connection.CAPABILITY_SUPPORT_HOLD | Connection.CAPABILITY_MUTE
        );
        connection.setAudioModeIsVoip(true);
        // setRinging puts the connection in the ringing state that the system UI presents as an
        // incoming call.
        connection.setRinging();

        // Очищаем pending данные
        pendingCallerName = null;
        pendingFromUserId = null;

        // Because the pending fields were cleared above, a later incoming connection without fresh
        // pending data reads its caller from its own extras rather than from this call.
        return connection;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        // Outgoing connections reuse the incoming class without caller info or ringing, so their
        // log entries show Unknown, and constructing one replaces activeConnection.
        IncomingCallConnection connection = new IncomingCallConnection();
        connection.setConnectionCapabilities(
            Connection.CAPABILITY_SUPPORT_HOLD | Connection.CAPABILITY_MUTE
        );
        connection.setAudioModeIsVoip(true);
        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.d(TAG, "onCreateIncomingConnectionFailed");

        // Fallback: если TelecomManager не смог - открываем MainActivity напрямую
        String callerName = request.getExtras() != null ? request.getExtras().getString("callerName", "Unknown") : "Unknown";
        String fromUserId = request.getExtras() != null ? request.getExtras().getString("fromUserId", "") : "";
        // Extras may be absent here, so both values fall back to defaults before MainActivity is
        // launched directly with them.
        PhoenixFirebaseMessagingService.showFallbackNotification(this, fromUserId, callerName);
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.d(TAG, "onCreateOutgoingConnectionFailed");
    }

    /**
     * Connection для входящего звонка в системном UI.
     * Ответ, отклонение и завершение передаются в WebView через CallIntegrationPlugin
     * и записываются в журнал звонков.
     */
    private static class IncomingCallConnection extends Connection {

        /**
         * Holds the most recently constructed connection; each constructor overwrites it and
         * reject, hang-up and abort set it back to null.
         */
        private static IncomingCallConnection activeConnection;
        private String callerName = "Unknown";
        private String callerNumber = "";
        /**
         * Answer time in epoch milliseconds; it stays 0 until onAnswer, and writeToCallLog uses it
         * to tell answered calls from unanswered ones.
         */
        private long startTime = 0;

        public IncomingCallConnection() {
            activeConnection = this;
        }

        public void setCallerInfo(String name, String number) {
            this.callerName = name != null ? name : "Unknown";
            this.callerNumber = number != null ? number : "";
            // The address is a sip URI built from the display name, not from the user id passed as
            // number, and the call log later stores the same name.
            setAddress(Uri.fromParts("sip", callerName, null), TelecomManager.PRESENTATION_ALLOWED);
            setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED);
        }

        @Override
        public void onAnswer() {
            Log.d(TAG, "onAnswer (system UI)");
            // setActive takes the call out of ringing in the system UI, and the startTime recorded
            // next is where the logged duration begins.
            setActive();
            startTime = System.currentTimeMillis();
            // Уведомляем WebView через CallIntegrationPlugin
            CallIntegrationPlugin plugin = CallIntegrationPlugin.getInstance();
            if (plugin != null) plugin.notifyJsEvent("call:answer", null);
        }

        @Override
        public void onAnswer(int videoState) {
            // Answers with any video state take the same audio answer path.
            onAnswer();
        }

        @Override
        public void onReject() {
            Log.d(TAG, "onReject (system UI)");
            // The log entry is written before disconnecting; writeToCallLog catches its own
            // exceptions, so a failed write never stops the disconnect that follows.
            writeToCallLog(DisconnectCause.REJECTED);
            setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
            destroy();
            activeConnection = null;
            // Снимаем override блокировки
            MainActivity.setLockScreenOverride(false);
            // Уведомляем WebView
            CallIntegrationPlugin plugin = CallIntegrationPlugin.getInstance();
            if (plugin != null) plugin.notifyJsEvent("call:reject", null);
        }

        @Override
        public void onDisconnect() {
            Log.d(TAG, "onDisconnect (system UI)");
            // Used for every hang-up, answered or not: with startTime set the entry is an incoming
            // call with its duration, otherwise an incoming call of 0 seconds.
            writeToCallLog(DisconnectCause.LOCAL);
            setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            destroy();
            activeConnection = null;
            // Снимаем override блокировки
            MainActivity.setLockScreenOverride(false);
            CallIntegrationPlugin plugin = CallIntegrationPlugin.getInstance();
            if (plugin != null) plugin.notifyJsEvent("call:hangup", null);
        }

        @Override
        public void onAbort() {
            Log.d(TAG, "onAbort");
            // An abort logs a missed call and releases the lock-screen override, but unlike reject
            // and hang-up it sets no disconnect cause and sends no event to the web layer.
            writeToCallLog(DisconnectCause.MISSED);
            destroy();
            activeConnection = null;
            // Снимаем override блокировки
            MainActivity.setLockScreenOverride(false);
        }

        private void writeToCallLog(int disconnectCause) {
            try {
                // Определяем тип звонка по причине завершения
                int callType = CallLog.Calls.REJECTED_TYPE;
                // REJECTED_TYPE is a default that only REJECTED keeps; every other cause
                // overwrites callType in the branches below.
                long duration = 0;

                if (disconnectCause == DisconnectCause.REJECTED) {
                    // Отклонён
                    duration = 0;
                } else if (disconnectCause == DisconnectCause.LOCAL && startTime > 0) {
                    callType = CallLog.Calls.INCOMING_TYPE;
                    // Duration is in whole seconds, truncated: answered at 1,000,000 ms and hung
                    // up at 1,065,500 ms gives 65.
                    duration = (System.currentTimeMillis() - startTime) / 1000;
                } else if (disconnectCause == DisconnectCause.MISSED) {
                    // Пропущен
                    callType = CallLog.Calls.MISSED_TYPE;
                    duration = 0;
                } else if (startTime > 0) {
                    // Only causes other than REJECTED, LOCAL and MISSED can reach this branch; an
                    // unanswered LOCAL hang-up falls through to the last branch and is logged as
                    // incoming with 0 seconds.
                    callType = CallLog.Calls.INCOMING_TYPE;
                    duration = (System.currentTimeMillis() - startTime) / 1000;
                } else {
                    callType = CallLog.Calls.INCOMING_TYPE;
                    duration = 0;
                }

                ContentValues values = new ContentValues();
                // The number column holds the caller's name because the connection has no phone
                // number, and DATE falls back to the current time for a call that was never
                // answered.
                values.put(CallLog.Calls.NUMBER, callerName);
                values.put(CallLog.Calls.CACHED_NAME, callerName);
                values.put(CallLog.Calls.TYPE, callType);
                values.put(CallLog.Calls.DATE, startTime > 0 ? startTime : System.currentTimeMillis());
                values.put(CallLog.Calls.DURATION, duration);
                values.put(CallLog.Calls.NEW, 1);

                Context ctx = PhoenixConnectionService.getInstance();
                if (ctx != null) {
                    ctx.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
                }
                // Logged even when no instance was available and nothing was inserted.
                Log.d(PhoenixConnectionService.TAG, "CallLog entry added: type=" + callType + " name=" + callerName);
            } catch (Exception e) {
                Log.e(PhoenixConnectionService.TAG, "Failed to write call log: " + e.getMessage());
            }
        }
    }
}
