/*
 * Runs on the IntentService worker and takes the map from the intent's parcel extra. It writes the
 * map with AudioCacheMap.writeTo, in the format AudioCacheLoader reads back. Requests run one
 * after another, so two saves never write the file at once.
 */
package com.mivorio.dev137436.app339468;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to the app's private file of the given name, then
 * broadcasts SAVED, or ERROR when it could not, with that file name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.mivorio.dev137436.app339468.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app339468.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_SAVED_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        boolean saved = false;
        // A missing name or map writes nothing and replies ERROR.
        if (fileName != null && fileName.length() > 0 && cache != null) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                cache.writeTo(out);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_SAVED_FILENAME, fileName);
        sendBroadcast(reply);
    }
}
