/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * through a PlaylistLoader. EXPAND rebuilds the current playlist from four string-array resources
 * with a PlaylistExpander. SAVE writes the current playlist to a private file. Each outcome goes
 * out as a broadcast with the default category, and error broadcasts carry the status name. The
 * playlist that was loaded or expanded is kept in a static field for other code. The status is
 * mirrored into a private SharedPreferences file so the static queries can read it from any
 * Context, and a CANCEL intent is acted on in onStartCommand on the main thread.
 */
package com.mivorio.dev137436.app339468;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev137436.app339468.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app339468.Playlist.PlaylistExpander.ExpanderState;
import com.mivorio.dev137436.app339468.Playlist.PlaylistLoader;
import com.mivorio.dev137436.app339468.Playlist.PlaylistLoader.LoaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast7816_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers of the static accessors. onHandleIntent replaces it
     * only after a LOAD or EXPAND succeeds, and setCurrentPlaylist can also replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Once true it is never reset for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the expander of the latest EXPAND, so that onStartCommand and onDestroy can cancel it
     * from another thread. It stays set after the job ends.
     */
    private volatile PlaylistExpander playlistExpander;
    /**
     * Holds the loader of the latest LOAD or save, so that onStartCommand and onDestroy can mark
     * it cancelled.
     */
    private volatile PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the status. setStatus also persists it, error broadcasts read its name,
     * and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status;

    public Podcast7816_PlaylistManager() {
        super("Podcast7816_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null on cancel, loader error, stale data, missing file or I/O error. In all but a
     * cancel the status says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before loading, so a file's age is measured from the start of
                // the load.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // A cancelled loader leaves the playlist null and the status unchanged.
                // onHandleIntent then reports CANCELLED_LOADING.
                if (!(this.playlistLoader.isCancelled() || this.playlistLoader.state == LoaderState.ERROR)) {
                    // A max age of zero or less turns the age check off. Otherwise the timestamp
                    // must not be later than now and not older than maxAgeMillis. With the 24-hour
                    // default, a file stamped 25 hours ago is STALE, and so is one stamped in the
                    // future.
                    if (maxAgeMillis <= 0 || (now - this.playlistLoader.timestamp >= 0 && now - this.playlistLoader.timestamp <= maxAgeMillis)) {
                        playlist = new Playlist(this.playlistLoader, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistLoader.state == LoaderState.ERROR) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips writing and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new PlaylistLoader(playlist);
            PlaylistLoader loader = this.playlistLoader;
            try {
                if (loader != null) {
                    loader.state = LoaderState.RUNNING;
                    DataOutputStream stream = null;
                    try {
                        // MODE_PRIVATE replaces any existing file of that name.
                        stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        loader.writeTo(stream);
                        loader.state = LoaderState.DONE;
                    } catch (IOException e) {
                        // Marks the loader ERROR and rethrows, so the outer catch sends control on
                        // to ERROR_SAVING.
                        loader.state = LoaderState.ERROR;
                        throw e;
                    } finally {
                        if (stream != null) {
                            try {
                                // Flushes the buffered bytes before closing. The inner finally
                                // closes the stream even if the flush throws.
                                stream.flush();
                            } finally {
                                stream.close();
                            }
                        }
                    }
                    // SAVED is set and broadcast only after the stream has been flushed and closed
                    // without an exception.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                }
                // Returning here skips the error path. Any IOException from opening, writing,
                // flushing or closing reaches the catch below instead.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must handle
     * either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist loadedPlaylist;
        Intent loadedIntent;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 hours.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails before any file is touched.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // A cancel wins over a playlist that did load. The cancel can come from the
                // service flag, from this load's loader, or from the expander of an earlier
                // EXPAND.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancel. The status extra
                    // is the one loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.STATUS", this.status.name());
                    sendIntent.putExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(sendIntent);
                }
            } else if ("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist curPlaylist = currentPlaylist;
                if (curPlaylist != null) {
                    String playlistId = curPlaylist.playlistId;
                    // Each id must name a string-array resource. If the extra is missing, the id
                    // stays 0, and getStringArray then throws Resources.NotFoundException, which
                    // nothing here catches.
                    int filesResId = intent.getIntExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.FILENAME");
                    // A missing filename extra gives null, which is not equal to "", so saveAfter
                    // can be true with a null name. savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlaylist.playlistId);
                    } else if (curPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander takes the id and name of the current playlist. Its
                            // author, image, description and link are copied below before build.
                            this.playlistExpander = new PlaylistExpander(curPlaylist.playlistId, curPlaylist.name);
                            if (this.playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                PlaylistExpander expander = this.playlistExpander;
                                expander.author = curPlaylist.author;
                                expander.imageUrl = curPlaylist.imageUrl;
                                expander.description = curPlaylist.description;
                                expander.link = curPlaylist.link;
                                // The four arrays are passed as parallel lists of entries, and
                                // build produces the new playlist.
                                playlist = expander.setEntries(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the expanded one.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs only after the EXPANDED broadcast, and it reports through
                        // its own SAVED or ERROR broadcast.
                        if (saveAfter) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else if (!this.cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment. If there is none, the result
                // is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Counts EXPANDING as saving as well.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call even from another
     * component. valueOf throws IllegalArgumentException if the stored name is not a
     * PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status is on disk before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Marks the loader CANCELLED only when it is PENDING or RUNNING and the status is not
        // SAVING. A loader that is being used for a save keeps its state.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || ((this.playlistLoader.state != LoaderState.PENDING && this.playlistLoader.state != LoaderState.RUNNING) || this.playlistLoader == null))) {
            this.playlistLoader.state = LoaderState.CANCELLED;
        }
        // The expander is cancelled only while it is still PENDING or RUNNING.
        if (this.playlistExpander != null && (this.playlistExpander.state == ExpanderState.PENDING || this.playlistExpander.state == ExpanderState.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, while onHandleIntent may still be busy with an
        // earlier intent. The CANCEL intent is still passed to super and queued, and
        // onHandleIntent does nothing with it.
        if (!(intent == null || !"com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf with no start id stops the service even if other starts are still queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
