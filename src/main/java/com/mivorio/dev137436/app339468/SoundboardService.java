/*
 * Adapts the shared AudioService to the soundboard by supplying its mode and type values and its
 * own set of action strings. onStartCommand maps each incoming action to one of the base class's
 * playback operations. play restarts a sound that is already playing, and onPrepared marks
 * playback as started, updates the notification and starts playback. The session, queue, track and
 * buffer hooks are left empty.
 */
package com.mivorio.dev137436.app339468;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Audio service used by the soundboard.
 */
public class SoundboardService extends AudioService {

    @Override
    final int getMode() {
        return 1;
    }

    @Override
    final int getType() {
        return 2;
    }

    /**
     * Play, pause, stop, skip and rewind actions are namespaced under the soundboard prefix, and
     * onStartCommand matches incoming intents against them.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev137436.app339468.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev137436.app339468.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev137436.app339468.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev137436.app339468.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev137436.app339468.soundboard.action.REWIND";
    }

    @Override
    final void ensureFocus() {
        // Focus is requested only while not already held and only when a helper exists. If the
        // request is refused, the state is left unchanged and the next call asks again.
        if (audioFocus != AudioFocusState.Focused && audioFocusHelper != null)
            if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))
                audioFocus = AudioFocusState.Focused;
    }

    @Override
    final void play(Intent intent) {
        // Restart the sound from the beginning when it is already playing
        if (playerState == PlayerState.Playing && player != null && player.hasCapability(Playback.Capability.SEEK_TO))
            player.seekTo(0);
        // The base play runs after the optional rewind, whether or not the seek happened.
        super.play(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set to Playing before the notification is built, so its text matches the
        // new state.
        setPlayerState(PlayerState.Playing);
        // The text is the track title followed by the localized playing label in parentheses.
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing, and an action matching none of the strings below is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev137436.app339468.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev137436.app339468.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev137436.app339468.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed until a
        // new start command arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    protected final void onEnterIdle() {
    }

    @Override
    protected final void onSessionStart() {
    }

    @Override
    protected final void onSessionEnd() {
    }

    @Override
    protected final void onQueueChanged(String query) {
    }

    @Override
    protected final void onTrackChanged(String mediaId, long userAction) {
    }

    @Override
    protected final void onBufferUpdate() {

    }

}
