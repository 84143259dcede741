// Stands in for the media layer's audio manager: it keeps the selected audio device and tells its listeners.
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
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

    public AMRTCAudioManager(Context context, boolean speakerOn) {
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

    public void setAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener listener) {
        audioFocusChangeListener = listener;
    }

    public AudioManager.OnAudioFocusChangeListener getAudioFocusChangeListener() {
        return audioFocusChangeListener;
    }

    /**
     * Afterwards no device is selected or available, and no listener is told anything.
     */
    public void close() {
        audioManagerEvents.clear();
        audioFocusChangeListener = null;
        audioDevices.clear();
        selectedAudioDevice = AudioDevice.NONE;
    }
}
