/*
 * Runs a podcast episode list screen: it shows a Playlist in a RecyclerView, drives playback
 * through a bound AudioService, and tracks downloads through a bound AudioCacheService. The list
 * is either built in place from four resource arrays or loaded and expanded by the
 * Podcast7816_PlaylistManager service. onStart binds both services and registers four broadcast
 * receivers, and onStop saves the list, cancels the sync task, unbinds and unregisters, so the
 * service and receiver fields hold live objects only between those two calls. Broadcast replies
 * replace the playlist field, pass it to the player through syncServicePlaylist and redraw the
 * adapter, while a CacheSyncTask reconciles cache records with storage, network and player state.
 * Track info dialogs, permission requests and the refresh spinner keep their progress in fields
 * that are written to and read back from the saved-state bundle.
 */
package com.mivorio.dev137436.app339468;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * The activity is the click listener for the transport buttons and both adapter listeners, which
 * is why refreshAdapter passes this three times when it builds the PlaylistAdapter.
 */
public class Podcast7816 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Ids for the managed dialogs: showDialog, removeDialog, onCreateDialog and onPrepareDialog
     * all switch on these two values, so each must stay distinct from ids the base class handles
     * in its own onCreateDialog.
     */
    static final int DIALOG_SHOWING_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list on screen, replaced whole by the playlist manager's LOADED and EXPANDED replies or
     * built directly in onCreate; it stays null until one of those happens, so every reader checks
     * it first.
     */
    private Playlist playlist;
    /**
     * Static, so the value is shared by every instance of this screen; it gates the download
     * entries offered in onCreateItemContextMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Picks the shuffle mode in a fixed order: the shown playlist's mode if there is a list,
     * otherwise the player's mode if the service is bound, otherwise SEQUENTIAL, so the method
     * never returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * -1 marks the accent colour as not yet resolved; onCreate fills it once, and the share
     * actions pass it to ThemeResolver.getName for their fallback text.
     */
    int accentColor = -1;
    /**
     * These two hold the ringtone request type (1, 2 or 3) and the list position while a
     * permission dialog or the system settings screen is open; -1 in both means nothing is
     * pending, and every path that finishes or abandons a request sets both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Refreshed from the preferences in every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /* Saved state handling */
    boolean showingTrackInfo;
    /**
     * The track-info dialog's text lives in these fields so that onSaveInstanceState can store it
     * and onCreate can restore it; showTrackInfo fills them and onPrepareDialog copies them into
     * the dialog's views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means the progress dialog is still waiting,
     * and it is parcelled into the saved state so a recreated screen restarts the fetch in
     * onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last live stream whose metadata came back empty; isNewBadHtml compares
     * against it so a second info request for the same stream skips the network fetch. volatile
     * makes a write from one thread visible to readers on others.
     */
    volatile String lastBadHtml;
    /**
     * The inflated track-info layout, set in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState; it is null until the dialog has been built once.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description view, captured on save and applied in onPrepareDialog, and
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Last text put in the title view, kept so it can be saved and shown again after recreation.
     */
    private String statusText;

    /* Playlist handling */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts playback at track 0 and
     * then clears the flag; onCreate sets it to false.
     */
    private boolean needsRefresh;
    private boolean retainingInstance;

    /* Misc variables */
    private Toast toast = null;
    private int flagsA = -536870913;
    private int flagsB = -536870913;
    private int toolbarColor;
    /**
     * Each service has a bound and a requested flag: requested is set before bindService, bound
     * only when the connection reports in, and onStop unbinds when either is set so a bind that
     * has not connected yet is still released.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /* Async task to synchronize GUI state and cache state with player. */
    private CacheSyncTask cacheSyncTask;

    /**
     * View references are looked up lazily on first use and dropped in onStop, so the next use
     * finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Each flag gates one ringtone group in onContextItemSelected; a selected item from a disabled
     * group is consumed without doing anything.
     */
    private boolean ringtoneGroupEnabled = false;
    private boolean notificationGroupEnabled = false;
    private boolean alarmGroupEnabled = false;
    private boolean shareEnabled = true;

    /* Refresh indicator handling */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu then
     * shows the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /* Broadcast receivers */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStore pendingPlaylistLoad;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the menu or is removed.
     */
    private boolean shareMenuEnabled = true;

    //
    // Constants
    //
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Built from the lower-cased word plus a suffix, so it evaluates to "podcast_event".
     */
    private static final String EVENT_NAME = "Podcast".toLowerCase() + "_event";

    /**
     * Set when the binding connects and cleared in onDestroy; it is not cleared on disconnect, so
     * code relies on audioBound or a null check before using it.
     */
    private AudioService audioService;
    /**
     * Adopts or hands over the playlist as soon as the player is bound, then starts a cache sync.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's reference; the null check below covers
            // the case where that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // An empty player gets this screen's list. If the player already holds an equal
                // list, the player's instance is adopted instead, so the screen, the adapter and
                // the player share one object with one current index. A player holding some other
                // list is left alone.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if (playlist.isSameAs(playerPlaylist)) {
                    // Replacing the field with the player's object means index and state changes
                    // made by the player show up here without copying.
                    playlist = playerPlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }
                // Cancelling the previous task first means only one sync runs at a time;
                // cancel(true) also asks a running background thread to stop.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // A pending refresh restarts playback from the first track now that the service
                // can take the play request.
                if (needsRefresh) {
                    playTrack(0);  // Start playback from scratch
                    needsRefresh = false;
                }
            }
            // The goto-current-track item depends on the service, so the menu is rebuilt to
            // reflect the new binding.
            supportInvalidateOptionsMenu(); // Make sure new state is reflected in options menu
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes here; the old service reference is kept until onDestroy.
            audioBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Connecting the cache service also points it at this screen's cache file, re-enables
            // caching if the player holds this list, gives the adapter the store, and restarts the
            // sync.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The same file name is matched in the LOADED broadcast handler, so the two must stay
            // identical.
            audioCacheService.selectFile("Podcast7816_cache.dat");
            // Caching is switched on only when the player is playing this screen's list, not some
            // other screen's list.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(audioCacheService);
            }
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // On disconnect the adapter loses its store so it no longer reads cache status from a
            // service that has gone away.
            cacheBound = false;
            pendingPlaylistLoad = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }
    };

    private boolean blinkVisible = false;
    /**
     * Each run of the controller toggles the current-time label, producing a blink.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The flag is applied before it is flipped: it starts false, so the first run
                // hides the label, the second shows it, and so on.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created when the activity is constructed, so posted work runs on the main thread; fetch
     * callbacks go through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Copies the player position into the seek bar and time label, then schedules itself again
     * after 1000 ms while the player is playing; it stops by itself once playback stops or the
     * service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the player has none; that branch still passes the
                    // value to the seek bar but shows 0:00 instead of formatting it.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(FormatUtils.formatTime(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the options menu: the share item becomes an always-visible action with its icon or is
     * removed, and the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept so showRefreshProgress and hideRefreshProgress can swap its
        // action view; it is null when the item was removed, and both methods then leave the menu
        // alone.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // This passes the inflater and true to the base class's three-argument overload rather
        // than the framework's single-menu version.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Items not handled here, or handled with a false result, fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            // The episode screen is opened only when the player holds this exact list and has a
            // current track; the list is published through the manager's static setter so the
            // episode screen can read it, and CLEAR_TOP reuses an existing episode screen in the
            // stack.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean inPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (inPlaylist && currentTrack != -1) {
                        Intent episodeIntent = new Intent(this, Podcast7816_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast7816_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // The share text prefers the player's title and uri, then the list's current item,
            // then a fallback built from the accent colour name. For example, a player title "Ep
            // 1" with uri "a.mp3" gives the listening_to string formatted with "Ep 1", followed by
            // a space and "a.mp3".
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    // A title equal to the no_track placeholder string is treated as no title, so
                    // only the uri is shared.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the player has no track but this list has a current index.
                    description = buildTrackDescription(playlist.getCurrentItem());
                }
                // Covers the case where neither the player nor the list supplied any text.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ThemeResolver.getName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Refresh stores the scroll position and asks the manager to rebuild the list;
            // expandPlaylist also starts the spinner.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items report unhandled, so the base class's handler decides what they
            // do.
            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }
            // The repeat items change mode without a toast; the repeat indicator button in onClick
            // uses the same setter with a toast.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        // An unhandled item, or one whose case left handled false, is offered to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the player and the shown list, stores it, and optionally shows a toast.
     * The stored value is not read when a playlist loads, because the manager replies reset
     * repeatMode to OFF.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String optionalToastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The mode is stored as its enum name, such as ALL_TRACKS, under REPEAT_MODE in the
        // preferences file named here; commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app339468.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (optionalToastText != null && optionalToastText.length() > 0) {
            if (optionalToastText != null && optionalToastText.length() > 0) {
                // One toast is created and reused, so quick repeated taps replace its text instead
                // of queueing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(optionalToastText);
                    toast.show();
                }
            }
        }
    }

    private static String getEventName() {
        return EVENT_NAME;
    }

    /**
     * Request code 50 comes back from the system write-settings screen opened in
     * handleSettingsPermission. If the permission is now granted and a request is pending, the
     * storage-permission step continues; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    handleStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this list to the player and sends the play action with the list's current
            // index, or 0 when there is no list, plus player type 2.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev137436.app339468.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev137436.app339468.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistInPlayer()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistInPlayer()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast naming the new mode; a missing list counts as OFF, so the first tap sets
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; otherwise the tapped
     * index and the published list go to the episode screen.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast7816_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast7816_PlaylistManager.setCurrentPlaylist(playlist);
            ActivityUtils.launch(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types chosen in handleStoragePermission. Only the
     * first result is checked because exactly one permission is requested, and the pending pair is
     * cleared afterwards on every path, including the default one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendToRingtoneService(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendToRingtoneService(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendToRingtoneService(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status from the manager
     * triggers a fresh expansion, and a SAVED one a conditional reload.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityUtils.onActivityRestart();
            PlaylistStatus status = Podcast7816_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // A saved playlist is reloaded only if it is older than a day.
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the ones onCreate reads back, including the exact spelling
     * of "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The scroll offset is taken from the live dialog only while it is shown; otherwise no
        // value is written and onCreate falls back to 0.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View descScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (descScrollView != null) {
                trackInfoScrollY = descScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers; every step is guarded by its own flag
     * or null check, so a repeated onStart registers nothing twice, and onStop resets those fields
     * so the next start registers again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The mode is read from the preferences on every start, so a change made in the
        // preferences screen applies when the user comes back.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        // The cache service is bound with its START action, and BIND_AUTO_CREATE creates the
        // service if it is not running yet.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheStartIntent = new Intent("com.mivorio.dev137436.app339468.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            bindService(cacheStartIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache receiver listens for all seven cache broadcasts; AudioCacheServiceReceiver
        // decides which of them it acts on.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app339468.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app339468.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app339468.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app339468.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app339468.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app339468.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app339468.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app339468.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app339468.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app339468.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app339468.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app339468.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app339468.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app339468.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Tears down everything onStart set up, so nothing here may assume the services are still
     * reachable after this returns.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on every stop unless the manager reports it is already
        // saving one.
        if (playlistExpandable && !Podcast7816_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding that was only requested is released too, which keeps the two flags and the
        // system's binding count in step.
        if (audioBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter drops the cache store before the cache service is unbound, so it stops
        // reading cache status at that point.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore(null);
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are looked up again on next use, and any refresh spinner is removed so none is
        // left running while stopped.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The goto-current-track item uses the same test as its handler in onOptionsItemSelected, so
     * it is visible exactly when that handler would open the episode screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean inPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean hasCurrent = inPlaylist && currentTrack != -1;
                gotoCurrentMenuItem.setVisible(hasCurrent);
            } else {
                gotoCurrentMenuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * -1 means no colour was found, and the previous toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Skips binding while a bind is connected or pending, so a repeated call never binds twice;
     * the start intent carries player type 2.
     */
    private void bindAudioService() {
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev137436.app339468.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev137436.app339468.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Saving passes the list through the manager's static current-playlist slot and names the JSON
     * file in the intent; the manager later replies with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.action.SAVE", null,
                this, Podcast7816_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.FILENAME", "Podcast7816_playlist.json");
        Podcast7816_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the menu is not built yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a spinner hidden before the menu exists never appears
     * afterwards.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, and the callers here only pass the three handled types.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current list and cache store, then
     * restores the scroll position and starts a pending refresh.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        playlistAdapter.setCacheStore(audioCacheService);
                    }
                }
            }
            // "listIndex" is written by savePosition; it defaults to 0 on first run, which scrolls
            // to the top.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int toPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(toPosition);
                }
            }

            // A pending refresh plays track 0 only when the player is stopped, or paused on a
            // different list; a player already busy with this list is left alone, and the flag is
            // cleared either way.
            if (needsRefresh && playlist != null && audioService != null) {
                boolean inSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !inSameList)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /* Hands the given playlist to the player, keeping the player's current track and state. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new list nothing happens; with a player that holds no list,
        // the new list is passed over without any index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                Playlist shownPlaylist = playlist;
                boolean samePlaylist;
                // The shown list counts as the player's list when it is the same object or when
                // all ten listed fields are equal; a null shown list fails the instanceof test and
                // counts as different.
                if (shownPlaylist == currentPlaylist) {
                    samePlaylist = true;
                } else if (shownPlaylist instanceof Playlist) {
                    samePlaylist = Objects.equals(currentPlaylist.playlistId, shownPlaylist.playlistId)
                            && Objects.equals(currentPlaylist.name, shownPlaylist.name)
                            && Objects.equals(currentPlaylist.activityClassName, shownPlaylist.activityClassName)
                            && Objects.equals(currentPlaylist.folder, shownPlaylist.folder)
                            && Objects.equals(currentPlaylist.shuffleMode, shownPlaylist.shuffleMode)
                            && Objects.equals(currentPlaylist.sourceName, shownPlaylist.sourceName)
                            && Objects.equals(currentPlaylist.repeatMode, shownPlaylist.repeatMode)
                            && Objects.equals(currentPlaylist.timestamp, shownPlaylist.timestamp)
                            && Objects.equals(currentPlaylist.items, shownPlaylist.items)
                            && Objects.equals(currentPlaylist.title, shownPlaylist.title);
                } else {
                    samePlaylist = false;
                }
                // When the shown list differs from the player's, the new list is handed over only
                // if the player's list isSameAs it; otherwise the method returns and the player
                // keeps its own list.
                if (!samePlaylist) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The player's index is kept if it still points at the item being played;
                    // otherwise the played item is searched in the new list, first by equals, then
                    // by uri with indexOf, ending at -1 when it is not found.
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !audioService.getCurrentItem().isSameAs(currentPlaylist.getItem(currentTrack))) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            currentTrack = -1;
                            if (newPlaylist.items != null) {
                                int count = newPlaylist.items.size();
                                for (int i = 0; i < count; i++) {
                                    if (playerItem.equals(newPlaylist.items.get(i))) {
                                        currentTrack = i;
                                        break;
                                    }
                                }
                            }
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(playerItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1, leaves the list's
                    // own current index as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copying the player state lets the adapter and the context menu show the right
                // state for the current item.
                newPlaylist.playerState = audioService.playerState;
            }
            // The player ends up with the new list in every branch that reaches here, including
            // when the shown list was already the player's own.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Called from the fetch callbacks. It first clears the task and pending item so a save no
     * longer records the fetch, then posts the dialog work to the handler so it runs on the main
     * thread.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult titleAndShoutcast) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // LoadResult.empty() is compared by identity, so only that exact instance
                    // counts as "no metadata"; a null result is handled the same way.
                    if (titleAndShoutcast != null && titleAndShoutcast != LoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream title is appended after a blank line: item title
                        // "Live" and stream title "Song" give "Live", two line separators, then
                        // "Song".
                        if (titleAndShoutcast.getTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + titleAndShoutcast.getTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The stream block has five lines: online or offline depending on whether
                        // streamStatus is non-zero, current and unique listeners, peak, maximum,
                        // and bitrate.
                        trackInfoShoutcast = (titleAndShoutcast.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(titleAndShoutcast.currentListeners), Integer.valueOf(titleAndShoutcast.uniqueListeners)) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(titleAndShoutcast.peakListeners)) +
                                lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(titleAndShoutcast.maxListeners)) +
                                lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(titleAndShoutcast.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so values from an earlier item never
                    // show; the scroll offset is reset and showingTrackInfo is set before the
                    // dialog opens.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);
                    // An empty result for a uri is remembered, so the next info request for that
                    // stream shows the item's own fields at once without a fetch.
                    if (titleAndShoutcast == LoadResult.empty() && isNewBadHtml(audioItem.uri)) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Formats "title (artist, album, date) uri", leaving out empty parts, and wraps the result in
     * the listening_to string. An item without a title contributes only its uri, and a null item
     * contributes an empty string.
     */
    private String buildTrackDescription(AudioItem currentItem) {
        String description = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String yearStr = currentItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = yearStr != null && yearStr.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present. For example, title "Ep 3" with album "Show" and no artist or year gives
                // "Ep 3 (Show)" followed by a space and the uri.
                if (haveArtist || haveAlbum || haveYear) {
                    description = title + " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            // The year string is parsed by DateParser and shown as an abbreviated
                            // date, so a value that DateParser cannot handle affects sharing as
                            // well as display.
                            description += ", " + DateUtils.formatDateTime(this, DateParser.parse(yearStr).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        description += album;
                        if (haveYear) {
                            description += ", " + DateUtils.formatDateTime(this, DateParser.parse(yearStr).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        description += DateUtils.formatDateTime(this, DateParser.parse(yearStr).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description += ")";
                } else {
                    description = title;
                }
                // The separating space is added only when something came before the uri.
                if (description.length() > 0) {
                    description += " ";
                }
                description += currentItem.uri;
            } else {
                String urlOrFileName = currentItem.uri;
                if (urlOrFileName != null && urlOrFileName.length() > 0) {
                    description = currentItem.uri;
                } else {
                    description = "";
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Asks the manager to load the saved JSON list, passing a maximum age; the manager answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second makes the receiver expand the
     * list instead.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.action.LOAD", null,
                this, Podcast7816_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.FILENAME", "Podcast7816_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Builds an empty template list with this screen's name, ordering, shuffle, repeat and episode
     * class, publishes it through the manager's static slot, and starts the EXPAND action.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast7816_PlaylistManager.class);
        // The template carries only settings; the items come from the four resource arrays whose
        // ids go in the intent below.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Podcast7816/podcast_playlist_339468_137436_7816";
        playlistExpander.ordering = Playlist.Ordering.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.activityClassName = "com.mivorio.dev137436.app339468.Podcast7816_Episode";
        Podcast7816_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast7816_track_files);
        intent.putExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast7816_track_titles);
        intent.putExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast7816_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast7816_track_types);
        intent.putExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.FILENAME", "Podcast7816_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same JSON file
        // that loadPlaylistIfStale reads.
        intent.putExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * True only when the service is bound, a list exists, and the player's list isSameAs it; the
     * transport buttons and the service receiver use this test.
     */
    private boolean isPlaylistInPlayer() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False for a null id or for the stream already known to return no metadata.
     */
    private boolean isNewBadHtml(String contentId) {
        return contentId != null && !contentId.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty uri, and then checks the service's path for that
     * uri on disk.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Runtime write-settings permission exists only from Android M onward, so older versions
     * always report true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Runs on a background thread: it checks each list item's cache record against storage,
     * network and player state, correcting what is out of date, and returns whether anything
     * changed. onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean dataChanged = false;
            // The list is read once, so a list loaded meanwhile does not change under the loop.
            final Playlist playlist = Podcast7816.this.playlist;
            if (playlist != null && audioCacheService != null) {
                // Storage mounted read-only still counts as available, because files that are
                // already cached can still be read.
                String extStorageState = Environment.getExternalStorageState();
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(extStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
                // Network availability is sampled once per run, not once per item.
                boolean networkAvailable = NetworkCheck.isAvailable();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Cancellation is checked before every item, so a replaced task stops part way
                    // through the list.
                    for (int i = 0; i < count && this.isCancelled() == false; ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Items with no cache record are skipped by the download and status
                            // checks, but the player status block below still applies to them.
                            if (audioCacheService.contains(fileName)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileName);
                                // A record marked downloaded is cleared when storage is
                                // unavailable or its file is missing, so the list stops offering
                                // the file as cached.
                                if (cacheItem.downloaded && (externalStorageAvailable == false || cachedFileExists(fileName) == false)) {
                                    audioCacheService.setDownloaded(fileName, false);
                                    dataChanged = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued remote items that are not live streams are started again
                                // with the same call the Download menu entry uses, but only while
                                // the network is up.
                                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && item.type.isLiveStream() == false) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)) {
                                    // A PLAYING or STREAMING mark on an item the player is not
                                    // playing from this list is stale and is reset to STOPPED.
                                    if (isCurrentPlaylist == false || isCurrentItem == false) {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The current item's status mirrors the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped player leaves the
                            // status unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded-file check runs.
                    int count = playlist.size();
                    for (int i = 0; i < count && this.isCancelled() == false; ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (audioCacheService.contains(fileName)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileName);
                                if (cacheItem.downloaded && (externalStorageAvailable == false || cachedFileExists(fileName) == false)) {
                                    audioCacheService.setDownloaded(fileName, false);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Results from a cancelled task are dropped, so only the most recent sync can redraw the
         * list.
         */
        @Override
        protected void onPostExecute(Boolean dataChanged) {
            if (this.isCancelled() == false) {
                if (dataChanged) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast7816_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of the activity classes the base class uses for this screen's parent navigation, read
     * from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability is decided by the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the list view, restores saved state, and then takes one of three paths: ask the
     * manager to load an expandable list, build a fixed list in place from resources, or wait for
     * a load the manager already has running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast7816_activity_title);

        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeResolver.getAccentColor(this);
        }

        boolean restoringDialog = false;
        // Restored fields follow the keys written in onSaveInstanceState; a missing scroll offset
        // defaults to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A screen recreated with an open or pending info dialog asks for an immediate reload
            // further down.
            restoringDialog = showingTrackInfo || (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsRefresh = false;
        // The load and build paths run only when the manager is not already loading; otherwise the
        // broadcast from the running load will deliver the list.
        if (Podcast7816_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is passed while a dialog is being restored, otherwise one
                // day.
                loadPlaylistIfStale(restoringDialog ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable list is built synchronously here and shown at once, without any
                // broadcast round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Podcast7816/podcast_playlist_339468_137436_7816";
                playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;
                Resources resources = getResources();
                String[] fileNames = resources.getStringArray(R.array.Podcast7816_track_files);
                String[] fileTitles = resources.getStringArray(R.array.Podcast7816_track_titles);
                String[] fileDescriptions = resources.getStringArray(R.array.Podcast7816_track_descriptions);
                String[] fileTypes = resources.getStringArray(R.array.Podcast7816_track_types);
                playlistExpander.items = null;
                playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;
                boolean cancelled = false;
                // The four arrays must all exist and have equal lengths; otherwise items stays
                // null and the builder receives no item list.
                if (fileNames != null && fileTitles != null && fileDescriptions != null && fileTypes != null &&
                        fileNames.length == fileTitles.length && fileNames.length == fileDescriptions.length &&
                        fileNames.length == fileTypes.length) {
                    playlistExpander.items = new ArrayList<>(fileNames.length);
                    for (int i = 0, fileCount = fileNames.length; i < fileCount; ++i) {
                        // The loop stops at the first check that sees CANCELLED, and then neither
                        // the timestamp nor DONE is set.
                        if (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        // Enum valueOf throws IllegalArgumentException if a type string is not the
                        // exact name of a TrackType constant.
                        AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(fileTypes[i]);
                        AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.uri = fileNames[i];
                        itemBuilder.title = fileTitles[i];
                        itemBuilder.description = fileDescriptions[i];
                        itemBuilder.type = trackType;
                        playlistExpander.items.add(itemBuilder.build());
                    }
                }
                if (!cancelled) {
                    // The timestamp is one of the fields compared in syncServicePlaylist, so lists
                    // built at different times do not count as equal there.
                    playlistExpander.timestamp = System.currentTimeMillis();
                    playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.DONE;
                }
                playlistExpander.ordering = Playlist.Ordering.MANUAL;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.activityClassName = "com.mivorio.dev137436.app339468.Podcast7816_Episode";
                // The finished list is shown at once; refreshAdapter also restores the saved
                // scroll position.
                playlist = playlistExpander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags come from Playlist.isExpandable; on recreation the saved
            // values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // If the running job is an expansion, the spinner is shown until the EXPANDED or ERROR
            // broadcast arrives.
            if (Podcast7816_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);  // Rocker will change music volume, not phone ring volume
        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        ActivityUtils.setupAds(this, adContainer);
        // The current rotation of the default display is recorded when the screen is created.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, so anything that
     * changes per showing is filled in onPrepareDialog instead.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
                dlgBuilder.setTitle(R.string.track_info_dialog_title);
                dlgBuilder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so a later save does not reopen the
                // dialog after recreation.
                dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = dlgBuilder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch, clears the pending item and removes the
                // dialog, so a later request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * On each showing it either fills the info dialog from the trackInfo fields or starts the
     * fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOWING_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                // Each optional field controls three views, its heading, divider line and text,
                // which are shown together when it has text and all set to GONE otherwise; the
                // same pattern repeats for album, year, stream info and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; done right away, it could be clamped against the old content
                            // height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With nothing pending, for instance after recreation without a fetch, the progress
            // dialog is simply removed.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams query Icecast metadata, unless the stream is the one already known
                // to return nothing; that case goes straight to the dialog with the empty result.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        IcecastMetadataCallback callback =
                                new IcecastMetadataCallback() {
                                    @Override
                                    public void onTrackInfo(AudioItem item, LoadResult titleAndShoutcast) {
                                        showTrackInfo(audioItem, titleAndShoutcast);
                                    }
                                };
                        IcecastMetadataTask icecastTask = new IcecastMetadataTask(callback);
                        trackInfoTask = icecastTask;
                        icecastTask.execute(new String[]{audioItem.uri});
                    } else {
                        // Passing LoadResult.empty() here makes showTrackInfo take its no-metadata
                        // branch.
                        showTrackInfo(audioItem, LoadResult.empty());
                    }
                } else {
                    // Non-stream items use an asset or remote fetch whose callback ignores its
                    // result and passes null, so the dialog shows only the item's title and
                    // description.
                    pendingTrackItem = audioItem;
                    PodcastTrackInfoCallback callback = new PodcastTrackInfoCallback() {
                        @Override
                        public void onTrackInfo(AudioItem item, LoadResult titleAndShoutcast) {
                            showTrackInfo(audioItem, null);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String fileDirectory = playlist.folder;
                            // Assets in a folder are opened by joined path: folder "pod" and file
                            // "e1.mp3" give "pod/e1.mp3"; an empty or null folder uses the file
                            // name alone.
                            String assetFileName = fileDirectory == null || "".equals(fileDirectory) ? fileName : fileDirectory + "/" + fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and the dialog
                            // falls back to the item's own fields.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Removal is posted because this runs while the dialog itself is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * The fetch is cancelled so its callback does not open a dialog on a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Saving the scroll position on every pause keeps "listIndex" current for refreshAdapter.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, along with the
     * list's player state name and current index, in this activity's own preferences file.
     */
    private void savePosition() {
        int position = -1;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The text is remembered for the saved state, and also shown if the title view can be found.
     */
    private void setStatusText(String statusDescription) {
        statusText = statusDescription;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusDescription);
        }
    }

    /**
     * Hands one list item to SetRingtoneService after checking, in order, mounted storage, a list,
     * a valid index, a non-live item, and for ringtones a device with telephony; each failed check
     * shows its own toast instead.
     */
    private void sendToRingtoneService(int pos, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A device reporting PHONE_TYPE_NONE has no telephony, so it cannot take a
                        // ringtone, but notification and alarm sounds are still allowed.
                        boolean phoneOnWifi = tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                        if (phoneOnWifi && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app339468.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev137436.app339468.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev137436.app339468.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending request, then asks for storage permission: with a rationale dialog when
     * the system says one should be shown, otherwise directly. If the permission is already
     * granted, it dispatches at once and clears the pending pair.
     */
    private void handleStoragePermission(int requestType, int index) {
        pendingPermissionRequest = requestType;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request type doubles as the permission request code, so
                                // onRequestPermissionsResult can map codes 1 to 3 back to ringtone
                                // types.
                                ActivityCompat.requestPermissions(Podcast7816.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm, the same mapping
            // onRequestPermissionsResult uses.
            switch (requestType) {
                case 1:
                    sendToRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    sendToRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    sendToRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Keeps the request pending while the user visits the system write-settings screen;
     * onActivityResult then picks it up under request code 50 and continues with the storage
     * check.
     */
    private void handleSettingsPermission(final int requestType, int index) {
        pendingPermissionRequest = requestType;
        pendingPermissionIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen is opened for this app's own package through a
                        // package: URI.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app339468"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog any other way goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Plays a list position: it sets the list's index, reads the item through the adapter's list,
     * and only with an item and a bound service sends the play action, resuming from the cached
     * progress when the cache has a value of 0 or more.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Without an adapter or a matching item nothing is sent, even though the list's index has
        // already changed.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.playlist == null ? null : playlistAdapter.playlist.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev137436.app339468.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    int lastProgress = audioCacheService.getProgress(item.uri);
                    if (lastProgress >= 0) {
                        playIntent.putExtra("com.mivorio.dev137436.app339468.extra.SEEK_TO", lastProgress);
                    }
                }
                startService(playIntent);
                trackTitleView = null;
                // If the service is not bound yet, binding with the play intent connects it so
                // later controls work.
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Context items carry the list position as their item id and the action as their group id, the
     * same pairs that onCreateItemContextMenu adds.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // An id of -1 carries no position and goes straight to the base class.
        int pos = item.getItemId();
        if (pos != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneGroupEnabled) {
                        // Without write-settings access the settings step comes first;
                        // onActivityResult then continues with the storage permission step.
                        if (canWriteSettings()) {
                            handleStoragePermission(1, pos);
                        } else {
                            handleSettingsPermission(1, pos);
                        }
                    }
                    break;
                case 2:
                    if (notificationGroupEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, pos);
                        } else {
                            handleSettingsPermission(2, pos);
                        }
                    }
                    break;
                case 3:
                    if (alarmGroupEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, pos);
                        } else {
                            handleSettingsPermission(3, pos);
                        }
                    }
                    break;
                case 4: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String description = buildTrackDescription(audioItem);
                                // The same fallback text as the share action in
                                // onOptionsItemSelected is used when the description is empty.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, ThemeResolver.getName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Showing the progress dialog is what starts the fetch, because onPrepareDialog
                // reads the pending item.
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11:     // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        // Only remote items that are not live streams can be downloaded. Without a
                        // bound cache service a DOWNLOAD intent is sent instead, with AUTOPLAY
                        // true, so the DOWNLOADED broadcast later starts playback.
                        if (audioItem != null && audioItem.isRemote() && audioItem.type.isLiveStream() == false) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app339468.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app339468.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app339468.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:   //  Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isRemote() && audioItem.type.isLiveStream() == false) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app339468.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app339468.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app339468.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:  // Cancel download
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:     // Stream - but really, just play from current position
                    // Both this group and group 15 call playTrack the same way, so streaming
                    // resumes from the stored progress just as play does.
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:     // Play
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:     // Pause
                    // Pause and stop act only on the item the player is currently on in this same
                    // list; for any other row they do nothing.
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case 17:    // Stop
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case 18: { // Rewind
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        // The current item is seeked to 0 as well as having its stored progress
                        // reset; other items only get their stored progress reset, and that needs
                        // the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(pos), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();  // Refresh the list
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // Deleting goes to the bound cache service, or as a DELETE intent when
                            // it is not bound; a DELETED broadcast later shows a toast.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev137436.app339468.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev137436.app339468.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base class's answer at once; every known group
                    // falls through to handled = true, whether or not it acted.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the long-press menu for a valid position. Remote items that are not downloaded get
     * download, stream and player controls; local or downloaded items get play, player controls
     * and delete. Info and share come last; without a cache service only those two are added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                if (audioItem != null && audioItem.isRemote() && audioItem.isLocalFile() == false && audioCacheService.isDownloaded(audioItem.uri) == false) {
                    if (downloadEnabled == true) {
                        boolean allowDownloadAndPlay = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
                            // Download entries are hidden while the item is queued, downloading,
                            // downloaded or playing.
                            allowDownloadAndPlay = status != CacheItem.CacheStatus.QUEUED
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (allowDownloadAndPlay) {
                            // While the item is streaming only the plain download entry is
                            // offered, not download-and-play.
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only during an active download.
                    boolean allowCancelDownload = audioCacheService != null
                            && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (allowCancelDownload) {
                        contextMenu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    boolean allowStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
                        // A queued item can still be streamed; streaming, downloading, downloaded
                        // and playing items cannot.
                        allowStream = status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (allowStream) {
                        contextMenu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // An item is current only when the player holds this list and the list's
                    // current index equals the position.
                    boolean isCurrentItem = (audioService == null ? false : playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                    if (isCurrentItem == true && audioService.isPlaying()) {
                        contextMenu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentItem == true && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Rows that are not playing show rewind when stored progress is above 0.
                        int progressValue = audioCacheService.getProgress(audioItem.uri);
                        if (progressValue > 0) {
                            contextMenu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean isCurrentItem = (audioService == null ? false : playlist.isSameAs(audioService.getPlaylist())) && this.playlist.isCurrentIndex(position);
                    // The state comes from the list, where syncServicePlaylist copies it from the
                    // player, rather than from the service itself.
                    AudioService.PlayerState state = playlist.playerState;
                    if (isCurrentItem == false || state != AudioService.PlayerState.Playing) {
                        contextMenu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isCurrentItem == true) {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                            contextMenu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped) {
                            contextMenu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progressValue = audioCacheService.getProgress(audioItem.uri);
                        if (progressValue > 0) {
                            contextMenu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for files the cache reports as downloaded.
                    if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri) == true) {
                        contextMenu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Info appears for every valid position; share follows only when shareEnabled is set.
            contextMenu.add(6, position, Menu.NONE, R.string.track_info_dialog_title);
            if (shareEnabled == true) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts while the screen is between onStart and
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app339468.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app339468.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Acts only while the player holds this list, so broadcasts about another screen's playback
     * leave this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistInPlayer()) {
                if ("com.mivorio.dev137436.app339468.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev137436.app339468.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app339468.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app339468.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar's maximum is reset from the service duration on every position
                    // update, so it stays right across track changes.
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app339468.extra.SEEK_POSITION", 0);
                        seekBar.setMax(audioService.getDuration());
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(FormatUtils.formatTime(seekPosition));
                        }
                    }
                } else if ("com.mivorio.dev137436.app339468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev137436.app339468.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev137436.app339468.broadcast.ERROR".equals(action)) {
                    // Player errors replace the title text, and the message is kept for the saved
                    // state.
                    String message = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Maps cache broadcasts to list redraws, autoplay, toasts and sync restarts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app339468.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app339468.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev137436.app339468.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already cached download is played only when the uri is in this
                // list and the request asked for autoplay.
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int position = -1;
                    if (playlist != null) {
                        position = playlist.indexOf(fromUri);
                    }
                    if (position != -1) {
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app339468.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                            }
                            // The play intent is built from the action string, so it works even
                            // while audioService is null; bindAudioService then connects the
                            // service if needed.
                            Intent playIntent = new Intent("com.mivorio.dev137436.app339468.audio.action.PLAY",
                                    null, Podcast7816.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev137436.app339468.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev137436.app339468.extra.PLAYER_TYPE", 2);
                            Podcast7816.this.startService(playIntent);
                            bindAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app339468.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        // The toast appears only for uris that belong to this list.
                        if (playlist.indexOf(fromUri) != -1) {
                            Toast.makeText(Podcast7816.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app339468.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.FILENAME");
                // Only the load of this screen's own cache file restarts the sync; loads of other
                // files are ignored.
                if (filename != null && filename.equals("Podcast7816_cache.dat")) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev137436.app339468.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev137436.app339468.AudioCache.broadcast.ERROR".equals(action)) {
                // An error message from the cache is shown as a long toast; a missing or empty
                // message shows nothing.
                String errMessage = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.ERROR_MESSAGE");
                if (errMessage != null && errMessage.length() > 0) {
                    Toast.makeText(Podcast7816.this, errMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles the manager's replies: LOADED and EXPANDED adopt the list, NOT_LOADED starts an
     * expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced, so it compares the player with the old
                // list; a player holding no list also counts.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Read before the list is replaced, so a reloaded list keeps the shuffle mode of
                // the list it replaces, while repeat is always reset to OFF.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The loaded list arrives through the manager's static slot, not in the intent.
                Playlist loaded = Podcast7816_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded list is saved again right away; the expanded branch does not do
                    // this because the manager already saves after expanding.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved list is rebuilt by expansion, which also saves it.
                expandPlaylist();  // Regenerate and save
            } else if ("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Podcast7816_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager has no list to hand over.
                hideRefreshProgress();
            } else if ("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
