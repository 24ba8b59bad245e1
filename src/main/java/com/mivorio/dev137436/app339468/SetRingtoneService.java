/*
 * onHandleIntent reads the item and type from the extras and opens the audio with open(). It
 * passes the stream to store(), which writes it into MediaStore and returns the new row's uri.
 * That uri is then made the default for the type and checked. Any IOException or RuntimeException
 * along the way is printed and leaves the ERROR result, and a single broadcast ends every run that
 * returns normally.
 */
package com.mivorio.dev137436.app339468;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets an item's audio as the phone's ringtone, notification or alarm sound: copies it into the
 * shared Ringtones, Notifications or Alarms folder, registers it with MediaStore as that kind of
 * sound, makes it the default, and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared prefix of the extra names and of the result actions, e.g. PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.mivorio.dev137436.app339468.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR and is replaced only after the default has been read back and matches.
        String result = PREFIX + "ERROR";
        try {
            // A missing item makes open() throw a NullPointerException, which ends in the ERROR
            // broadcast.
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            // With no type extra the sound is set as the ringtone.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            Uri sound;
            // The source stream is closed before the default is set, and also when store() fails.
            try (InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"))) {
                sound = store(in, item, type);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            // The system ignores a sound it cannot read, so success is what it now reports.
            if (sound.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                result = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The item's audio: an asset under the folder, a local file, or the remote URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "audio" and uri "bell.mp3" the asset opened is "audio/bell.mp3"; a null
            // or empty folder opens "bell.mp3" from the asset root.
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        if (item.isLocalFile()) {
            // The uri is parsed to a plain path, so a "file:" uri is opened through its path part.
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        // A URL whose connection is not an HttpURLConnection fails this cast with a
        // ClassCastException, which ends in ERROR.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // Any status other than 200 is treated as a failure, before any body is read.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /** Copies the audio into the shared folder for the type and returns its MediaStore uri. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        String folder;
        String kind;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                folder = Environment.DIRECTORY_RINGTONES;
                kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                folder = Environment.DIRECTORY_NOTIFICATIONS;
                kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                folder = Environment.DIRECTORY_ALARMS;
                kind = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                // Any other type gets no folder, so nothing is written and the run ends in ERROR.
                throw new IllegalArgumentException("ringtone type " + type);
        }
        // The stored file is named after the uri's last path segment, so ".../tones/bell.mp3"
        // becomes "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        // The MIME type comes from the uri's extension, "mp3" giving audio/mpeg; an unknown
        // extension falls back to audio/mpeg below.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        // Sets the one flag matching the type, e.g. IS_ALARM for TYPE_ALARM, so the sound lists
        // under that kind.
        values.put(kind, true);
        ContentResolver resolver = getContentResolver();
        // From Q on, the row is inserted first with RELATIVE_PATH naming the folder, and the bytes
        // are written through the row's own output stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            }
            return uri;
        }
        // Before Q the file is written straight into the public folder and registered by its DATA
        // path afterwards.
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        // The mkdirs result is ignored; if the folder still cannot be created, the
        // FileOutputStream below throws.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Any row already registered for this path is deleted first, so setting the same file
        // twice leaves one row.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return resolver.insert(table, values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies in 8 KiB chunks until read reports the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
