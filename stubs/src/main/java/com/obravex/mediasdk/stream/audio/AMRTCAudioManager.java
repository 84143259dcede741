// Stands in for the media layer's audio manager: it keeps the selected audio device, tells its listeners and holds the call's audio focus.
package com.obravex.mediasdk.stream.audio;

import android.content.Context;
import android.media.AudioManager;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AMRTCAudioManager {

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Set<AudioDevice> audioDevices = EnumSet.of(AudioDevice.SPEAKER_PHONE, AudioDevice.EARPIECE);
    private final Set<AudioManagerEvents> audioManagerEvents = new CopyOnWriteArraySet<>();
    private AudioDevice selectedAudioDevice;
    private final AudioManager androidAudioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

    public AMRTCAudioManager(Context context, boolean speakerOn) {
        androidAudioManager = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        selectedAudioDevice = speakerOn ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE;
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    public Set<AudioDevice> getAudioDevices() {
        return Collections.unmodifiableSet(EnumSet.copyOf(audioDevices));
    }

    /**
     * A device that is not available is ignored. Otherwise it becomes the selected one and every
     * listener is told, even when it was selected already.
     */
    public void selectAudioDevice(AudioDevice device) {
        if (!audioDevices.contains(device)) {
            return;
        }
        selectedAudioDevice = device;
        for (AudioManagerEvents events : audioManagerEvents) {
            events.onAudioDeviceChanged(selectedAudioDevice, getAudioDevices());
        }
    }

    /**
     * A new listener is told the current devices at once.
     */
    public void addAudioManagerEvents(AudioManagerEvents events) {
        if (audioManagerEvents.add(events)) {
            events.onAudioDeviceChanged(selectedAudioDevice, getAudioDevices());
        }
    }

    public void removeAudioManagerEvents(AudioManagerEvents events) {
        audioManagerEvents.remove(events);
    }

    /**
     * The call's audio focus (voice-call stream, transient gain) is requested from Android with
     * the listener, and held until close().
     */
    public void setAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener listener) {
        abandonAudioFocus();
        audioFocusChangeListener = listener;
        if (listener != null && androidAudioManager != null) {
            androidAudioManager.requestAudioFocus(listener, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    private void abandonAudioFocus() {
        if (audioFocusChangeListener != null && androidAudioManager != null) {
            androidAudioManager.abandonAudioFocus(audioFocusChangeListener);
        }
    }

    /**
     * Afterwards no device is selected or available, no listener is told anything and the audio
     * focus is given back.
     */
    public void close() {
        audioManagerEvents.clear();
        abandonAudioFocus();
        audioFocusChangeListener = null;
        audioDevices.clear();
        selectedAudioDevice = AudioDevice.NONE;
    }
}
