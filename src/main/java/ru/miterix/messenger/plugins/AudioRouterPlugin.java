/*
 * Switches call audio between earpiece and loudspeaker for the web layer through the system
 * AudioManager. setEarpiece and setSpeaker first take transient voice-communication audio focus,
 * then enter communication mode and set the speakerphone and Bluetooth SCO flags. reset and plugin
 * destruction return to normal mode and give the focus back. The focus request object is built
 * lazily, reused while held and cleared when abandoned. load must run first, since every method
 * uses the AudioManager it fetches.
 */
package ru.miterix.messenger.plugins;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AudioRouter")
public class AudioRouterPlugin extends Plugin {

    private AudioManager audioManager;
    /**
     * Held between requestAudioFocus and abandonAudioFocus so that the same object can be passed
     * back when releasing focus.
     */
    private AudioFocusRequest focusRequest;

    @Override
    public void load() {
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private void requestAudioFocus() {
        if (focusRequest == null) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
            // GAIN_TRANSIENT asks for focus for a limited time rather than permanently; the empty
            // listener means focus changes are not acted on.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(focusChange -> {})
                .build();
        }
        audioManager.requestAudioFocus(focusRequest);
    }

    private void abandonAudioFocus() {
        if (focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
        } else {
            // With no request object held, for example when reset runs before any routing call,
            // the older listener-based release is used instead.
            audioManager.abandonAudioFocus(focusChange -> {});
        }
    }

    @PluginMethod
    public void setEarpiece(PluginCall call) {
        requestAudioFocus();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setBluetoothScoOn(false);
        call.resolve();
    }

    @PluginMethod
    public void setSpeaker(PluginCall call) {
        requestAudioFocus();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
        audioManager.setBluetoothScoOn(false);
        call.resolve();
    }

    @PluginMethod
    public void toggleSpeaker(PluginCall call) {
        // Flips only the speakerphone flag; unlike setSpeaker it touches neither mode nor focus,
        // and it reports the new state as the negation of the old one.
        boolean isSpeaker = audioManager.isSpeakerphoneOn();
        if (isSpeaker) {
            audioManager.setSpeakerphoneOn(false);
        } else {
            audioManager.setSpeakerphoneOn(true);
        }
        JSObject ret = new JSObject();
        ret.put("speakerOn", !isSpeaker);
        call.resolve(ret);
    }

    @PluginMethod
    public void isSpeakerOn(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("speakerOn", audioManager.isSpeakerphoneOn());
        call.resolve(ret);
    }

    @PluginMethod
    public void reset(PluginCall call) {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setBluetoothScoOn(false);
        abandonAudioFocus();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        abandonAudioFocus();
        super.handleOnDestroy();
    }
}
