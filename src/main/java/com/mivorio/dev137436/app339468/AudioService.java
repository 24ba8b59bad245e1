/*
 * Runs one MediaPlayer through the Playback wrapper and moves it through four states. A play
 * request resolves an item, and playItem either continues the loaded one or hands off to load,
 * which resets the player, picks a source (asset, file, cached download or network) and prepares
 * it asynchronously. onPrepared then starts or pauses the item, completion moves on through
 * onTrackEnd, and errors end in fail. Every state change is broadcast and copied into the
 * playlist; with caching on, each step also records status and position in the bound
 * AudioCacheService. halt is the single path back to Stopped.
 */
package com.mivorio.dev137436.app339468;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of the playlist it is handed (or a single URL) through a MediaPlayer. Remote
 * items stream, unless caching is on and the item is downloaded, when its cached file plays.
 * Screens start it with the PLAY / PAUSE / STOP / SKIP / PREVIOUS / REWIND actions, bind it
 * through a ServiceBinder, and follow it through the player broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Preparing lasts from load until onPrepared. Only Playing and Paused count as loaded, so
     * position and duration are read only then.
     */
    public enum PlayerState {Stopped, Preparing, Playing, Paused}

    public enum AudioFocusState {Focused, NoFocus}

    private static final String PREFIX = "com.mivorio.dev137436.app339468.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String CHANNEL_ID = PREFIX + "audio.PLAYBACK";
    private static final int NOTIFICATION_ID = 1;
    /**
     * The userAction argument of onTrackChanged: the user moved to the item, or the previous one ended.
     */
    private static final long USER_ACTION = 1;
    private static final long TRACK_END = 0;

    /**
     * What this service believes about focus: set by ensureFocus and the focus listener, and
     * cleared by halt, which also gives focus back.
     */
    AudioFocusState audioFocus = AudioFocusState.NoFocus;
    AudioFocusHelper audioFocusHelper;
    /**
     * Null after onDestroy; load and startPlayback check for that.
     */
    Playback player;
    PlayerState playerState = PlayerState.Stopped;
    /**
     * Taken from the play or bind intent and only echoed back in STATE_CHANGED broadcasts.
     */
    int playerType;
    /**
     * Index of the current item in the playlist; -1 when the item is not from it.
     */
    int trackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True only while a remote item plays from its URI instead of a cached file; cleared at each
     * load.
     */
    private boolean streaming;
    private boolean autoStart = true;
    /**
     * Milliseconds to seek to once the item is prepared, or -1 for none. Set by load and by seekTo
     * while preparing, used by onPrepared or startPlayback, and cleared by halt.
     */
    private int pendingSeek = -1;
    /**
     * Set by a pause that is allowed to end, such as a transient focus loss, so that the next
     * focus gain resumes playback.
     */
    private boolean resumeOnFocusGain;
    /**
     * A pause asked for while the item is preparing; onPrepared carries it out instead of
     * starting.
     */
    private boolean pauseWhenPrepared;
    private boolean cacheEnabled;
    /**
     * True once bindService has succeeded, so the cache service is bound once and unbound only if
     * it was bound.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Main-looper handler, so position ticks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Broadcasts the position now and then every second while Playing; the first tick in any other
     * state ends the chain. Callers remove pending ticks before running it, so only one chain runs
     * at a time.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (playerState == PlayerState.Playing) {
                sendPosition(getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service out of the binder's reference. Any other binder, or a cleared
            // reference, leaves cacheService null, which turns every cache lookup off.
            Object bound = service instanceof ServiceBinder ? ((ServiceBinder<?>) service).serviceReference.get() : null;
            cacheService = bound instanceof AudioCacheService ? (AudioCacheService) bound : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this, new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int change) {
                // Any change other than a gain (loss, transient loss or ducking) pauses. Only
                // AUDIOFOCUS_LOSS keeps it paused: after a transient loss, pause(false) sets
                // resumeOnFocusGain, so the next gain restarts playback.
                if (change == AudioManager.AUDIOFOCUS_GAIN) {
                    audioFocus = AudioFocusState.Focused;
                    if (resumeOnFocusGain && isPaused()) {
                        startPlayback();
                    }
                } else {
                    audioFocus = AudioFocusState.NoFocus;
                    if (isPlaying()) {
                        pause(change == AudioManager.AUDIOFOCUS_LOSS);
                    }
                }
            }
        });
        // This service is the prepared listener; completion goes to onTrackEnd, and errors go to
        // fail, which stops the player and broadcasts ERROR.
        player = new Playback(this, this, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackEnd();
            }
        }, new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                return true;
            }
        }, new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                onBufferUpdate();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each known action maps to one method; any other action is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (getPreviousAction().equals(action)) {
                previous();
            }
        }
        // Once the process is killed, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The player type may change with each bind, and each bind gets its own ServiceBinder.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // Only a live player is stopped, so destroying an idle service sends no extra
        // STATE_CHANGED and saves no cache state.
        if (playerState != PlayerState.Stopped) {
            stop();
        }
        handler.removeCallbacks(positionTicker);
        // Set to null once released, so load and startPlayback return early afterwards.
        if (player != null) {
            player.release();
            player = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        super.onDestroy();
    }

    /**
     * Senders must use these exact strings, since onStartCommand compares the action against them.
     */
    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    /**
     * 0: plays on through the playlist by its repeat mode; 1: one sound, stopping at its end.
     */
    int getMode() {
        return 0;
    }

    int getType() {
        return playerType;
    }

    public int getPlayerType() {
        return playerType;
    }

    void ensureFocus() {
        // Focus is asked for only when it is not already held. A refusal leaves NoFocus, and
        // startPlayback plays anyway.
        if (audioFocus != AudioFocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocusState.Focused;
        }
    }

    /**
     * Plays the playlist item at TRACK_INDEX (default: the playlist's current one), from SEEK_TO ms
     * when given. The item already loaded goes on instead of starting over; without an index the
     * loaded item (or the last URL) is what plays.
     */
    void play(Intent intent) {
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // Without an index, the loaded item continues when it came from a URL (index -1) or when
        // the player is not stopped. A stopped playlist item falls through, so the playlist's
        // current item is loaded afresh.
        if (!intent.hasExtra(EXTRA_TRACK_INDEX) && currentItem != null && (trackIndex == -1 || playerState != PlayerState.Stopped)) {
            playItem(trackIndex, currentItem, seekTo);
        } else if (playlist != null && playlist.size() > 0) {
            // An index the playlist rejects falls back to the first item. With no playlist, or an
            // empty one, and nothing loaded, PLAY does nothing.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            if (!playlist.isValidIndex(index)) {
                index = 0;
            }
            playItem(index, playlist.getItem(index), seekTo);
        }
    }

    /**
     * Plays the URL (or file path) the intent carries, outside the playlist.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        // No data string means nothing plays.
        if (url != null) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = url;
            builder.title = Uri.parse(url).getLastPathSegment();
            // For example, /music/b.mp3 becomes a LOCAL_FILE titled b.mp3. Anything not starting
            // with / or file: is treated as remote and may play from the cache.
            builder.type = url.startsWith("/") || url.startsWith("file:") ? AudioItem.TrackType.LOCAL_FILE : AudioItem.TrackType.REMOTE;
            // Index -1 keeps the item outside the playlist, so reaching its end stops the player.
            playItem(-1, builder.build(), intent.getIntExtra(EXTRA_SEEK_TO, -1));
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /**
     * With stayPaused false the item plays again when audio focus comes back. An item still
     * preparing is left paused once it is prepared.
     */
    void pause(boolean stayPaused) {
        if (playerState == PlayerState.Preparing) {
            // Paused and Stopped players are left alone.
            pauseWhenPrepared = true;
        } else if (playerState == PlayerState.Playing) {
            player.pause();
            handler.removeCallbacks(positionTicker);
            resumeOnFocusGain = !stayPaused;
            // Removes the notification and drops the foreground state while paused.
            stopForeground(true);
            // The position is saved along with PAUSED, so the cache holds where the item was left.
            saveCacheState(CacheItem.CacheStatus.PAUSED, getPosition());
            setPlayerState(PlayerState.Paused);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    public void stop() {
        // STOPPED is stored with the current position; when nothing is loaded, getPosition gives
        // -1 and no position is stored.
        halt(getPosition());
    }

    /**
     * Moves to the next item of the playlist and plays it.
     */
    void skip() {
        if (playlist != null && playlist.size() > 0) {
            // The result of next is not checked: whatever the playlist then reports as current
            // plays from its start.
            playlist.next(Playlist.Trigger.MANUAL);
            playItem(playlist.getCurrentIndex(), playlist.getCurrentItem(), -1);
        }
    }

    private void previous() {
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playItem(playlist.getCurrentIndex(), playlist.getCurrentItem(), -1);
        }
    }

    /**
     * The current item back to its start.
     */
    void rewind() {
        // Stored progress becomes 0 and the status stays as it was. The seek itself is deferred
        // while preparing and dropped when stopped.
        seekTo(0);
        saveCacheState(null, 0);
    }

    public void seekTo(int positionMs) {
        // Without the SEEK_TO capability a loaded item ignores the request. The new position is
        // broadcast at once rather than on the next tick.
        if (isLoaded()) {
            if (player.hasCapability(Playback.Capability.SEEK_TO)) {
                player.seekTo(positionMs);
                sendPosition(positionMs);
            }
        } else if (playerState == PlayerState.Preparing) {
            pendingSeek = positionMs;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (autoStart && !pauseWhenPrepared) {
            startPlayback();
        } else {
            // Reset here so it affects only this preparation. Progress -1 leaves the stored
            // position as it was.
            pauseWhenPrepared = false;
            if (pendingSeek >= 0) {
                player.seekTo(pendingSeek);
                pendingSeek = -1;
            }
            saveCacheState(CacheItem.CacheStatus.PAUSED, -1);
            setPlayerState(PlayerState.Paused);
        }
    }

    /**
     * Starts (or resumes) the prepared item at the pending seek position and shows the notification.
     */
    void startPlayback() {
        // Returns early when called, for example on a focus gain, before any item is ready.
        if (player == null || !player.isPrepared()) {
            return;
        }
        ensureFocus();
        if (pendingSeek >= 0) {
            player.seekTo(pendingSeek);
            pendingSeek = -1;
        }
        player.start();
        // Cleared so that a later focus gain does not restart an item that is already playing
        // again.
        resumeOnFocusGain = false;
        saveCacheState(streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING, -1);
        // Avoids a second STATE_CHANGED when the item is already Playing.
        if (playerState != PlayerState.Playing) {
            setPlayerState(PlayerState.Playing);
        }
        // Rebuilt on each start, so the text follows the current title.
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        handler.removeCallbacks(positionTicker);
        // Removing first keeps a single tick chain, and run broadcasts the position immediately.
        positionTicker.run();
    }

    void setPlayerState(PlayerState state) {
        // Broadcasts even when the state has not changed. The playlist gets the same state, so
        // code holding it sees the state without asking the service.
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getType());
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
    }

    /**
     * Shows the text in the player's ongoing notification, which keeps the service in the foreground.
     */
    void updateNotification(String text) {
        CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is registered on every call, named after the app label and at low
            // importance; older systems have no channels, hence the branch.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(label).setContentText(text).setOngoing(true);
        // The same id each time, so the notification on screen is replaced rather than added to.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The loaded item is looked up by uri in the new playlist, so the playlist's current index
        // follows what is already playing. When the index is negative, the playlist's own index
        // stays.
        trackIndex = playlist != null && currentItem != null ? playlist.indexOf(currentItem.uri) : -1;
        if (playlist != null) {
            playlist.playerState = playerState;
            if (trackIndex >= 0) {
                playlist.setCurrentIndex(trackIndex);
            }
        }
        // Subclass hook; it gets null when the playlist is cleared.
        onQueueChanged(playlist == null ? null : playlist.name);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist or it has no mode set.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether a prepared item starts by itself or waits, paused, for PLAY.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * With caching on, downloaded items play from the cache, which also keeps each item's status
     * and progress; the cache service is bound the first time.
     */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
        // Binds only once. Turning caching off only stops lookups and records, and the binding
        // stays. A failed bind leaves cacheBound false, so the next enable tries again.
        if (enabled && !cacheBound) {
            cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Never null: AudioItem.empty() when nothing is loaded.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public boolean hasTrack() {
        // Unlike getCurrentItem, this tells whether anything is loaded at all.
        return currentItem != null;
    }

    String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // Falls back to the uri when the item has no title.
        return currentItem.title != null ? currentItem.title : currentItem.uri;
    }

    /**
     * Milliseconds into the loaded item; -1 when none is loaded.
     */
    public int getPosition() {
        return isLoaded() && player != null ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Gives 0 rather than -1 when nothing is loaded.
        return isLoaded() && player != null ? player.getDuration() : 0;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isBuffering() {
        return playerState == PlayerState.Preparing;
    }

    public boolean isLoaded() {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
    }

    /**
     * The current item comes from the network, not from a cached or local file.
     */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public boolean isStreamingActive() {
        return isStreaming() && isPlaying();
    }

    /**
     * Empty hooks for subclasses. load calls session start when leaving Stopped and calls track
     * change; halt calls session end and idle when playback ends; setPlaylist calls queue change;
     * the player's buffering callback calls buffer update.
     */
    protected void onEnterIdle() {
    }

    protected void onSessionStart() {
    }

    protected void onSessionEnd() {
    }

    protected void onQueueChanged(String queueName) {
    }

    protected void onTrackChanged(String mediaId, long userAction) {
    }

    protected void onBufferUpdate() {
    }

    /**
     * The loaded item goes on (from seekTo when given); any other item is loaded in its place.
     */
    private void playItem(int index, AudioItem item, int seekTo) {
        if (item == null) {
            return;
        }
        // Same index, same uri and a live player mean the item continues: a pause requested while
        // preparing is cancelled, any seek is applied, and a paused item resumes. For example,
        // with index 2 Playing, PLAY with index 2 and SEEK_TO 30000 only seeks.
        if (index == trackIndex && item.isSameAs(currentItem) && playerState != PlayerState.Stopped) {
            if (index >= 0 && playlist != null) {
                playlist.setCurrentIndex(index);
            }
            pauseWhenPrepared = false;
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (playerState == PlayerState.Paused) {
                startPlayback();
            }
            return;
        }
        // The item being left is recorded as STOPPED at its position before the new one loads.
        if (playerState != PlayerState.Stopped) {
            saveCacheState(CacheItem.CacheStatus.STOPPED, getPosition());
        }
        load(index, item, seekTo, USER_ACTION);
    }

    private void load(int index, AudioItem item, int seekTo, long userAction) {
        if (player == null) {
            return;
        }
        // Compared before the fields are replaced, so reloading the same item at the same index,
        // for example after a stop, sends no TRACK_CHANGED.
        boolean changed = index != trackIndex || !item.isSameAs(currentItem);
        trackIndex = index;
        currentItem = item;
        if (index >= 0 && playlist != null) {
            playlist.setCurrentIndex(index);
        }
        if (changed) {
            Intent trackChanged = broadcast("TRACK_CHANGED");
            trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
            sendBroadcast(trackChanged);
            sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
            onTrackChanged(item.uri, userAction);
        }
        // Ticks of the previous item are dropped, and the player is reset before the new source is
        // set.
        handler.removeCallbacks(positionTicker);
        player.reset();
        // A seek to 0 is not needed, since a prepared item starts at its beginning; any earlier
        // pending seek is discarded.
        pendingSeek = seekTo > 0 ? seekTo : -1;
        pauseWhenPrepared = false;
        streaming = false;
        try {
            if (item.isAsset()) {
                String folder = playlist == null ? null : playlist.folder;
                // An asset opens under the playlist's folder when there is one: folder sounds and
                // uri a.ogg open sounds/a.ogg. The descriptor is closed once setDataSource
                // returns.
                try (AssetFileDescriptor descriptor = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)) {
                    player.setDataSource(descriptor);
                }
            } else if (item.isLocalFile()) {
                player.setDataSource(item.uri);
            } else if (item.isRemote()) {
                String cached = cachedPath(item);
                // The item streams when no usable cached file exists.
                streaming = cached == null;
                player.setDataSource(streaming ? item.uri : cached);
            } else {
                // EMBEDDED, INVALID and PODCAST_FEED items end in fail.
                throw new IOException("Not a playable item: " + item.type);
            }
        } catch (IOException | RuntimeException e) {
            // fail runs halt, which records STOPPED for the new item, because currentItem has
            // already been replaced.
            fail();
            return;
        }
        // Captured before the switch, so onSessionStart runs only when starting from Stopped, not
        // when moving between items.
        PlayerState was = playerState;
        setPlayerState(PlayerState.Preparing);
        if (was == PlayerState.Stopped) {
            onSessionStart();
        }
        // Returns at once; onPrepared carries on when the item is ready.
        player.prepareAsync();
    }

    /**
     * The downloaded file of a remote item, when caching is on and the file is there.
     */
    private String cachedPath(AudioItem item) {
        if (cacheEnabled && cacheService != null && cacheService.isDownloaded(item.uri)) {
            String path = cacheService.getFilePath(item.uri);
            // The file is also checked on disk, since a stored path may name a file that no longer
            // exists.
            if (path != null && !path.isEmpty() && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Records the current item's status and progress (ms, when >= 0) in the cache, when caching is on.
     */
    private void saveCacheState(CacheItem.CacheStatus status, int progress) {
        if (cacheEnabled && cacheService != null && currentItem != null && currentItem.uri != null) {
            // A negative progress or a null status leaves that field as stored, so callers can
            // update one without the other.
            if (progress >= 0) {
                cacheService.setProgress(currentItem.uri, progress);
            }
            if (status != null) {
                cacheService.setStatus(currentItem.uri, status);
            }
        }
    }

    /**
     * At an item's end the playlist moves on by its repeat mode; a single sound, a URL or the end
     * of the list stops. A finished item starts over next time.
     */
    private void onTrackEnd() {
        handler.removeCallbacks(positionTicker);
        // Only a playlist item in mode 0 advances. A URL item (index -1), or a next that returns
        // false, stops with progress 0.
        if (getMode() == 0 && trackIndex >= 0 && playlist != null) {
            // The finished item is stored at 0, so it starts from the beginning next time.
            saveCacheState(CacheItem.CacheStatus.STOPPED, 0);
            // Points the playlist back at the finished item before asking for the next one.
            playlist.setCurrentIndex(trackIndex);
            if (playlist.next(Playlist.Trigger.TRACK_END)) {
                load(playlist.getCurrentIndex(), playlist.getCurrentItem(), -1, TRACK_END);
                return;
            }
        }
        halt(0);
    }

    private void fail() {
        // The message names the item that failed. halt(-1) stores STOPPED without touching the
        // saved position.
        String message = getString(R.string.error_unable_to_play, getTrackTitle());
        halt(-1);
        Intent error = broadcast("ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendBroadcast(error);
    }

    /**
     * Stops the player, storing the given progress (ms, when >= 0) for the current item.
     */
    private void halt(int progress) {
        // Captured first, so the cache record and the end hooks run only when something was
        // playing, paused or preparing; STATE_CHANGED is broadcast either way.
        PlayerState was = playerState;
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.reset();
        }
        pendingSeek = -1;
        resumeOnFocusGain = false;
        if (was != PlayerState.Stopped) {
            saveCacheState(CacheItem.CacheStatus.STOPPED, progress);
        }
        stopForeground(true);
        // Focus is given back only when this service holds it.
        if (audioFocus == AudioFocusState.Focused && audioFocusHelper != null) {
            audioFocusHelper.abandonFocus();
            audioFocus = AudioFocusState.NoFocus;
        }
        setPlayerState(PlayerState.Stopped);
        if (was != PlayerState.Stopped) {
            onSessionEnd();
            onEnterIdle();
        }
    }

    private void sendPosition(int positionMs) {
        Intent intent = broadcast("POSITION_CHANGED");
        // The uri is null when nothing is loaded.
        intent.putExtra(PREFIX + "extra.FILE", getCurrentItem().uri);
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", positionMs);
        sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        // For example, STATE_CHANGED becomes PREFIX followed by broadcast.STATE_CHANGED, with
        // CATEGORY_DEFAULT added.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
