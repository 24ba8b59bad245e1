/*
 * Keeps a cache of audio items, starts helper services to download, save and load it, and listens
 * for their broadcasts to update the cache and send its own. CacheStore calls are passed on to the
 * current map in the cache field. Downloads go to FileDownloader, and its notices come back
 * through FileDownloaderReceiver. Saving and loading the cache file go through AudioCacheSaver and
 * AudioCacheLoader and their receivers. The savingFile and loadingFile fields drop repeated
 * requests and stale replies. pendingFile makes selectFile save the current file first and load
 * the new one only after the save ends.
 */
package com.mivorio.dev137436.app339468;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

    /**
     * Created and registered in onCreate, unregistered and set to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Every CacheStore method below is passed on to this map. The loader receiver replaces it with
     * the loaded map, and onDestroy sets it to null, after which getters return defaults and
     * setters do nothing.
     */
    private CacheStore cache = new AudioCacheMap();
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set to true when a save starts and back to false when the saver reports any outcome or the
     * receiver is unregistered.
     */
    private boolean saving;
    /**
     * File name of the save in progress, or "" when none. saveCache ignores a second request for
     * the same name, and the saver receiver drops broadcasts for any other name.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set to true when a load starts and back to false when the loader reports any outcome or the
     * receiver is unregistered.
     */
    private boolean loading;
    /**
     * File name of the load in progress, or "" when none; it is used the same way as savingFile,
     * but for loads.
     */
    private String loadingFile;
    /**
     * Name of the last cache file that loaded successfully, set only on LOADED. selectFile
     * compares against it, and onDestroy saves back to it.
     */
    private String cacheFile = "";
    /**
     * File to load once the current save ends. selectFile sets it, and it is cleared when the load
     * starts or the same file is selected again.
     */
    private String pendingFile = "";
    
    /**
     * Outside listener that gets every status change from the cache. It is kept on the service, so
     * it outlives each replacement of the map.
     */
    private CacheListener listener;
    
    private final Handler handler = new Handler();// main thread

    @Override
    public IBinder onBind(Intent aIntent) {
        // Each bind returns a new ServiceBinder wrapping this service, so bound clients can call
        // its public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // returning true will enable onRebind() for multiple bindings
        return true;
    }

    @Override
    public void onCreate() {
        // Gives the service a fresh map instead of the shared EMPTY constant before the listener
        // is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Each status change is first sent as BROADCAST_STATUS and then passed to the outside
        // listener. The loader receiver attaches the same forwarding to each map it loads.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(final String aFilePath, final CacheItem.CacheStatus aStatus) {
                broadcastStatus(aFilePath, aStatus);
                if (listener != null)
                    listener.onStatusChanged(aFilePath, aStatus);
            }
        });

        if (downloaderReceiver == null) {
            // Listens for the downloader's four result actions in the default category.
            IntentFilter tFilter = new IntentFilter("com.mivorio.dev137436.app339468.FileDownloader.broadcast.DOWNLOADED");
            tFilter.addAction("com.mivorio.dev137436.app339468.FileDownloader.broadcast.DOWNLOADING");
            tFilter.addAction("com.mivorio.dev137436.app339468.FileDownloader.broadcast.CANCELLED");
            tFilter.addAction("com.mivorio.dev137436.app339468.FileDownloader.broadcast.ERROR");
            tFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, tFilter);
        }
        
        if (saverReceiver == null) {
            // Listens for the saver's three outcomes and clears the save state once registered.
            IntentFilter tFilter = new IntentFilter("com.mivorio.dev137436.app339468.AudioCacheSaver.broadcast.SAVED");
            tFilter.addAction("com.mivorio.dev137436.app339468.AudioCacheSaver.broadcast.CANCELLED");
            tFilter.addAction("com.mivorio.dev137436.app339468.AudioCacheSaver.broadcast.ERROR");
            tFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, tFilter);
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // Listens for the loader's three outcomes and clears the load state once registered.
            IntentFilter tFilter = new IntentFilter("com.mivorio.dev137436.app339468.AudioCacheLoader.broadcast.LOADED");
            tFilter.addAction("com.mivorio.dev137436.app339468.AudioCacheLoader.broadcast.CANCELLED");
            tFilter.addAction("com.mivorio.dev137436.app339468.AudioCacheLoader.broadcast.ERROR");
            tFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, tFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * On Android 13 and later, registration takes an export flag, and RECEIVER_NOT_EXPORTED keeps
     * broadcasts from other apps out of these receivers. Older versions use the form without the
     * flag.
     */
    private void registerAppReceiver(final BroadcastReceiver aReceiver, final IntentFilter aFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(aReceiver, aFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(aReceiver, aFilter);
    }

    @Override
    public void onDestroy() {
        // Unregisters each receiver that is registered and resets its flags. The saver receiver is
        // gone before the final save starts, so that save's result is not handled here.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Runs before cache is set to null, because saveCache returns at once on a null cache. If
        // no file was ever loaded, cacheFile is "" and nothing is saved.
        saveCache(cacheFile);
        
        // Removes the forwarding listener so the map no longer calls broadcastStatus on this
        // service.
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent aIntent, int flags, int startId) {
        String tAction = aIntent.getAction();
        // Actions are handled only when the action is not ACTION_START, so a START intent just
        // starts the service.
        if (!tAction.equals(ACTION_START))
        if (tAction.equals(ACTION_SAVE_CACHE) ) {
            final String tFile = aIntent.getStringExtra(EXTRA_SAVED_FILENAME);
            // A missing or empty file name falls back to DEFAULT_FILENAME. For example, SAVE_CACHE
            // with no FILENAME extra saves to DEFAULT_FILENAME.
            saveCache(tFile != null && tFile.length() != 0 ? tFile : DEFAULT_FILENAME);
        } else if (tAction.equals(ACTION_LOAD_CACHE)) {
            final String tFile = aIntent.getStringExtra(EXTRA_SAVED_FILENAME);
            loadCache(tFile != null && tFile.length() != 0 ? tFile : DEFAULT_FILENAME);
        } else if (tAction.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (tAction.equals(ACTION_DOWNLOAD)) {
            final String tFromUri = aIntent.getStringExtra(EXTRA_FILE_URI);
            // Overwrite and autoplay are false when their extras are absent.
            final boolean tOverwrite = aIntent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean tAutoPlay = aIntent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(tFromUri, tOverwrite, tAutoPlay);
        } else if (tAction.equals(ACTION_DELETE)) {
            final String tFromUri = aIntent.getStringExtra(EXTRA_FILE_URI);
            deleteCachedFile(tFromUri);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated unless new
        // intents are delivered.
        return Service.START_NOT_STICKY;
    }

    /**
     * aPath must be non-null, and an empty path is ignored. With no file loaded yet, the path
     * loads at once. With cacheFile "a.dat", selectFile("b.dat") sets pendingFile to "b.dat" and
     * saves "a.dat", and the saver receiver then loads "b.dat". selectFile("a.dat") just clears
     * any pending file.
     */
    public final void selectFile(final String aPath) {
        if (aPath.length() <= 0)
            return;
        if (cacheFile == null || cacheFile.length() == 0)
            loadCache(aPath);
        else {
            if (!aPath.equals(cacheFile)) {
                pendingFile = aPath;
                saveCache(cacheFile);
            } else
                pendingFile = "";
        }
    }
    
    /**
     * Does nothing for an empty name, a null cache, or the name already being saved. Otherwise it
     * sends the whole map to AudioCacheSaver, which requires cache to be an AudioCacheMap. The
     * result comes back through AudioCacheSaverReceiver.
     */
    final void saveCache(final String aFile) {
        if (aFile == null || aFile.length() <= 0 || cache == null || aFile.equals(savingFile))
            return;
        Intent tIntent = new Intent(this, AudioCacheSaver.class);
        tIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
        tIntent.putExtra(EXTRA_SAVED_FILENAME, aFile);
        saving = true;
        savingFile = aFile;
    	startService(tIntent);
    }
    
    /**
     * Sends only the file name to AudioCacheLoader. The loaded map arrives later in
     * AudioCacheLoaderReceiver, and until then the current cache stays in use.
     */
    final void loadCache(final String aFile) {
        if (aFile == null || aFile.length() <= 0 || cache == null || aFile.equals(loadingFile))
            return;
        Intent tIntent = new Intent(this, AudioCacheLoader.class);
        tIntent.putExtra(EXTRA_SAVED_FILENAME, aFile);
        loading = true;
        loadingFile = aFile;
    	startService(tIntent);
    	// Starting the pending file here means the saver receiver will not load it a second time.
    	if (aFile.equals(pendingFile))
    	    pendingFile = "";
    }
    
    /**
     * Used by the saver and loader receivers when their job is cancelled; it reports which cache
     * file was involved.
     */
    final void broadcastCancelled(final String aFile) {
        Intent tIntent = new Intent();
        tIntent.setAction(BROADCAST_CACHE_CANCELLED);
        tIntent.addCategory(Intent.CATEGORY_DEFAULT);
        tIntent.putExtra(EXTRA_SAVED_FILENAME, aFile);
        sendBroadcast(tIntent);
    }
    
    /**
     * Sends the cache error action with an empty EXTRA_FILE, so no file name goes with it.
     */
    final void broadcastError() {
        Intent tIntent = new Intent();
        tIntent.setAction(BROADCAST_CACHE_ERROR);
        tIntent.addCategory(Intent.CATEGORY_DEFAULT);
        tIntent.putExtra(EXTRA_FILE, "");
        sendBroadcast(tIntent);
    }
    

    /**
     * Sends the status as its enum constant name, so aStatus must be non-null. Receivers can read
     * it back with CacheItem.CacheStatus.valueOf.
     */
    final void broadcastStatus(final String aPath, final CacheItem.CacheStatus aStatus) {
        Intent tIntent = new Intent();
        tIntent.setAction(BROADCAST_STATUS);
        tIntent.addCategory(Intent.CATEGORY_DEFAULT);
        tIntent.putExtra(EXTRA_STATUS, aStatus.name());
        tIntent.putExtra(EXTRA_FILE, aPath);
        sendBroadcast(tIntent);
    }

    /**
     * Receiver for the getting notices from the FileDownloader.
     * 
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            // Each branch returns early when the URI is missing, empty, or not in the cache, so
            // downloads of unknown URIs change nothing.
            String tAction = aIntent.getAction();

            if ("com.mivorio.dev137436.app339468.FileDownloader.broadcast.DOWNLOADING".equals(tAction)) {
                final String tFromUri = aIntent.getStringExtra(EXTRA_FILE_URI);
                if (tFromUri == null || tFromUri.length() <= 0 || !cache.contains(tFromUri))
                    return;
                final String tToPath = aIntent.getStringExtra(EXTRA_TO_PATH);
                // DOWNLOADING is then passed on under this service's own action with the source
                // URI and target path.
                cache.setStatus(tFromUri, CacheItem.CacheStatus.DOWNLOADING);

                Intent tIntent = new Intent();
                tIntent.setAction(BROADCAST_DOWNLOADING);
                tIntent.addCategory(Intent.CATEGORY_DEFAULT);
                tIntent.putExtra(EXTRA_FILE_URI, tFromUri);
                tIntent.putExtra(EXTRA_TO_PATH, tToPath);
                AudioCacheService.this.sendBroadcast(tIntent);
            }
            if ("com.mivorio.dev137436.app339468.FileDownloader.broadcast.DOWNLOADED".equals(tAction)) {

                final String tFromUri = aIntent.getStringExtra(EXTRA_FILE_URI);
                if (tFromUri == null || tFromUri.length() <= 0 || !cache.contains(tFromUri))
                    return;
                final String tToPath = aIntent.getStringExtra(EXTRA_TO_PATH);
                // Marks the item downloaded, which download() checks to skip fetching again and
                // which deleteCachedFile requires.
                cache.setDownloaded(tFromUri, true);
                cache.setStatus(tFromUri, CacheItem.CacheStatus.DOWNLOADED);
                // Autoplay goes back out so whoever receives DOWNLOADED can decide whether to
                // start playback.
                final boolean tAutoPlay = aIntent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                Intent tIntent = new Intent();
                tIntent.setAction(BROADCAST_DOWNLOADED);
                tIntent.addCategory(Intent.CATEGORY_DEFAULT);
                tIntent.putExtra(EXTRA_FILE_URI, tFromUri);
                tIntent.putExtra(EXTRA_TO_PATH, tToPath);
                tIntent.putExtra(EXTRA_AUTOPLAY, tAutoPlay);
                AudioCacheService.this.sendBroadcast(tIntent);
            } else if ("com.mivorio.dev137436.app339468.FileDownloader.broadcast.CANCELLED".equals(tAction)) {
                final String tFromUri = aIntent.getStringExtra(EXTRA_FILE_URI);
                if (tFromUri == null || tFromUri.length() <= 0 || !cache.contains(tFromUri))
                    return;
                // A cancelled download only changes the status, which still reaches listeners
                // through BROADCAST_STATUS.
                cache.setStatus(tFromUri, CacheItem.CacheStatus.CANCELLED);
            } else if ("com.mivorio.dev137436.app339468.FileDownloader.broadcast.ERROR".equals(tAction)) {
                final String tFromUri = aIntent.getStringExtra(EXTRA_FILE_URI);
                if (tFromUri == null || tFromUri.length() <= 0 || !cache.contains(tFromUri))
                    return;
                // The status is set to ERROR before either error broadcast is sent.
                cache.setStatus(tFromUri, CacheItem.CacheStatus.ERROR);
                final String tMessage = aIntent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // With a message, the file error broadcast carries it in EXTRA_ERROR_MESSAGE; without one,
                // the generic cache error is sent.
                if (tMessage != null && tMessage.length() > 0) {
                    Intent tIntent = new Intent();
                    tIntent.setAction(BROADCAST_FILE_ERROR);
                    tIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    tIntent.putExtra(EXTRA_ERROR_MESSAGE, tMessage);
                    tIntent.putExtra(EXTRA_FILE_URI, tFromUri);

                    AudioCacheService.this.sendBroadcast(tIntent);
                } else
                    broadcastError();

            }
        }
    }
    
    /**
     * Returns false with no cache, no URI, or no network. It returns true when the file is already
     * cached or a download was started. For example, with overwrite false, the item marked
     * downloaded and its file present, the status becomes READY and ALREADY_IN_CACHE is sent
     * without any network check. An item marked downloaded whose file is gone falls through to a
     * new download.
     */
    public final boolean download(final String aUri, final boolean aOverwrite, final boolean aAutoPlay) {
        if (cache == null || aUri == null || aUri.length() <= 0)
            return false;
        
        if (!aOverwrite && cache.isDownloaded(aUri)) {
            final String tPath = cache.getFilePath(aUri);
            if (new File(tPath).exists()) {
                cache.setStatus(aUri, CacheItem.CacheStatus.READY);
                Intent tIntent = new Intent();
                tIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                tIntent.addCategory(Intent.CATEGORY_DEFAULT);
                tIntent.putExtra(EXTRA_FILE_URI, aUri);
                tIntent.putExtra(EXTRA_TO_PATH, tPath);
                tIntent.putExtra(EXTRA_AUTOPLAY, aAutoPlay);

                sendBroadcast(tIntent);
                return true;
            }
        }
            
        // Checked only after the cache lookup, so files already cached are still reported with no
        // network.
        if (!NetworkCheck.isAvailable())
            return false;
        // The item stays QUEUED until the downloader sends DOWNLOADING.
        cache.setStatus(aUri, CacheItem.CacheStatus.QUEUED);
        // Creates the cache directory and any missing parents before a file path is given out
        // inside it.
        final File tPath = new File(cache.getDirectory());
        tPath.mkdirs();
        // The new path is stored on the item and then read back for the TO_PATH extra, so the
        // downloader writes where the cache will look.
        final String tFileName = cache.createPath(aUri);
        cache.setPath(aUri, tFileName);
        Intent tIntent = new Intent(this, FileDownloader.class);
        tIntent.putExtra(EXTRA_FILE_URI, aUri);
        tIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(aUri));
        // Asks the server for audio content only.
        tIntent.putExtra("com.mivorio.dev137436.app339468.extra.ACCEPT_HEADER", "audio/*");
        tIntent.putExtra(EXTRA_AUTOPLAY, aAutoPlay);
        tIntent.putExtra(EXTRA_OVERWRITE, false);
        // The downloader gets text/html as an unacceptable type.
        ArrayList<String> tList = new ArrayList<String>();
        tList.add("text/html");
        tIntent.putStringArrayListExtra("com.mivorio.dev137436.app339468.extra.UNACCEPTABLE_MIME_TYPES", tList);
        startService(tIntent);
        return true;
    }
    
    public final boolean deleteCachedFile(final String aUri) {
        // Returns false, changing nothing, when there is no cache, no URI or the item is not
        // marked downloaded.
        if (cache == null || aUri == null || aUri.length() <= 0 || !cache.isDownloaded(aUri))
            return false;
        // An item marked downloaded but with no stored path counts as done and is left as it is.
        final String tPath = cache.getFilePath(aUri);
        if (tPath == null || tPath.length() <= 0)
            return true;
        // A file already missing from disk is cleared from the cache at once. No DELETED broadcast
        // is sent in that case.
        if (!new File(tPath).exists()) {
            cache.setDownloaded(aUri, false);
            cache.setStatus(aUri, CacheItem.CacheStatus.READY);
            return true;
        }
        // Deletes on a FileDeleteTask, so true here means deletion started, not that it worked. On
        // success, the callback clears the flag, sets READY and sends DELETED. On failure, it
        // sends a file error naming the path.
        final FileDeleteTask tTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

            @Override
            public final void onResult(final boolean aSuccess) {
                if (aSuccess) {
                    cache.setDownloaded(aUri, false);
                    cache.setStatus(aUri, CacheItem.CacheStatus.READY);
                    AudioCacheService.this.broadcastDeleted(aUri, tPath);
                } else
                    AudioCacheService.this.broadcastDeleteError(aUri, getString(R.string.unable_to_delete_file, tPath));
            }
        });
        tTask.execute(tPath);
        return true;
    }
    
    /**
     * Only a DOWNLOADING item gets a CANCEL request. Any other status, including QUEUED, is left
     * alone. The downloader's reply then arrives as CANCELLED in FileDownloaderReceiver, which
     * sets the item's status.
     */
    public final void cancelDownload(final String aUri) {
        if (cache == null || aUri == null || aUri.length() <= 0)
            return;
        CacheItem.CacheStatus tStatus = cache.getStatus(aUri);
        if (tStatus == CacheItem.CacheStatus.QUEUED) {
            // a queued download is not cancelled
        } else if (tStatus == CacheItem.CacheStatus.DOWNLOADING) {
            // An explicit intent aimed at FileDownloader that carries the cancel action.
            Intent tIntent = new Intent("com.mivorio.dev137436.app339468.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            tIntent.putExtra(EXTRA_FILE_URI, aUri);
            startService(tIntent);
        }
    }
    
    /**
     * Receiver for the getting notices from the AudioCacheSaver.
     * 
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            // Saved, cancelled and error outcomes follow the same steps. The outcome is ignored
            // unless its file name matches savingFile. Then it is broadcast, the save state is
            // cleared, and any pending file is loaded.
            String tAction = aIntent.getAction();

            if ("com.mivorio.dev137436.app339468.AudioCacheSaver.broadcast.SAVED".equals(tAction)) {

                final String tSavedPath = aIntent.getStringExtra(EXTRA_SAVED_FILENAME);
                if (tSavedPath == null || !tSavedPath.equals(savingFile))
                    return;

                Intent tIntent = new Intent();
                tIntent.setAction(BROADCAST_CACHE_SAVED);
                tIntent.addCategory(Intent.CATEGORY_DEFAULT);
                tIntent.putExtra(EXTRA_SAVED_FILENAME, tSavedPath);
                AudioCacheService.this.sendBroadcast(tIntent);
                saving = false;
                savingFile = "";
                // A selected file loads once the save ends, whether it succeeded, was cancelled or
                // failed.
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.mivorio.dev137436.app339468.AudioCacheSaver.broadcast.CANCELLED".equals(tAction)) {
                final String tFile = aIntent.getStringExtra(EXTRA_SAVED_FILENAME);
                if (tFile == null || !tFile.equals(savingFile))
                    return;
                broadcastCancelled(tFile);
                saving = false;
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    // After a cancelled save, the selected file still loads, as it does after a
                    // successful one.
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.mivorio.dev137436.app339468.AudioCacheSaver.broadcast.ERROR".equals(tAction)) {
                final String tFile = aIntent.getStringExtra(EXTRA_SAVED_FILENAME);
                if (tFile == null || !tFile.equals(savingFile))
                    return;
                broadcastError();
                saving = false;
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    // After a failed save, the selected file still loads, as it does after a
                    // successful one.
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Receiver for the getting notices from the AudioCacheLoader.
     * 
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            // Replies for a file other than loadingFile are dropped, so a late reply from an
            // earlier load does nothing.
            String tAction = aIntent.getAction();

            if ("com.mivorio.dev137436.app339468.AudioCacheLoader.broadcast.LOADED".equals(tAction)) {

                final String tFile = aIntent.getStringExtra(EXTRA_SAVED_FILENAME);
                if (tFile == null || !tFile.equals(loadingFile))
                    return;
                // Records the file so that onDestroy and the next selectFile save back to it.
                cacheFile = tFile;
                // The map from the intent replaces the current cache, so every later delegated
                // call uses the loaded data.
                cache = (AudioCacheMap)aIntent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                if (tFile.equals(pendingFile))
                    pendingFile = "";
                // The new map needs its own forwarding listener. The outside listener is kept on
                // the service, so it goes on receiving changes.
                cache.setListener(new CacheListener() {
                    @Override
                    public final void onStatusChanged(final String aFilePath, final CacheItem.CacheStatus aStatus) {
                        broadcastStatus(aFilePath, aStatus);
                        if (listener != null)
                            listener.onStatusChanged(aFilePath, aStatus);
                    }
                });

                Intent tIntent = new Intent();
                tIntent.setAction(BROADCAST_CACHE_LOADED);
                tIntent.addCategory(Intent.CATEGORY_DEFAULT);
                tIntent.putExtra(EXTRA_SAVED_FILENAME, tFile);
                AudioCacheService.this.sendBroadcast(tIntent);
                // The load state is cleared only after LOADED has been broadcast.
                loading = false;
                loadingFile = "";
            } else if ("com.mivorio.dev137436.app339468.AudioCacheLoader.broadcast.CANCELLED".equals(tAction)) {
                final String tFile = aIntent.getStringExtra(EXTRA_SAVED_FILENAME);
                if (tFile == null || !tFile.equals(loadingFile))
                    return;
                // A cancelled or failed load leaves cache and cacheFile as they were.
                broadcastCancelled(tFile);
                loading = false;
                loadingFile = "";
            } else if ("com.mivorio.dev137436.app339468.AudioCacheLoader.broadcast.ERROR".equals(tAction)) {
                final String tFile = aIntent.getStringExtra(EXTRA_SAVED_FILENAME);
                if (tFile == null || !tFile.equals(loadingFile))
                    return;
                broadcastError();
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Reports a successful deletion with the source URI and the path that was removed.
     */
    final void broadcastDeleted(final String aUrl, final String aPath) {
        Intent tIntent = new Intent();
        tIntent.setAction(BROADCAST_DELETED);
        tIntent.addCategory(Intent.CATEGORY_DEFAULT);
        tIntent.putExtra(EXTRA_FILE_URI, aUrl);
        tIntent.putExtra(EXTRA_TO_PATH, aPath);
        sendBroadcast(tIntent);
    }
    
    /**
     * Uses the same action and extras as the downloader's file error, with the message built from
     * the string resource.
     */
    final void broadcastDeleteError(final String aUrl, final String aMessage) {
        Intent tIntent = new Intent();
        tIntent.setAction(BROADCAST_FILE_ERROR);
        tIntent.addCategory(Intent.CATEGORY_DEFAULT);
        tIntent.putExtra(EXTRA_ERROR_MESSAGE, aMessage);
        tIntent.putExtra(EXTRA_FILE_URI, aUrl);
        sendBroadcast(tIntent);
    }

    @Override
    public final boolean contains(final String aUri) {
        // Each read below returns a default when the cache is null: false, -1, NONE, "" or an
        // empty item.
        return cache != null ? cache.contains(aUri) : false;
    }


    @Override
    public final boolean isDownloaded(final String aUri) {
        return cache != null ? cache.isDownloaded(aUri) : false;
    }

    @Override
    public final int getProgress(final String aUri) {
        // -1 means there is no cache to read progress from.
        return cache != null ? cache.getProgress(aUri) : -1;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(final String aUri) {
        return cache != null ? cache.getStatus(aUri) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(final String aUri) {
        return cache != null ? cache.getFilePath(aUri) : "";
    }

    @Override
    public final String getFileName(final String aUri) {
        return cache != null ? cache.getFileName(aUri) : "";
    }

    @Override
    public final String createPath(final String aUri) {
        return cache != null ? cache.createPath(aUri) : "";
    }

    @Override
    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final void setListener(final CacheListener aListener) {
        // Stores the listener on the service, not in the map, so it survives a cache load. The
        // map's own listener forwards each change to it.
        listener = aListener;
    }

    @Override
    public final CacheItem getItem(final String aUri) {
        return cache != null ? cache.getItem(aUri) : CacheItem.emptyItem();
    }

    @Override
    public final void setProgress(final String aUri, final int aProgress) {
        // Each write below does nothing when the cache is null.
        if (cache != null)
            cache.setProgress(aUri, aProgress);
    }

    @Override
    public final void updateProgress(final String aUri, final int aProgress, final CacheItem.CacheStatus aStatus) {
        if (cache != null)
            cache.updateProgress(aUri, aProgress, aStatus);
    }

    @Override
    public final void setStatus(final String aUri, CacheItem.CacheStatus aStatus) {
        if (cache != null)
            cache.setStatus(aUri, aStatus);
    }

    @Override
    public final void setPath(final String aUri, final String aPath) {
        if (cache != null)
            cache.setPath(aUri, aPath);
    }

    @Override
    public final void setDownloaded(final String aUri, final boolean aDownloaded) {
        if (cache != null)
            cache.setDownloaded(aUri, aDownloaded);
    }


    /**
     * Actions read by onStartCommand. SET_ITEM is accepted but does nothing, and START skips the
     * dispatch.
     */
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev137436.app339468.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev137436.app339468.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev137436.app339468.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev137436.app339468.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev137436.app339468.AudioCache.action.DELETE";
    public static final String ACTION_START = "com.mivorio.dev137436.app339468.AudioCache.action.START";

    /**
     * Used when a SAVE_CACHE or LOAD_CACHE intent has no file name.
     */
    public static final String DEFAULT_FILENAME = "com.mivorio.dev137436.app339468_cache.dat";
    
    /**
     * Extra keys shared with the downloader, saver and loader services and with the broadcasts
     * this service sends.
     */
    public static final String EXTRA_SAVED_FILENAME = "com.mivorio.dev137436.app339468.extra.FILENAME";
    public static final String EXTRA_FILE = "com.mivorio.dev137436.app339468.extra.FILE";
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app339468.extra.STATUS";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app339468.extra.AUDIO_CACHE";
    public static final String EXTRA_FILE_URI = "com.mivorio.dev137436.app339468.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app339468.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app339468.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app339468.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app339468.extra.ERROR_MESSAGE";
    /**
     * Actions this service broadcasts, all in the default category.
     */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app339468.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_FILE_ERROR = "com.mivorio.dev137436.app339468.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app339468.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_CACHE_SAVED = "com.mivorio.dev137436.app339468.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CACHE_CANCELLED = "com.mivorio.dev137436.app339468.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_CACHE_ERROR = "com.mivorio.dev137436.app339468.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CACHE_LOADED = "com.mivorio.dev137436.app339468.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_STATUS = "com.mivorio.dev137436.app339468.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DELETED = "com.mivorio.dev137436.app339468.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev137436.app339468.AudioCache.broadcast.ALREADY_IN_CACHE";
}
