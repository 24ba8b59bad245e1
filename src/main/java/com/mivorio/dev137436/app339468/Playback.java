/*
 * Wraps a single MediaPlayer and tracks whether it currently holds a prepared source. The expected
 * order is setDataSource, then prepareAsync, then start once the prepared callback fires; reset()
 * goes back to idle before a new source, and release() ends the player for good. Control methods
 * check the prepared flag, so while no source is ready they are ignored rather than sent to
 * MediaPlayer.
 */
package com.mivorio.dev137436.app339468;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

/**
 * The player's audio device: one android.media.MediaPlayer, reused for each item, that knows
 * whether it holds a prepared source.
 */
public class Playback {

    public enum Capability {SEEK_TO}

    /**
     * Created once with this object and reused for every item through reset().
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean prepared;

    Playback(Context context, final MediaPlayer.OnPreparedListener onPrepared, MediaPlayer.OnCompletionListener onCompletion,
             final MediaPlayer.OnErrorListener onError, MediaPlayer.OnBufferingUpdateListener onBuffering) {
        mediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        // The wrapper sets prepared before the caller's listener runs, so that listener can
        // already call start() or seekTo().
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                onPrepared.onPrepared(mp);
            }
        });
        // An error clears prepared, so later control calls are ignored until the next prepare
        // succeeds; the caller's return value is passed back to MediaPlayer.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                prepared = false;
                return onError.onError(mp, what, extra);
            }
        });
        mediaPlayer.setOnCompletionListener(onCompletion);
        mediaPlayer.setOnBufferingUpdateListener(onBuffering);
    }

    /**
     * A prepared source with a known length can seek; a live stream has none.
     */
    public boolean hasCapability(Capability capability) {
        // A prepared file of 180000 ms can seek; a source reporting a duration of 0 or -1 cannot.
        return capability == Capability.SEEK_TO && prepared && mediaPlayer.getDuration() > 0;
    }

    public void seekTo(int positionMs) {
        if (prepared) {
            mediaPlayer.seekTo(positionMs);
        }
    }

    /**
     * A file path or a network URL.
     */
    void setDataSource(String pathOrUrl) throws IOException {
        mediaPlayer.setDataSource(pathOrUrl);
    }

    void setDataSource(AssetFileDescriptor descriptor) throws IOException {
        mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    boolean isPrepared() {
        return prepared;
    }

    void start() {
        if (prepared) {
            mediaPlayer.start();
        }
    }

    void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Back to the idle state, ready for a new source.
     */
    void reset() {
        // The flag is cleared first, so no control call is forwarded while the player goes idle.
        prepared = false;
        mediaPlayer.reset();
    }

    void release() {
        prepared = false;
        mediaPlayer.release();
    }

    int getCurrentPosition() {
        // Returns -1 while unprepared, and getDuration() returns 0, so callers can tell that no
        // position is known.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }
}
