/*
 * Checks PhoenixConnectionService through Robolectric's TelecomManager shadow. Each test starts
 * MainActivity, sets up the service and makes it the shadow's connection service, then adds
 * incoming calls on the phoenix_voip account with caller extras. The tests cover the connection's
 * caller name and states, the events the page hears on answer, reject and hang-up, the call-log
 * rows written when a call ends, and the activity started when Telecom denies a call.
 */
package ru.miterix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TelecomManager telecomManager = app.getSystemService(TelecomManager.class);
    private final ShadowTelecomManager telecom = shadowOf(telecomManager);
    private final PhoneAccountHandle handle =
        new PhoneAccountHandle(new ComponentName(app, PhoenixConnectionService.class), "phoenix_voip");
    private PhoenixConnectionService service;
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Page.start();
        service = Robolectric.setupService(PhoenixConnectionService.class);
        // Without this, the shadow has no service to ask for a connection when a call is allowed
        // or denied.
        telecom.setConnectionService(service);
    }

    /**
     * fromUserId is fixed to u3. The returned record is what allowIncomingCall and
     * denyIncomingCall take.
     */
    private ShadowTelecomManager.IncomingCallRecord addCall(String callerName) {
        Bundle extras = new Bundle();
        extras.putString("callerName", callerName);
        extras.putString("fromUserId", "u3");
        telecomManager.addNewIncomingCall(handle, extras);
        return telecom.getLastIncomingCall();
    }

    /**
     * Each call re-reads the newest insert, so the assertions see the row from the latest call,
     * and checks that it went to the call log.
     */
    private ContentValues lastCallLogRow() {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement last = inserts.get(inserts.size() - 1);
        assertEquals(CallLog.Calls.CONTENT_URI, last.getUri());
        return last.getContentValues();
    }

    @Test
    public void incomingRingsWithCallerAndAnswerTellsWebSide() throws Exception {
        // The pending fields take precedence over the extras: the first connection shows Eve, not
        // Dan. The second call with the same extras shows Dan, so the pending fields apply to one
        // connection only.
        PhoenixConnectionService.pendingCallerName = "Eve";
        PhoenixConnectionService.pendingFromUserId = "u4";
        Connection pending = telecom.allowIncomingCall(addCall("Dan"));
        assertEquals(Connection.STATE_RINGING, pending.getState());
        assertEquals("Eve", pending.getCallerDisplayName());

        Connection connection = telecom.allowIncomingCall(addCall("Dan"));
        assertEquals("Dan", connection.getCallerDisplayName());
        // The listener is added before onAnswer, so the answer event reaches the page through it.
        Page.listen(activity, "ca", "call:answer");
        connection.onAnswer();
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        Page.answer(activity, "ca");

        // Outgoing connections are expected to support exactly hold and mute.
        Connection outgoing = service.onCreateOutgoingConnection(handle,
            new ConnectionRequest(handle, Uri.parse("sip:u3"), new Bundle()));
        assertEquals(Connection.CAPABILITY_SUPPORT_HOLD | Connection.CAPABILITY_MUTE, outgoing.getConnectionCapabilities());
    }

    @Test
    public void rejectHangUpAndAbortWriteCallLogAndTellWebSide() throws Exception {
        Page.listen(activity, "cr", "call:reject");
        // A rejected ringing call is logged as REJECTED under the caller's name from the extras.
        telecom.allowIncomingCall(addCall("Dan")).onReject();
        assertEquals(CallLog.Calls.REJECTED_TYPE, (int) lastCallLogRow().getAsInteger(CallLog.Calls.TYPE));
        assertEquals("Dan", lastCallLogRow().getAsString(CallLog.Calls.CACHED_NAME));
        Page.answer(activity, "cr");

        Page.listen(activity, "ch", "call:hangup");
        Connection answered = telecom.allowIncomingCall(addCall("Dan"));
        answered.onAnswer();
        // A call that was answered and then disconnected is logged as INCOMING.
        answered.onDisconnect();
        assertEquals(CallLog.Calls.INCOMING_TYPE, (int) lastCallLogRow().getAsInteger(CallLog.Calls.TYPE));
        Page.answer(activity, "ch");

        // An aborted call that was never answered is logged as MISSED with zero duration.
        telecom.allowIncomingCall(addCall("Dan")).onAbort();
        assertEquals(CallLog.Calls.MISSED_TYPE, (int) lastCallLogRow().getAsInteger(CallLog.Calls.TYPE));
        assertEquals(0L, (long) lastCallLogRow().getAsLong(CallLog.Calls.DURATION));
    }

    @Test
    public void deniedIncomingCallOpensMainActivity() {
        shadowOf(app).clearNextStartedActivities();
        // When Telecom denies the call, the expected fallback is opening MainActivity with the
        // incoming-call extras, including u3 from addCall.
        telecom.denyIncomingCall(addCall("Fay"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("incoming_call", false));
        assertEquals("Fay", started.getStringExtra("callerName"));
        assertEquals("u3", started.getStringExtra("fromUserId"));
    }
}
