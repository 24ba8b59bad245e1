/*
 * Runs on the IntentService worker thread, one request at a time, and turns a saved cache file
 * back into an AudioCacheMap through AudioCacheMap.readFrom. The result travels back in a
 * broadcast, so a receiver matches replies to requests by the file name extra.
 */
package com.mivorio.dev137436.app339468;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app's private file of the given name and broadcasts LOADED with
 * it; a file that does not exist yet loads as an empty map. ERROR when the file can't be read.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.mivorio.dev137436.app339468.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app339468.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_SAVED_FILENAME);
        AudioCacheMap cache = null;
        // A null or empty name reads nothing and replies ERROR.
        if (fileName != null && fileName.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                cache = AudioCacheMap.readFrom(in);
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // cache stays null only for a missing name or a failed read, such as a truncated file or
        // an unknown status name.
        Intent reply = new Intent(cache != null ? BROADCAST_LOADED : BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_SAVED_FILENAME, fileName);
        if (cache != null)
            reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        sendBroadcast(reply);
    }
}
