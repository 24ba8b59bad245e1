/*
 * Holds the AudioManager and one focus listener, so the listener that asked for focus is the same
 * one that gives it back.
 */
package com.mivorio.dev137436.app339468;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system's AudioManager for audio focus on behalf of the player and gives it back.
 * Focus changes go to the listener the player hands in.
 */
public class AudioFocusHelper {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        // The system service may be null, so both methods check it; without it, focus is never
        // granted.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * True when lasting focus on the given stream is granted.
     */
    @SuppressWarnings("deprecation")
    public boolean requestFocus(int streamType) {
        // AUDIOFOCUS_GAIN asks for focus of unknown length; any answer other than granted counts
        // as false.
        return audioManager != null
                && audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    void abandonFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(listener);
        }
    }
}
