/*
 * Drives the AppPermissions and AudioRouter plugins through Page calls, the way the page does. The
 * permission tests vary which of the four permissions are granted, then check whether the system
 * is asked and what requestAll resolves. The audio test walks through speaker, toggle, reset and
 * earpiece, and finally destroys the activity, checking mode, speakerphone and audio focus after
 * each step.
 */
package ru.miterix.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void requestAllResolvesAtOnceWhenAllGranted() {
        // With all four permissions granted, requestAll resolves true without asking the system.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = Page.start();
        Page.call(activity, "p1", "AppPermissions", "requestAll", "{}");
        assertTrue(Page.answer(activity, "p1").contains("\"data\":{\"granted\":true}"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requestAllAsksForMissingAndResolvesTheSystemAnswer() {
        // With two permissions granted, only the missing two are requested, in this order.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        MainActivity activity = Page.start();
        Page.call(activity, "p2", "AppPermissions", "requestAll", "{}");
        Page.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE},
            request.requestedPermissions);

        // The result goes through MainActivity's override. One denial is enough to make granted
        // false.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(Page.answer(activity, "p2").contains("\"data\":{\"granted\":false}"));
    }

    @Test
    public void audioRouterRoutesAndHoldsFocusUntilResetOrDestroy() {
        ActivityController<MainActivity> controller = Page.launch(new Intent(app, MainActivity.class));
        MainActivity activity = controller.get();
        AudioManager audio = app.getSystemService(AudioManager.class);
        ShadowAudioManager shadowAudio = shadowOf(audio);

        // setSpeaker is expected to switch to MODE_IN_COMMUNICATION and take transient audio
        // focus.
        Page.call(activity, "a1", "AudioRouter", "setSpeaker", "{}");
        Page.answer(activity, "a1");
        Page.call(activity, "a2", "AudioRouter", "isSpeakerOn", "{}");
        assertTrue(Page.answer(activity, "a2").contains("\"speakerOn\":true"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowAudio.getLastAudioFocusRequest().durationHint);

        // Toggling from speaker turns it off.
        Page.call(activity, "a3", "AudioRouter", "toggleSpeaker", "{}");
        assertTrue(Page.answer(activity, "a3").contains("\"speakerOn\":false"));
        assertFalse(audio.isSpeakerphoneOn());

        // reset returns to MODE_NORMAL and abandons the same focus request it took.
        Page.call(activity, "a4", "AudioRouter", "reset", "{}");
        Page.answer(activity, "a4");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertSame(shadowAudio.getLastAudioFocusRequest().audioFocusRequest, shadowAudio.getLastAbandonedAudioFocusRequest());

        // setEarpiece takes the communication mode again, with the speaker off.
        Page.call(activity, "a5", "AudioRouter", "setEarpiece", "{}");
        Page.answer(activity, "a5");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        // Destroying the activity is expected to undo routing the same way reset does.
        controller.pause().stop().destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertSame(shadowAudio.getLastAudioFocusRequest().audioFocusRequest, shadowAudio.getLastAbandonedAudioFocusRequest());
    }
}
