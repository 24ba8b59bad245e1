/*
 * Shows one episode of the shared podcast playlist and lets the user play, pause, stream,
 * download, cancel, rewind and delete it through the buttons, the options menu and a context menu.
 * onStart binds AudioService for playback and AudioCacheService for cache status and saved
 * positions, and registers three receivers; onStop saves the cache, unbinds both services and
 * unregisters the receivers. The fields playlist and trackIndex pick the episode shown, and
 * getCurrentFile turns them into the URI that the broadcast handlers compare against before they
 * touch the status line, seek bar, play and pause buttons or menu items. Play requests go through
 * startPlayback, which chooses direct play, streaming or a download from the item type, its cache
 * status and the play-mode preference.
 */
package com.mivorio.dev137436.app339468;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev137436.app339468.AudioService.PlayerState;
import com.mivorio.dev137436.app339468.CacheItem.CacheStatus;

import java.util.Date;

/**
 * View references such as statusText, seekBar and the buttons are looked up lazily by helper
 * methods, because onStop clears some of them and broadcasts can arrive before a view was first
 * fetched; each helper tries findViewById and skips the update when the layout has no such view.
 */
public class Podcast7816_Episode extends MivorioActivity
{
	/**
	 * Receives AudioCacheService broadcasts. LOADED is matched on the cache file name; every other
	 * branch acts only when the broadcast's URI or file equals getCurrentFile, so download and
	 * status events for other episodes of the playlist leave this screen unchanged.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app339468.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.FILENAME");
				// Only the cache file that this activity selects on connect and saves in onStop
				// matters here; once it is loaded, the download, cancel and delete items are
				// recomputed from the statuses it holds.
				if (filename != null && filename.equals("Podcast7816_cache.dat"))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app339468.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev137436.app339468.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app339468.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						// DOWNLOADED and ALREADY_IN_CACHE share this branch, so both end the
						// progress bar that FileDownloaderReceiver showed while bytes arrived.
						hideDownloadProgress();
						updateMenuItems();

						// If part of an autoplay then start
						if (intent.getBooleanExtra("com.mivorio.dev137436.app339468.extra.AUTOPLAY", false))
						{
							// Play the downloaded file
							Intent playIntent = new Intent("com.mivorio.dev137436.app339468.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							// The status label and the stored cache status switch to PLAYING
							// before the PLAY intent is sent; updateSavedProgress also records the
							// bound service's position, or only the status when no audio service
							// is bound.
							setStatusText(CacheStatus.PLAYING);
							updateSavedProgress(fromUri, CacheStatus.PLAYING);
							playIntent.putExtra("com.mivorio.dev137436.app339468.extra.TRACK_INDEX", trackIndex);
							// Player type 2 is the value this activity puts on each PLAY intent,
							// and the one AudioServiceReceiver requires before it applies a
							// STATE_CHANGED broadcast to this screen.
							playIntent.putExtra("com.mivorio.dev137436.app339468.extra.PLAYER_TYPE", 2);
							startAudioService(playIntent);
						}
						else
						{
							// Update status to downloaded
							setStatusText(CacheStatus.DOWNLOADED);
							updateSavedProgress(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev137436.app339468.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						// Replace status text, then delay returning to paused, stopped, etc.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							// The "deleted" message stays for 4500 ms before the runnable
							// recomputes the status from live state, so the user sees the
							// confirmation even while a track keeps playing.
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									// Check for current audio progress
									if (audioService != null)
									{
										// The order is playing, then paused, then the cache
										// status. For example, with the audio service bound but
										// stopped and the cache bound, the label becomes the
										// file's cache status; with neither service bound the
										// "deleted" message stays on screen.
										if (audioService.isPlaying())
										{
											setStatusText(CacheStatus.PLAYING);
										}
										else if (audioService.isPaused())
										{
											setStatusText(CacheStatus.PAUSED);
										}
										else if (cacheService != null)
										{
											setStatusText(cacheService.getStatus(getCurrentFile()));
										}
									}
									else if (cacheService != null)
									{
										setStatusText(cacheService.getStatus(getCurrentFile()));
									}
									updateMenuItems();
								}
							}, 4500);
						}
						// The toast appears at once, together with the temporary status message,
						// not after the delay.
						Toast.makeText(Podcast7816_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev137436.app339468.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						setStatusText(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev137436.app339468.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.ERROR_MESSAGE");
						// A non-empty ERROR_MESSAGE is formatted into R.string.error_message; a
						// missing or empty one falls back to the generic ERROR label.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusText(CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev137436.app339468.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.FILE");
				if (file != null && file.length() > 0)
				{
					if (file.equals(getCurrentFile()))
					{
						String statusString = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.STATUS");
						if (statusString != null)
						{
							// CacheStatus.valueOf needs the exact name of an enum constant; any
							// other string makes it throw IllegalArgumentException.
							setStatusText(CacheStatus.valueOf(statusString));
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Receives AudioService broadcasts about player state, playback position, track changes and
	 * errors. A state change is applied only when it concerns this screen's track; any other state
	 * change puts the seek bar, buttons and blinking back to idle.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev137436.app339468.broadcast.STATE_CHANGED".equals(action))
			{
				String stateValue = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev137436.app339468.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app339468.extra.CURRENT_ITEM");

				// A state counts for this screen only when it comes from player type 2 and carries
				// an item, and when the playlist's current index equals trackIndex and that item
				// matches the playlist's current item. When playlist is the service's own
				// instance, adopted on connect, getCurrentIndex follows the service. For example,
				// if the service moves from track 3 to track 4 while track 3 is shown, the next
				// state change resets this screen to play mode.
				if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex
					&& item.isSameAs(playlist.getCurrentItem()))
				{
					// The STATE extra must name a PlayerState constant; PlayerState.valueOf throws
					// when the name is missing or unknown.
					handlePlayerState(PlayerState.valueOf(stateValue));
					if (PlayerState.valueOf(stateValue) == PlayerState.Playing)
					{
						// Once this track plays, the playlist's current index has changed, so the
						// go-to-current-track item is checked again.
						updateGotoMenuItem();
					}
				}
				else
				{
					resetProgress();
					updatePlaybackButtons(false);
					stopBlinking();
				}
			}
			else if ("com.mivorio.dev137436.app339468.broadcast.POSITION_CHANGED".equals(action))
			{
				// Ignore if not current file
				String file = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.FILE");
				// Position updates for other files are dropped so that they cannot move this
				// episode's seek bar.
				if (isCurrentFile(file))
				{
					int currentPosition = intent.getIntExtra("com.mivorio.dev137436.app339468.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(FormatUtils.formatTime(currentPosition));
					}
					if (cacheService != null)
					{
						// Each position broadcast for this file is also stored as the cache
						// progress, which showCachedProgress and syncPlaybackUi read back whenever
						// the service is not on this track.
						cacheService.setProgress(file, currentPosition);
					}
				}
			}
			else if ("com.mivorio.dev137436.app339468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update
			}
			else if ("com.mivorio.dev137436.app339468.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev137436.app339468.extra.TRACK_INDEX", -1);
				// The screen follows the service to the new track; an equal index needs no reload.
				if (newTrackIndex != trackIndex)
				{
					loadTrack(newTrackIndex);
				}
			}
			else if ("com.mivorio.dev137436.app339468.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the audio service is bound.
				if (audioService != null)
				{
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Receives FileDownloader broadcasts about byte progress, cancellation and errors of this
	 * episode's download, and drives the status text and the download progress bar from them.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app339468.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app339468.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app339468.extra.TOTAL_BYTES", 0L);
					// With a known total, the text shows the progress out of the total and the bar
					// moves; a total of 0 means the size is unknown, so only the byte count is
					// shown and the bar is left as it was. For example, 5,000,000 of 20,000,000
					// bytes uses the downloading_x_of_y_bytesize string.
					if (totalBytes > 0L)
					{
						setStatusMessage(FormatUtils.formatBytesOfTotal(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both counts go through toProgressUnits to become the int values
						// setDownloadProgress takes; that method hides the bar once progress
						// reaches the maximum.
						setDownloadProgress(FormatUtils.toProgressUnits(progressBytes), FormatUtils.toProgressUnits(totalBytes));
					}
					else
					{
						setStatusMessage(FormatUtils.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app339468.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					setStatusText(CacheStatus.CANCELLED);
					// Cancel and error both hide the download progress bar along with changing the
					// status.
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app339468.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	// Progress Runnable, used to poll for progress information from the service
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Polls the bound service while it is playing or paused. The runnable posts itself
			// again after 1000 ms only while playing, so a pause ends the chain, and
			// syncPlaybackUi has to post it again when playback resumes.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				// When the service is on another playlist or track, the seek bar is left alone,
				// but the chain still goes on while playing and picks up again if the service
				// returns to this track.
				boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

				if (isCurrentTrack)
				{
					int currentPosition = audioService.getPosition();
					// A position of 0 or less is shown as 0:00 at the start of the bar.
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(FormatUtils.formatTime(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// If playing, then post this progress Runnable again
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Static switch shared by all instances; onPrepareOptionsMenu and onCreateContextMenu check it
	 * before offering download entries.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * One checker is shared by all instances of this activity; isParentReachable asks it with this
	 * activity and the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private AudioCacheService cacheService;
	/**
	 * cacheBindPending and cacheBound together stop onStart from calling bindService again while a
	 * connection is outstanding or already live; onStop clears both when it unbinds.
	 */
	private boolean cacheBindPending;
	private boolean cacheBound;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Default tint for the play and pause icons and the text views until applyAccentColor replaces
	 * it.
	 */
	private int accentColor = 0xDFFFFFFF;

	private AudioService audioService;
	private boolean audioServiceBound;
	private boolean audioBindPending;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Flipped by the blink runnable each time it runs; it decides whether the next run shows or
	 * hides the current time.
	 */
	private boolean blinkVisible;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Container around the buttons; updatePlaybackButtons swaps its click listener between play
	 * and pause, and onCreate registers it for the context menu.
	 */
	private View buttonsView;

	/**
	 * Position of this activity in the activity_000_classes array, found once in onCreate and
	 * passed to ThemeResolver.getName in loadTrack; it is -1 before the search and when no entry
	 * matches.
	 */
	int activityIndex = -1;
	/**
	 * Index of the shown episode in playlist, with -1 meaning none is shown. Only loadTrack and
	 * the restore of the "Track" entry saved in onSaveInstanceState set it.
	 */
	private int trackIndex = -1;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	
	private ProgressBar downloadProgress;
	
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * The playlist the episode belongs to. The audio connection may replace it with the service's
	 * own Playlist instance, after which both share its current index and player state.
	 */
	private Playlist playlist;
	private boolean showShareItem = true;

	private int toolbarSwatchColor;

	/**
	 * Read from PodcastPreferences in each onStart; in startPlayback it decides whether a remote
	 * file that is not cached is streamed or downloaded first.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * Created on the thread that constructs the activity, so the delayed status refresh after a
	 * delete runs on that same thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each run flips the current-time text between visible and invisible; startBlinking and
	 * stopBlinking post and remove this runnable on the controller's handler.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				if (blinkVisible)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast7816_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Adds an item only when its id is not in the menu yet, so repeated calls for the same menu do
	 * not create duplicates. Ids 11 to 19 are the ones onContextItemSelected handles.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int text)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(Menu.NONE, id, Menu.NONE, text);
		}
	}
	
	/**
	 * Returns false while the cache service is unbound. Any status other than QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING allows a download, so for example CANCELLED or ERROR lets the user try
	 * again.
	 */
	@SuppressWarnings("Duplicates")
	private boolean canDownload(String localFileName)
	{
		boolean canDownload = false;
		if (cacheService != null)
		{
			CacheStatus status = cacheService.getStatus(localFileName);
			if (status != CacheStatus.QUEUED
					&& status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED
					&& status != CacheStatus.PLAYING
					)
			{
				canDownload = true;
			}
		}
		return canDownload;
	}

	/**
	 * Acts only when the service holds this playlist and is on this track. The cache status is set
	 * to PAUSED before the PAUSE intent is sent, so the stored status reads paused before the
	 * service itself reacts.
	 */
	private void pausePlayback()
	{
		// If currently playing then pause
		if (audioService != null && playlist != null)
		{
			if (playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
			{
				if (cacheService != null)
				{
					cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
				}
				
				// Send Intent to pause
				Intent serviceIntent = new Intent("com.mivorio.dev137436.app339468.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}
	
	/**
	 * Starts playback of the shown track. Local or invalid items are played directly; embedded
	 * items are left alone; remote items play from the cache when downloaded, and otherwise are
	 * streamed when defaultPlayMode is STREAM or downloaded with autoplay. Each play path sends
	 * the seek bar's position as SEEK_TO and stores it as cache progress, so playback resumes
	 * where the bar stands. Nothing happens when trackIndex is not a valid index of playlist.
	 */
	@SuppressWarnings("Duplicates")
	private void startPlayback(PlayMode defaultPlayMode)
	{
		// If this track is indeed in the Playlist, then initiate playback
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// The service receives this playlist before any PLAY intent, so the TRACK_INDEX extra
			// refers to this playlist's order.
			if (audioService != null)
			{
				// Load the playlist
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoStart(true);
				audioService.setCacheEnabled(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (item.isLocalFile() || item.isInvalid())
				{
					Intent serviceIntent = new Intent("com.mivorio.dev137436.app339468.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev137436.app339468.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev137436.app339468.extra.PLAYER_TYPE", 2);

					// Check for saved progress
					int progress = getSeekPosition();
					serviceIntent.putExtra("com.mivorio.dev137436.app339468.extra.SEEK_TO", progress);
					if (cacheService != null)
					{
						cacheService.setProgress(item.uri, progress);
					}

					setStatusText(CacheStatus.PLAYING);
					startAudioService(serviceIntent);
				}
				else if (item.isEmbedded())
				{
					// Embedded items are not played from here
				}
				else if (item.isRemote())
				{
					if (cacheService != null)
					{
						// If file is cached, then play, otherwise download/stream
						if (cacheService.isDownloaded(item.uri))
						{
							Intent serviceIntent = new Intent("com.mivorio.dev137436.app339468.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev137436.app339468.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.mivorio.dev137436.app339468.extra.PLAYER_TYPE", 2);

							// Check for saved progress
							int progress = getSeekPosition();
							serviceIntent.putExtra("com.mivorio.dev137436.app339468.extra.SEEK_TO", progress);
							cacheService.setProgress(item.uri, progress);

							// STREAMING is shown only when the service is already buffering this
							// same item; otherwise the cached file is reported as PLAYING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isBuffering())
							{
								setStatusText(CacheStatus.STREAMING);
							}
							else
							{
								setStatusText(CacheStatus.PLAYING);
							}
							startAudioService(serviceIntent);
						}
						else
						{
							if (defaultPlayMode == PlayMode.STREAM)
							{
								Intent serviceIntent = new Intent("com.mivorio.dev137436.app339468.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("com.mivorio.dev137436.app339468.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("com.mivorio.dev137436.app339468.extra.PLAYER_TYPE", 2);

								// Check for saved progress
								int progress = getSeekPosition();
								serviceIntent.putExtra("com.mivorio.dev137436.app339468.extra.SEEK_TO", progress);
								cacheService.setProgress(item.uri, progress);

								// For a stream the test is reversed: an item the service is
								// already streaming shows PLAYING, anything else shows STREAMING
								// until state broadcasts update it.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreamingActive())
								{
									setStatusText(CacheStatus.PLAYING);
								}
								else
								{
									setStatusText(CacheStatus.STREAMING);
								}
								startAudioService(serviceIntent);
							}
							else
							{
								// If the file is available to be downloaded, then do so
								if (canDownload(item.uri))
								{
									String fromUri = item.uri;
									if (fromUri != null && fromUri.length() > 0)
									{
										if (NetworkCheck.isAvailable())
										{
											// The current seek position is stored as the file's
											// progress first; the download then starts with the
											// third argument true, the same value the Download and
											// Play context item passes.
											cacheService.setProgress(item.uri, getSeekPosition());
											if (!cacheService.download(fromUri, false, true))
											{
												// A false return means the download could not be
												// started, which is reported as a toast.
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else
										{
											Toast.makeText(this,R.string.error_external_storage_not_available,Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					}
					else
					{
						// Without the cache service the remote item's cache status cannot be
						// checked, so nothing is played.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Falls back to defaultStatus when the cache reports NONE or is unbound. For example, a
	 * playing track whose file is DOWNLOADED shows the downloaded label, while one with no cache
	 * entry shows PLAYING.
	 */
	private CacheStatus statusOrDefault(String file, CacheStatus defaultStatus)
	{
		CacheStatus status = cacheService != null ? cacheService.getStatus(file): CacheStatus.NONE;
		if (status == CacheStatus.NONE)
		{
			status = defaultStatus;
		}
		return status;
	}
	
	/**
	 * Shows free text, such as errors or byte counts, in place of a CacheStatus label; it looks
	 * the view up again because onStop sets statusText to null.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	private void setStatusText(CacheStatus status)
	{		
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			// Stopped and ready states show no status text
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * The bar is visible only while progress is below max: 40 of 100 shows it, 100 of 100 hides
	 * it.
	 */
	private void setDownloadProgress(int progress, int max)
	{
		if (downloadProgress == null)
		{
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps a player state onto the screen. Playing resyncs the seek bar and restarts polling,
	 * Paused blinks the current time, Stopped resets the bar to 0:00, and Preparing shows
	 * Buffering only for a remote item that is not downloaded. Any state not listed here only
	 * updates the buttons.
	 */
	private void handlePlayerState(PlayerState state)
	{
		// Only Playing shows the pause button; Preparing still shows play.
		updatePlaybackButtons(state == PlayerState.Playing);
		if (state == PlayerState.Playing)
		{
			syncPlaybackUi();
			stopBlinking();
			setStatusText(statusOrDefault(getCurrentFile(), CacheStatus.PLAYING));
		}
		else if (state == PlayerState.Paused)
		{
			startBlinking();
			setStatusText(CacheStatus.PAUSED);
		}
		else if (state == PlayerState.Stopped)
		{
			resetProgress();
			stopBlinking();
			setStatusText(statusOrDefault(getCurrentFile(), CacheStatus.STOPPED));
		}
		else if (state == PlayerState.Preparing)
		{
			stopBlinking();

			// Set status text to Buffering if the current remote item is not available locally
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null && currentItem.isRemote() && (cacheService == null || !cacheService.isDownloaded(currentItem.uri)))
				{
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Records the status and position of a file when the cache service and playlist are present.
	 * Without a bound audio service the position is unknown, marked -1, and only the status is
	 * written.
	 */
	private void updateSavedProgress(String file, CacheStatus status)
	{
		if (file != null && cacheService != null && playlist != null)
		{
			int progress;
			if (audioService != null)
			{
				progress = audioService.getPosition();
			}
			else
			{
				progress = -1;
			}
			if (progress != -1)
			{
				cacheService.updateProgress(file, progress, status);
			}
			else
			{
				cacheService.setStatus(file, status);
			}
		}
	}

	private String getCurrentFile()
	{
		// Gives "" when there is no playlist or no item at the track index. Every broadcast
		// handler rejects empty URIs first, so "" never counts as the current file.
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}
	
	/**
	 * Falls back to 0 when the layout has no seek bar, so SEEK_TO is then 0.
	 */
	private int getSeekPosition()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	/**
	 * Rejects null and empty names before comparing, the same guard the receivers apply inline.
	 */
	private boolean isCurrentFile(String fileName)
	{
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
	}
	
	/**
	 * True only when the service holds this playlist and is on trackIndex; a false result also
	 * covers an unbound service, which is why callers can dereference audioService after a true
	 * result.
	 */
	private boolean isServiceOnThisTrack()
	{
		if (audioService != null && playlist != null)
		{
			if (playlist.isSameAs(audioService.getPlaylist()))
			{
				if (audioService.trackIndex == trackIndex)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Refreshes the seek bar from the best source: the service's live position and duration when
	 * it has this track loaded, otherwise the position saved in the cache. It installs the drag
	 * listener and sets the buttons only while the audio service is bound, and does nothing when
	 * the layout has no seek bar.
	 */
	private void syncPlaybackUi()
	{
		// Begin updates for progress bar, if present
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null)
			{
				boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
				if (audioService.isLoaded() && isCurrentTrack)
				{
					// Get maximum seek time
					seekBar.setMax(audioService.getDuration());

					int progress = audioService.getPosition();
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTime(FormatUtils.formatTime(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Display the track duration
					int duration = audioService.getDuration();
					if (duration > 0)
					{
						setTotalTime(FormatUtils.formatTime(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Begin the updates if the Service is playing
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					// Without the cache or an item the bar goes to 0 and the time text keeps its
					// last value.
					AudioItem item = playlist != null ? playlist.getItem(trackIndex): null;
					if (cacheService != null && item != null)
					{
						int progress = cacheService.getProgress(item.uri);
						if (progress > 0)
						{
							seekBar.setProgress(progress);
							setCurrentTime(FormatUtils.formatTime(progress));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					else
					{
						seekBar.setProgress(0);
					}
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; the setProgress calls made by polling and
						// broadcasts arrive with fromUser false, so they do not loop back into the
						// service.
						if (fromUser)
						{
							if (audioService != null)
							{
								// Only seek the service if it is playing this track
								if ((playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex))
								{
									audioService.seekTo(progress);
								}
								// The time text and the cache progress are updated even when the
								// service plays another track, so a drag sets this episode's
								// resume point without disturbing that playback.
								setCurrentTime(FormatUtils.formatTime(progress));
								
								if (cacheService != null)
								{
									cacheService.setProgress(getCurrentFile(), progress);
								}
							}
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// The pause button shows only when the service is playing this very track.
				updatePlaybackButtons(audioService.isPlaying() && isCurrentTrack);
			}
		}
	}
	
	/**
	 * Returns the lazily found bar; callers use the seekBar field directly after this non-null
	 * check.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Sets 0:00 even when the layout has no seek bar.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Shows either play or pause and points the container's click at the matching listener, so a
	 * tap anywhere on it toggles playback.
	 */
	private void updatePlaybackButtons(boolean playing)
	{
		int playVisibility, pauseVisibility;
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseClickListener: playClickListener);
		}
		if (playing)
		{
			playVisibility = View.GONE;
			pauseVisibility = View.VISIBLE;
		}
		else
		{
			playVisibility = View.VISIBLE;
			pauseVisibility = View.GONE;
		}
		if (playButton != null)
		{
			playButton.setVisibility(playVisibility);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(pauseVisibility);
		}
	}

	/**
	 * Connection to the cache service. The binder's reference can yield null, in which case only
	 * cacheBound is set and no status or menu update happens.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			if (cacheService != null)
			{
				// Reload the cache
				cacheService.selectFile("Podcast7816_cache.dat");
				
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						// If this track is not the one being played, then show its saved position
						updateCacheStatus(item.uri);
						boolean isPlayingTrack = false;
						if (audioService != null)
						{
							isPlayingTrack = playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
						}
						// The saved position is shown only when the service is not playing this
						// track, so the live position set by syncPlaybackUi is not overwritten.
						if (!isPlayingTrack)
						{
							showCachedProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Connection to the audio service; on connect it syncs the seek bar and then reconciles the
	 * service's playlist with this one.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService != null)
			{
				audioServiceBound = true;
				// This sync runs before the playlist checks below, so it compares against the
				// playlist held at connect time.
				syncPlaybackUi();

				if (playlist != null)
				{
					// Get remote playlist, and compare that to ours
					// If remote playlist is null or empty, set ours to it
					// If the same, then use the remote one
					// If different and not active, set ours to it
					Playlist remotePlaylist = audioService.getPlaylist();
					if (remotePlaylist == null || remotePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
					}
					else if (playlist.isSameAs(remotePlaylist))
					{
						playlist = remotePlaylist;
						audioService.setCacheEnabled(true);
					}
					else if (remotePlaylist.playerState != PlayerState.Preparing
							&& remotePlaylist.playerState != PlayerState.Playing
							&& remotePlaylist.playerState != PlayerState.Paused)
					{
						// The service's playlist is replaced here only when it is not preparing,
						// playing or paused; a different playlist that is still active keeps
						// playing, and this screen keeps its own.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
					}

					// The options menu is prepared again so that go-to-current-track and the cache
					// items reflect the reconciled playlist.
					supportInvalidateOptionsMenu();

					// Blink the progress if the current track is paused
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playerState == PlayerState.Paused)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
						{
							startBlinking();
						}
					}
				}
				else
				{
					Playlist remotePlaylist = audioService.getPlaylist();
					if (remotePlaylist != null && remotePlaylist.size() > 0)
					{
						// With no local playlist, the service's one is adopted only when the
						// player type is 2 and its recorded activity class is this class, by full
						// name or by containing the stored fragment; its current track is then
						// shown.
						if (audioService.getPlayerType() == 2)
						{
							// Check that the remote Playlist belongs to this Activity
							String className = getClass().getName();
							if (className.equals(remotePlaylist.activityClassName) || className.contains(remotePlaylist.classNameFragment))
							{
								// Set the remote Playlist as ours, and load the current track
								playlist = remotePlaylist;
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * From API 33 context-registered receivers take an export flag; RECEIVER_NOT_EXPORTED keeps
	 * other apps from delivering broadcasts to them.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Starts the service first so it keeps running after unbinding, then binds if needed; when
	 * already bound the seek bar is resynced at once, otherwise the connection callback does it.
	 */
	private void startAudioService(Intent serviceIntent)
	{
		startService(serviceIntent);
		if (!audioServiceBound)
		{
			audioBindPending = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			syncPlaybackUi();
		}
	}

	/**
	 * Plays with the play-mode preference read in onStart.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Single instances, set on the play and pause buttons in onCreate and swapped onto the
	 * container by updatePlaybackButtons.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * A color of -1 means use the color of the toolbar theme style; if the theme has no
	 * toolbar_theme attribute, the previous accentColor stays. The color tints the play and pause
	 * icons and the time, status, track and date texts.
	 */
	private void applyAccentColor(int color)
	{
		if (color == -1)
		{
			int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (styleId != 0)
			{
				accentColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, styleId));
			}
		}
		else
		{
			accentColor = color;
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * True only for QUEUED or DOWNLOADING; false while the cache service is unbound.
	 */
	@SuppressWarnings("Duplicates")
	private boolean isQueuedOrDownloading(String file)
	{
		boolean result = false;
		if (cacheService != null)
		{
			CacheStatus status = cacheService.getStatus(file);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * Compares only the playlist, not the track, so stop and rewind act on whatever track the
	 * service is on within this playlist.
	 */
	private boolean isPlaylistActive()
	{
		boolean result = false;
		if (audioService != null && playlist != null)
		{
			if (playlist.isSameAs(audioService.getPlaylist()))
			{
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Brings the download, cancel and delete items in line with the cache state, changing an item
	 * only when its visibility differs and invalidating the menu only then. Without the cache
	 * service or a playlist, all three are hidden.
	 */
	private void updateMenuItems()
	{
		boolean somethingChanged = false;
		if (cacheService != null && playlist != null)
		{
			String file = getCurrentFile();
			
			boolean isRemote = false;
			AudioItem item;
			if (playlist != null)
			{
				item = playlist.getItem(trackIndex);
				// A remote item counts as local once downloaded. For example, a downloaded remote
				// episode hides Download and Cancel and shows Delete, while a remote one that is
				// only QUEUED shows none of the three here, since canDownload rejects QUEUED and
				// Cancel needs DOWNLOADING.
				if (item != null && item.isRemote() && !cacheService.isDownloaded(file))
				{
					isRemote = true;
				}
			}

			// Download
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean download = isRemote && canDownload(file);
				if (visible != download)
				{
					somethingChanged = true;
					downloadItem.setVisible(download);
				}
			}
			 
			// Cancel download
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean cancel = isRemote && (cacheService != null && cacheService.getStatus(file) == CacheStatus.DOWNLOADING);
				if (visible != cancel)
				{
					cancelDownloadItem.setVisible(cancel);
					somethingChanged = true;
				}
			}

			// Delete
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean delete = !isRemote && cacheService.isDownloaded(getCurrentFile());
				if (visible != delete)
				{
					deleteItem.setVisible(delete);
					somethingChanged = true;
				}
			}
		}
		else
		{
			// Hide all menu items if the service is unavailable
			
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				somethingChanged = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				somethingChanged = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				somethingChanged = true;
			}
		}
		
		// Invalidate menu if necessary
		if (somethingChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}

	@SuppressWarnings("Duplicates")
	private void updateCacheStatus(String file)
	{
		// Update status in GUI
		if (cacheService != null)
		{
			setStatusText(cacheService.getStatus(file));
		}
	}

	/**
	 * Leaves the bar as it is when no positive progress is saved.
	 */
	@SuppressWarnings("Duplicates")
	private void showCachedProgress(String file)
	{
		if (cacheService != null)
		{
			// Get saved progress
			int progress = cacheService.getProgress(file);
			if (progress > 0 && getSeekBar() != null)
			{
				// Update GUI
				seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatTime(progress));
			}
		}
	}
	
	private void setTotalTime(String text)
	{
		if (totalTimeText == null)
		{
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}

	/**
	 * Shows the episode at newIndex. An index without an item changes nothing; otherwise
	 * trackIndex is set first, so getCurrentFile and the status helpers below already refer to the
	 * new episode. It then fills the texts, cache status, saved position, duration and menus, and
	 * matches the buttons and status to the bound service's player state.
	 */
	@SuppressWarnings("Duplicates")
	private void loadTrack(int newIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(newIndex);
			if (item != null)
			{
				trackIndex = newIndex;

				String title = item.title;
				String description = item.description;

				// Let the OS render the date relative to now
				String dateString;
				// A date that parses is shown relative to now at minute resolution with
				// abbreviated units; one that does not parse is shown as the raw text, and an
				// empty one hides the date row.
				if (item.dateText != null && item.dateText.length() > 0)
				{
					Date date = DateParser.parse(item.dateText);
					Date now = new Date();
					if (date != null)
					{
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						dateString = item.dateText;
					}
				}
				else
				{
					dateString = "";
				}

				// Set track details
				TextView titleText = findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(title);
				}

				// Set current/total status
				TextView trackText = findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// The position is shown 1-based: index 0 in a playlist of 12 passes 1 and 12
					// to the x_of_y string.
					String trackStatus = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null)
					{
						trackText.setText(trackStatus);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else if (trackText != null)
				{
					trackText.setVisibility(View.GONE);
				}

				// Set date
				TextView dateTextView = findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0)
				{
					if (dateTextView != null)
					{
						dateTextView.setText(dateString);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else if (dateTextView != null)
				{
					dateTextView.setVisibility(View.GONE);
				}

				// Set description, if present, otherwise show the default text
				TextView descriptionText = findViewById(R.id.description_text);
				if (descriptionText != null)
				{
					if (description != null)
					{
						descriptionText.setText(description);
					}
					else
					{
						descriptionText.setText(getString(R.string.no_description));
					}
				}

				// Artist row
				TextView artistHeading = findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				// Update cached file status
				updateCacheStatus(item.uri);

				// Show the cached progress
				showCachedProgress(item.uri);

				// The bar's maximum is the duration in seconds times 1000, so 1800 seconds gives a
				// max of 1,800,000; the total time text is formatted from the seconds.
				if (item.durationSeconds > 0)
				{
					setTotalTime(FormatUtils.formatDuration(item.durationSeconds));
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.durationSeconds * 1000);
					}
				}

				// Update menu visibility
				updateGotoMenuItem();
				
				updateMenuItems();

				// With the service bound, the buttons and status follow its current player state
				// directly, the same mapping handlePlayerState applies to broadcasts.
				if (audioService != null)
				{
					updatePlaybackButtons(audioService.isPlaying());
					PlayerState state = audioService.playerState;
					if (state == PlayerState.Playing)
					{
						syncPlaybackUi();
						stopBlinking();
						setStatusText(statusOrDefault(getCurrentFile(), CacheStatus.PLAYING));
					}
					else if (state == PlayerState.Paused)
					{
						startBlinking();
						setStatusText(CacheStatus.PAUSED);
					}
					else if (state == PlayerState.Stopped)
					{
						resetProgress();
						stopBlinking();
						setStatusText(statusOrDefault(getCurrentFile(), CacheStatus.STOPPED));
					}
					else if (state == PlayerState.Preparing)
					{
						stopBlinking();

						// Set status text to Buffering if the current remote item is not available locally
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null)
							{
								if (currentItem.isRemote())
								{
									if (cacheService == null || !cacheService.isDownloaded(currentItem.uri))
									{
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}

				// Analytics screen name
				getActivityTitleForAnalytics();
				StringBuilder builder = new StringBuilder();
				builder.append("Podcast");
				builder.append(" (");
				builder.append(ThemeResolver.getName(this, activityIndex));
				builder.append(")");
			}
		}
	}

	/**
	 * The running flag keeps the runnable from being posted twice; the first toggle comes after
	 * the controller's interval.
	 */
	private void startBlinking()
	{
		if (blinkController != null)
		{
			BlinkController controller = blinkController;
			if (!controller.running)
			{
				controller.handler.postDelayed(controller.runnable, controller.interval);
				controller.running = true;
			}
		}
	}
	
	/**
	 * Stops only once the current-time view has been found, and sets it visible so a stop does not
	 * leave the time hidden.
	 */
	private void stopBlinking()
	{
		if (blinkController != null)
		{
			if (currentTimeText != null)
			{
				BlinkController controller = blinkController;
				controller.handler.removeCallbacks(controller.runnable);
				controller.running = false;
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Visible only when the service is bound, a track is shown, the service holds this playlist
	 * and its current index differs from trackIndex. For example, the service on index 2 while
	 * index 5 is shown makes it visible; invalidating only on a change avoids needless menu
	 * rebuilds.
	 */
	private void updateGotoMenuItem()
	{
		if (goToCurrentTrackItem != null)
		{
			boolean currentVisible = goToCurrentTrackItem.isVisible();
			boolean newVisible = true;

			if (audioService == null)
			{
				newVisible = false;
			}

			// If no track has been selected, then don't show Go To Current Track option
			if (trackIndex == -1)
			{
				newVisible = false;
			}
			else if (!isPlaylistActive())
			{
				newVisible = false;
			}
			else
			{
				// Hide if the current track matches that being shown
				int currentIndex = -1;
				if (playlist != null)
				{
					currentIndex = playlist.getCurrentIndex();
				}
				if (currentIndex == trackIndex)
				{
					newVisible = false;
				}
			}

			// If visibility has changed, then reset the Menu in case it is visible
			if (currentVisible != newVisible)
			{
				goToCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Keeps references to the menu items that updateMenuItems, updateGotoMenuItem and
	 * onPrepareOptionsMenu toggle, and pins Share to the toolbar when it is enabled.
	 */
	@Override
	@SuppressWarnings("Duplicates")
	public boolean onCreateOptionsMenu(Menu aOptionsMenu)
	{
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.podcast_episode_options_menu, aOptionsMenu);
		
		goToCurrentTrackItem = aOptionsMenu.findItem(R.id.goto_current_track);

		downloadItem = aOptionsMenu.findItem(R.id.download);
		cancelDownloadItem = aOptionsMenu.findItem(R.id.cancel_download);
		deleteItem = aOptionsMenu.findItem(R.id.delete);

		if (showShareItem)
		{
			MenuItem shareItem = aOptionsMenu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			aOptionsMenu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, aOptionsMenu, true);
	}

	/**
	 * Recomputes visibility each time the menu is prepared. Here Cancel shows for QUEUED as well
	 * as DOWNLOADING, and the download items stay hidden when downloadEnabled is off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goToCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist()))
			{
				int currentIndex = playlist.getCurrentIndex();
				// Go-to-current-track needs a current index, with -1 meaning none, that is not the
				// shown one.
				goToCurrentTrackItem.setVisible(currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				goToCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && cacheService != null && playlist != null)
		{
			String file = getCurrentFile();
			boolean isRemote = false;
			AudioItem item;
			if (playlist != null)
			{
				item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && !cacheService.isDownloaded(file))
				{
					isRemote = true;
				}
			}

			if (downloadItem != null)
			{
				downloadItem.setVisible(isRemote && canDownload(file));
			}
			
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(file));
			}

			// Delete
			if (deleteItem != null)
			{
				deleteItem.setVisible(!isRemote && cacheService.isDownloaded(getCurrentFile()));
			}
		}
		else
		{
			// Hide all menu items if the service is unavailable
			
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options-menu ids; each branch marks the item handled, and unknown ids go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;

		// Check if one of the menu ID's is selected
		switch (menuItem.getItemId())
		{
			case R.id.preferences:
			{
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			}
			case R.id.share:
			{
				// Builds the share text from title, artist, album and date. For example, a title
				// with an artist and a date that parses gives "title (artist, date)" followed by a
				// space and the item URI; with no playlist the activity title alone is shared.
				String message = "";
				String activityTitle = getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.dateText;

						boolean hasArtist;
						boolean hasAlbum;
						boolean hasDate;

						if (artist != null && artist.length() > 0)
						{
							hasArtist = true;
						}
						else
						{
							hasArtist = false;
						}
						if (album != null && album.length() > 0)
						{
							hasAlbum = true;
						}
						else
						{
							hasAlbum = false;
						}
						if (date != null && date.length() > 0)
						{
							hasDate = true;
						}
						else
						{
							hasDate = false;
						}

						if (hasArtist || hasAlbum || hasDate)
						{
							StringBuilder sb = new StringBuilder(title);
							sb.append(" (");
	
							if (hasArtist)
							{
								sb.append(artist);
	
								// Album
								if (hasAlbum)
								{
									sb.append(", ");
									sb.append(album);
								}
	
								// Date
								if (hasDate)
								{
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null)
									{
										sb.append(", ");
										sb.append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
									}
								}
							}
							// Album
							else if (hasAlbum)
							{
								sb.append(album);
	
								// Date
								if (hasDate)
								{
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null)
									{
										sb.append(", ");
										sb.append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
									}
								}
							}
	
							// Date
							else if (hasDate)
							{
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null)
								{
									sb.append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
								}
							}
							sb.append(")");
	
							title = sb.toString();
						}

						message = title + " " + audioItem.uri;
					}
				}
				else
				{
					message = activityTitle;
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
			{
				// Stop is sent only when the service holds this playlist, whichever track it is
				// on.
				if (isPlaylistActive())
				{
					Intent serviceIntent = new Intent("com.mivorio.dev137436.app339468.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				handled = true;
				break;
			}
			case R.id.download:
			{
				// With the cache bound the download starts directly without autoplay; otherwise
				// the same request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY
				// false.
				if (cacheService != null)
				{
					cacheService.download(getCurrentFile(), false, false);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev137436.app339468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app339468.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev137436.app339468.extra.AUTOPLAY", false);
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.cancel_download:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						loadTrack(currentIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.rewind:
			{
				// Rewind seeks the service to 0 and clears the saved progress of the playlist's
				// current item, which may differ from the shown one; the seek bar is zeroed only
				// when the service is on this track.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					
					if (cacheService != null && playlist != null)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null)
						{
							cacheService.setProgress(item.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isServiceOnThisTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				handled = true;
				break;
			}
			case R.id.delete:
			{
				// Deletes through the bound cache service or, when it is unbound, with a DELETE
				// intent carrying the same URI.
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev137436.app339468.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app339468.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				handled = true;
				break;
			}
			default:
			{
				handled = super.onOptionsItemSelected(menuItem);
			}
		}
		return handled;
	}

	/**
	 * Handles the ids 11 to 19 added by onCreateContextMenu, mirroring the options-menu actions;
	 * 11 and 12 differ only in the autoplay flag.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		
		// Check if one of the menu ID's is selected
		switch (menuItem.getItemId())
		{
			case 11:
			{
				// Download and Play
				if (cacheService != null)
				{
					cacheService.download(getCurrentFile(), false, true);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev137436.app339468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app339468.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev137436.app339468.extra.AUTOPLAY", true);
					startService(intent);
				}
				
				getActivityTitleForAnalytics();
								
				handled = true;
				break;
			}
			case 12:
			{
				// Download
				if (cacheService != null)
				{
					cacheService.download(getCurrentFile(), false, false);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev137436.app339468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app339468.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev137436.app339468.extra.AUTOPLAY", false);
					startService(intent);
				}
				handled = true;
				break;
			}
			case 13:
			{
				// Cancel download
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				
				handled = true;
				break;
			}
			case 14:
			{
				// Stream
				startPlayback(PlayMode.STREAM);
				
				getActivityTitleForAnalytics();
								
				handled = true;
				break;
			}
			case 15:
			{
				// Play
				startPlayback(playMode);
				
				getActivityTitleForAnalytics();
								
				handled = true;
				break;
			}
			case 16:
			{
				// Pause
				if (isServiceOnThisTrack())
				{
					pausePlayback();
				}
				
				handled = true;
				break;
			}
			case 17:
			{
				// Stop
				if (isPlaylistActive())
				{
					Intent serviceIntent = new Intent("com.mivorio.dev137436.app339468.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				handled = true;
				break;
			}
			case 18:
			{
				// Rewind
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					
					if (cacheService != null && playlist != null)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null)
						{
							cacheService.setProgress(item.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isServiceOnThisTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				handled = true;
				break;
			}
			case 19:
			{
				// Delete
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev137436.app339468.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app339468.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				handled = true;
				break;
			}
			default:
			{
				handled = super.onContextItemSelected(menuItem);
			}
		}
		return handled;
	}

	/**
	 * Builds the context menu for the play, pause and container views, but only when the cache
	 * service and a playlist are present; otherwise only the header title is set. A remote episode
	 * that is not downloaded gets download, cancel, stream, pause and stop choices; others get
	 * play, pause and stop. Rewind and delete are added in either case when they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService != null && playlist != null)
			{
				boolean isRemote = false;
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFile()))
				{
					isRemote = true;
				}

				if (isRemote)
				{
					if (downloadEnabled && canDownload(getCurrentFile()))
					{
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFile()))
					{
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					// Determine if file can be streamed
					CacheStatus status = null;
					boolean canStream = false;
					if (cacheService != null)
					{
						status = cacheService.getStatus(getCurrentFile());
						// Streaming is offered unless the file is streaming, downloading,
						// downloaded, playing or paused; for example QUEUED or CANCELLED still
						// allow it.
						if (status != CacheStatus.STREAMING
							&& status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING
							&& status != CacheStatus.PAUSED)
						{
							canStream = true;
						}
					}
	
					if (canStream)
					{
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					// isServiceOnThisTrack returns true only with a bound service, so the
					// isPlaying calls after it are not reached when audioService is null.
					if (isServiceOnThisTrack() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isServiceOnThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else if (audioService != null)
				{
					if (!isServiceOnThisTrack() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isServiceOnThisTrack() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isServiceOnThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					// With no audio service bound, isServiceOnThisTrack is false. Play is
					// therefore always added and audioService is never dereferenced here.
					if (!isServiceOnThisTrack() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				// Rewind appears only when the bar sits past 0; the seekBar field is read directly
				// here, and it stays null after onStop until a helper looks it up again.
				if (seekBar != null && seekBar.getProgress() > 0)
				{
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				if (cacheService.isDownloaded(getCurrentFile()))
				{
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Only the track index survives recreation; the playlist is fetched again from
	 * Podcast7816_PlaylistManager in onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Wires the play, pause and container views to their click listeners and the context menu,
	 * finds this activity's index in the class list, restores the track index and applies the
	 * initial accent color.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set the container title using the Activity Title resource ID
		setToolbarTitle(R.string.Podcast7816_activity_title);

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);			
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Find the position of this Activity within the project's class list
		if (activityIndex == -1)
		{
			// Takes the first entry that, prefixed with the package name and a dot, equals this
			// fixed class name; with the package name com.mivorio.dev137436.app339468, an entry
			// "Podcast7816" at position 3 gives 3, and no match leaves -1.
			int foundIndex = -1;
			outerloop:
			for (int resourceId : new int[] { R.array.activity_000_classes })
			{
				String[] names = getResources().getStringArray(resourceId);
				String prefix = getPackageName() + ".";
				for (int index = 0; index < names.length; index++)
				{
					if ("com.mivorio.dev137436.app339468.Podcast7816".equals(prefix + names[index]))
					{
						// We found the matching Activity
						foundIndex = index;
						break outerloop;
					}
				}
			}
			activityIndex = foundIndex;
		}

		if (savedInstanceState != null)
		{
			// A restored index is loaded here only if a playlist is already set; otherwise onStart
			// loads it after fetching the playlist, because trackIndex is then no longer -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			// The intent's TRACK_INDEX is read here only when a playlist exists and nothing was
			// restored.
			Intent calledIntent = getIntent();
			if (calledIntent != null)
			{
				int newTrackIndex = calledIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast7816_PlaylistManager.getCurrentPlaylist();
				loadTrack(newTrackIndex);
			}
		}

		// Show the ad
		ActivityUtils.setupAds(this, findViewById(R.id.contentAdLayout));

		// Hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyAccentColor(-1);
	}

	/**
	 * Reuses the running activity for a new request; the playlist is replaced only when the
	 * manager has one, and an index of -1 keeps the shown track.
	 */
	@Override
	protected void onNewIntent(Intent callingIntent)
	{
		if (callingIntent != null)
		{
			setIntent(callingIntent);

			Playlist currentPlaylist = Podcast7816_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				playlist = currentPlaylist;
			}
			
			int newTrackIndex = callingIntent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
			{
				loadTrack(newTrackIndex);
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Fetches the playlist if none is held, shows the restored or requested track, reads the play
	 * mode, binds both services and registers the three receivers, then syncs the seek bar. The
	 * receivers live from here to onStop, so broadcasts reach this screen only while it is
	 * started.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		if (playlist == null)
		{
			playlist = Podcast7816_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast7816_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				// If no track is shown yet, then try to get one from the Intent's Extra
				Intent intent = getIntent();
				if (intent != null)
				{
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1)
					{
						loadTrack(newTrackIndex);
					}
				}
			}
		}

		// Read again on each start, so a change made in PodcastPreferences applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !audioBindPending)
		{
			audioBindPending = true;
			// The binding intent carries the START action and player type 2; the pending flag is
			// set first so a repeated onStart before the connection arrives does not bind again.
			Intent serviceIntent = new Intent("com.mivorio.dev137436.app339468.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev137436.app339468.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;
			Intent serviceIntent = new Intent("com.mivorio.dev137436.app339468.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create/register the Receiver for the AudioService
		if (audioServiceReceiver == null)
		{
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev137436.app339468.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev137436.app339468.broadcast.NOW_PLAYING_TEXT_CHANGED");

			statusIntentFilter.addAction("com.mivorio.dev137436.app339468.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev137436.app339468.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev137436.app339468.broadcast.ERROR");

			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerAppReceiver(audioServiceReceiver, statusIntentFilter);
			}
		}

		// Create/register the Receiver for the File Downloader
		if (fileDownloaderReceiver == null)
		{
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev137436.app339468.FileDownloader.broadcast.DOWNLOADED");
			statusIntentFilter.addAction("com.mivorio.dev137436.app339468.FileDownloader.broadcast.PROGRESS");
			statusIntentFilter.addAction("com.mivorio.dev137436.app339468.FileDownloader.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.mivorio.dev137436.app339468.FileDownloader.broadcast.ERROR");

			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				registerAppReceiver(fileDownloaderReceiver, statusIntentFilter);
			}
		}

		// Create/register the Receiver for the AudioCacheService
		if (cacheServiceReceiver == null)
		{
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev137436.app339468.AudioCache.broadcast.DOWNLOADED");
			statusIntentFilter.addAction("com.mivorio.dev137436.app339468.AudioCache.broadcast.STATUS_CHANGE");
			statusIntentFilter.addAction("com.mivorio.dev137436.app339468.AudioCache.broadcast.ALREADY_IN_CACHE");
			statusIntentFilter.addAction("com.mivorio.dev137436.app339468.AudioCache.broadcast.DELETED");
			statusIntentFilter.addAction("com.mivorio.dev137436.app339468.AudioCache.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.mivorio.dev137436.app339468.AudioCache.broadcast.ERROR");
			statusIntentFilter.addAction("com.mivorio.dev137436.app339468.AudioCache.broadcast.LOADED");
			statusIntentFilter.addAction("com.mivorio.dev137436.app339468.AudioCache.broadcast.DOWNLOADING");

			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
			{
				registerAppReceiver(cacheServiceReceiver, statusIntentFilter);
			}
		}

		syncPlaybackUi();
	}
	
	/**
	 * Saves the cache file through the bound service or, when unbound, with a SAVE_CACHE intent
	 * naming the same file; it then unbinds both services, unregisters the receivers and drops
	 * view references.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the cache
		if (cacheService != null)
		{
			cacheService.saveCache("Podcast7816_cache.dat");
		}
		else
		{
			Intent intent = new Intent("com.mivorio.dev137436.app339468.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev137436.app339468.extra.FILENAME", "Podcast7816_cache.dat");
			startService(intent);
		}
		
		if (audioServiceBound)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		
		// Destroy the Receiver for the AudioService
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Destroy the Receiver for the File Downloader
		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		// Destroy the Receiver for the AudioCacheService
		if (cacheServiceReceiver != null)
		{
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// NOTE: The AudioService is not stopped here
		statusText = null;
		// Clearing statusText and seekBar makes the lazy lookups find the views again after the
		// next start.
		seekBar = null;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * A swatch color of -1 leaves the control and header backgrounds as they are; the text color
	 * goes to applyAccentColor either way, where -1 falls back to the toolbar theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int aColor, int aTextColor)
	{
		if (aColor != -1)
		{
			toolbarSwatchColor = aColor;
			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
			LinearLayout headerLayout = findViewById(R.id.episode_header);
			if (headerLayout != null)
			{
				headerLayout.setBackgroundColor(toolbarSwatchColor);
			}	
		}
		applyAccentColor(aTextColor);
	}
}
