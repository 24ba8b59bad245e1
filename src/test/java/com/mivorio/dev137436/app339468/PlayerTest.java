/*
 * Drives the audio and soundboard services the way the screens do, and checks their state and
 * broadcasts. Start intents built by audioIntent and boardIntent go straight to onStartCommand. A
 * receiver registered before each test records every player broadcast, and last and count read
 * them afterwards. episodes registers each remote episode with the MediaPlayer shadow, and idle
 * advances the main looper's virtual clock so preparation, position updates and completion fire on
 * demand. The later tests run whole screens inside AppHost and pump it after each user action, so
 * the services, cache and list settle before anything is asserted.
 */
package com.mivorio.dev137436.app339468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mivorio.dev137436.app339468.AudioService.PlayerState;
import com.mivorio.dev137436.app339468.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The player driven as the screens drive it: the intents they send, the members they call on the
 * bound service, the broadcasts they receive. Robolectric's MediaPlayer shadow is the audio device;
 * every episode is 10 s long.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Common prefix of every action, extra and broadcast name used here; for example P +
     * "broadcast.ERROR" is the error broadcast's action.
     */
    private static final String P = "com.mivorio.dev137436.app339468.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper as broadcasts arrive and never cleared, so it holds the whole
     * test's history in order of delivery.
     */
    private final List<Intent> received = new ArrayList<>();

    /**
     * Runs before each test, so the broadcasts sent by the first onStartCommand are already
     * captured.
     */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // An intent filter matches only if it lists every category the intent carries, so this
        // lets through broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void listPlaysPausesStopsAndMovesOnByRepeatMode() throws IOException {
        Playlist list = episodes(3);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Makes a bindService call with this intent return the cache instance built above, so the
        // audio service talks to this cache and the test can read its status and progress.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Item 0 gets an empty local file registered with the shadow as 10 s long and is marked
        // downloaded, so it plays from the file while items 1 and 2 stream from their URLs.
        File downloaded = new File(app.getCacheDir(), "episode0.mp3");
        assertTrue(downloaded.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloaded.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        cache.setPath(list.getUri(0), downloaded.getPath());
        cache.setDownloaded(list.getUri(0), true);
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();

        // The list screen's play: hand over the list, then PLAY with the row's index.
        audio.setPlaylist(list);
        // The player type is set on the service and also sent in the intent; the STATE_CHANGED
        // check below expects 2 to come back in the broadcast.
        audio.playerType = 2;
        audio.setCacheEnabled(true);
        audio.onStartCommand(audioIntent("PLAY").putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 2), 0, 1);
        // Preparation finishes only when the looper runs, so right after PLAY the service still
        // reports buffering.
        assertTrue(audio.isBuffering());
        // idle(0) runs the pending tasks: preparation completes and playback starts at index 1,
        // which is then the list's current index as well.
        idle(0);
        assertEquals(PlayerState.Playing, audio.playerState);
        assertEquals(1, audio.trackIndex);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(audio.isStreamingActive());
        // Item 1 has no downloaded file, so it streams, and the cache records it as STREAMING.
        assertEquals(CacheStatus.STREAMING, cache.getStatus(list.getUri(1)));
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(P + "extra.STATE"));
        assertEquals(2, state.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals(list.getItem(1), state.getParcelableExtra(P + "extra.CURRENT_ITEM"));
        // Exactly one now-playing text broadcast is expected for this single start.
        assertEquals(1, count("NOW_PLAYING_TEXT_CHANGED"));

        // After 3000 ms of virtual time the last position broadcast names item 1's URL and reports
        // 3000.
        idle(3000);
        Intent position = last("POSITION_CHANGED");
        assertEquals(list.getUri(1), position.getStringExtra(P + "extra.FILE"));
        assertEquals(3000, position.getIntExtra(P + "extra.SEEK_POSITION", 0));

        audio.onStartCommand(audioIntent("PAUSE"), 0, 1);
        // Another 2000 ms pass while paused, yet the position stays at 3000, and the cache saves
        // 3000 as the item's progress.
        idle(2000);
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertEquals(3000, audio.getPosition());
        assertEquals(CacheStatus.PAUSED, cache.getStatus(list.getUri(1)));
        assertEquals(3000, cache.getProgress(list.getUri(1)));

        audio.onStartCommand(audioIntent("STOP"), 0, 1);
        idle(0);
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        // After STOP the service reports a position of -1.
        assertEquals(-1, audio.getPosition());
        assertEquals(CacheStatus.STOPPED, cache.getStatus(list.getUri(1)));

        // Repeat OFF: the last item's end stops the player.
        audio.onStartCommand(audioIntent("PLAY").putExtra(P + "extra.TRACK_INDEX", 2), 0, 1);
        // Item 2 is the last one; 10500 ms passes its 10000 ms end, and with repeat OFF the player
        // stops and keeps index 2.
        idle(10500);
        assertTrue(audio.isStopped());
        assertEquals(2, audio.trackIndex);

        // ALL_TRACKS wraps to the first item, which plays from its downloaded file.
        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        audio.onStartCommand(audioIntent("PLAY").putExtra(P + "extra.TRACK_INDEX", 2), 0, 1);
        // With ALL_TRACKS the end of item 2 wraps to item 0, which plays from its file, so
        // isStreaming is false and the cache shows PLAYING.
        idle(10500);
        assertTrue(audio.isPlaying());
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertFalse(audio.isStreaming());
        assertEquals(CacheStatus.PLAYING, cache.getStatus(list.getUri(0)));

        // ONE_TRACK plays the same item again.
        audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Item 0 had already played 500 ms (10500 - 10000). 9500 ms more reach its end, it
        // restarts under ONE_TRACK, and the remaining 500 ms leave the position at 500.
        idle(10000);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.trackIndex);
        assertEquals(500, audio.getPosition());
    }

    @Test
    public void playResumesAtTheSavedProgress() {
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.setPlaylist(episodes(2));
        // SEEK_TO 4000 plus 1000 ms of playback gives position 5000, in both getPosition and the
        // position broadcast.
        audio.onStartCommand(audioIntent("PLAY").putExtra(P + "extra.TRACK_INDEX", 0).putExtra(P + "extra.SEEK_TO", 4000), 0, 1);
        idle(1000);
        assertEquals(5000, audio.getPosition());
        assertEquals(5000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
    }

    @Test
    public void soundboardFollowsItsOwnIntents() {
        SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
        board.setPlaylist(episodes(2));
        board.onStartCommand(boardIntent("PLAY").putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        idle(4000);
        assertEquals(4000, board.getPosition());
        // A PLAY without an index restarts the current sound: after 4000 ms of play, 1000 ms more
        // yield position 1000, not 5000.
        board.onStartCommand(boardIntent("PLAY"), 0, 1);
        idle(1000);
        assertEquals(1000, board.getPosition());
        assertTrue(board.isPlaying());

        board.onStartCommand(boardIntent("PAUSE"), 0, 1);
        assertTrue(board.isPaused());
        // PAUSE_IF_PLAYING leaves an already paused player paused; PLAY_IF_PAUSED resumes it, and
        // the next PAUSE_IF_PLAYING pauses it again.
        board.onStartCommand(boardIntent("PAUSE_IF_PLAYING"), 0, 1);
        assertTrue(board.isPaused());
        board.onStartCommand(boardIntent("PLAY_IF_PAUSED"), 0, 1);
        assertTrue(board.isPlaying());
        board.onStartCommand(boardIntent("PAUSE_IF_PLAYING"), 0, 1);
        assertTrue(board.isPaused());

        // SKIP moves to index 1 and plays it from the start, so 2000 ms later the position is
        // 2000; REWIND then returns it to 0.
        board.onStartCommand(boardIntent("SKIP"), 0, 1);
        idle(2000);
        assertEquals(1, board.trackIndex);
        assertEquals(2000, board.getPosition());
        board.onStartCommand(boardIntent("REWIND"), 0, 1);
        idle(0);
        assertEquals(0, board.getPosition());
        board.onStartCommand(boardIntent("STOP"), 0, 1);
        assertTrue(board.isStopped());

        String url = "http://sounds.example.com/bell.mp3";
        // The URL is registered with the shadow as 3000 ms long, so the URL action can prepare and
        // play it as the current item.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        board.onStartCommand(boardIntent("URL").setData(Uri.parse(url)), 0, 1);
        idle(0);
        assertTrue(board.isPlaying());
        assertEquals(url, board.getCurrentItem().uri);
        // One sound at a time: its end stops the player.
        idle(3500);
        assertTrue(board.isStopped());
    }

    @Test
    public void itemThePlayerCannotPrepareReportsAnError() {
        Playlist list = episodes(1);
        // Preparing this item's data source throws, so the service sends an ERROR whose message
        // carries the item's title, then a Stopped state, and ends stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(list.getUri(0)), new IOException("unreadable"));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.setPlaylist(list);
        audio.onStartCommand(audioIntent("PLAY").putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        idle(0);
        assertEquals("Unable to play Episode 0", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertTrue(audio.isStopped());
    }

    /**
     * Reads the second text line of a laid-out row; getChildAt counts attached children, so row is
     * a position among the rows on screen.
     */
    private static String rowStatus(Podcast7816 list, int row) {
        RecyclerView rows = list.findViewById(R.id.recycler);
        return ((TextView) rows.getChildAt(row).findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void aFreshStartPlaysADownloadedEpisodeFromItsFile() throws Exception {
        try (AppHost host = new AppHost(4)) {
            Podcast7816 list = Robolectric.buildActivity(Podcast7816.class).setup().get();
            host.pump();
            // Picks row 1's context entry in group 12, then play and next. The assertions expect
            // the episode at episodeUrl(2) to play from its file, not a stream, with row 1's
            // status showing the PLAYING label.
            list.onContextItemSelected(PlaylistTest.rowMenuItem(list, 1, 12));
            host.pump();
            list.onClick(list.findViewById(R.id.play));
            list.onClick(list.findViewById(R.id.next));
            host.pump();
            assertEquals(AppHost.episodeUrl(2), host.audio.getCurrentItem().uri);
            assertTrue(host.audio.isPlaying() && !host.audio.isStreaming());
            assertEquals(CacheStatus.PLAYING.getLabel(list), rowStatus(list, 1));
        }
    }

    @Test
    public void episodeScreensDownloadAndPlayPlaysTheDownloadedFile() throws Exception {
        try (AppHost host = new AppHost(2)) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast7816", "Podcast7816");
            Resources res = app.getResources();
            // The current playlist is built from the resource arrays and set directly, so the
            // episode screen opened below already has a list.
            Podcast7816_PlaylistManager.setCurrentPlaylist(expander.setEntries(res.getStringArray(R.array.Podcast7816_track_files),
                    res.getStringArray(R.array.Podcast7816_track_titles), res.getStringArray(R.array.Podcast7816_track_descriptions),
                    res.getStringArray(R.array.Podcast7816_track_types)).build());
            Podcast7816_Episode screen = Robolectric.buildActivity(Podcast7816_Episode.class,
                    new Intent(app, Podcast7816_Episode.class).putExtra("TRACK_INDEX", 1)).setup().get();
            host.pump();
            // Selects the entry with id 11 from the episode screen's button menu for track 1; the
            // episode at episodeUrl(2) must then play from its downloaded file.
            screen.onContextItemSelected(EpisodeTest.buttonMenu(screen).findItem(11));
            host.pump();
            assertEquals(AppHost.episodeUrl(2), host.audio.getCurrentItem().uri);
            assertTrue(host.audio.isPlaying() && !host.audio.isStreaming());
        }
    }

    @Test
    public void pauseWhilePreparingAndTheNotificationFollowsTheTrack() throws Exception {
        try (AppHost host = new AppHost(3)) {
            Podcast7816 list = Robolectric.buildActivity(Podcast7816.class).setup().get();
            host.pump();
            list.onContextItemSelected(PlaylistTest.rowMenuItem(list, 0, 12));
            host.pump();
            String file = host.cache.getFilePath(AppHost.episodeUrl(1));
            // The file the cache saved for episode 1 is registered as 60000 ms long with a 1000 ms
            // preparation delay. After the pump the player is still buffering, so the next action
            // lands mid-preparation.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 1000));
            list.onContextItemSelected(PlaylistTest.rowMenuItem(list, 0, 15));
            host.pump();
            assertTrue(host.audio.isBuffering());
            // The group 16 entry is chosen while preparing; when the delayed preparation ends
            // after idle(1000), the player must be paused rather than playing.
            list.onContextItemSelected(PlaylistTest.rowMenuItem(list, 0, 16));
            host.pump();
            idle(1000);
            assertTrue(host.audio.isPaused());

            list.onContextItemSelected(PlaylistTest.rowMenuItem(list, 1, 14));
            host.pump();
            list.onClick(list.findViewById(R.id.next));
            host.pump();
            // After the row 1 group 14 action and next, the last foreground notification's text
            // must name the new track as playing.
            Notification shown = shadowOf(host.audio).getLastForegroundNotification();
            assertEquals("Episode 3 (playing)", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    /**
     * Remote episodes built as the app builds its lists, each registered with the MediaPlayer shadow.
     */
    private static Playlist episodes(int count) {
        // Repeat mode OFF and a fresh item list are set before building. Each episode i gets a
        // remote URL and the title "Episode i" and is registered as 10000 ms long with no
        // preparation delay, so idle(0) finishes preparing it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("PlayerTest", "Podcast7816/player");
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = "http://podcast.example.com/episode" + i + ".mp3";
            item.title = "Episode " + i;
            expander.items.add(item.build());
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        return expander.build();
    }

    private Intent audioIntent(String action) {
        return new Intent(P + "audio.action." + action, null, app, AudioService.class);
    }

    private Intent boardIntent(String action) {
        return new Intent(P + "soundboard.action." + action, null, app, SoundboardService.class);
    }

    private static void idle(long ms) {
        // Runs every task already due, then moves the clock forward by ms and runs what falls due
        // in that span; with 0 it only drains pending work.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private Intent last(String broadcast) {
        // Searches from the newest broadcast back, so the most recent one with that action is
        // returned; if none arrived it fails with an AssertionError.
        for (int i = received.size() - 1; i >= 0; i--) {
            if ((P + "broadcast." + broadcast).equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        throw new AssertionError("no " + broadcast);
    }

    private int count(String broadcast) {
        int n = 0;
        for (Intent intent : received) {
            // Counts every received broadcast with the action, across the whole test.
            n += (P + "broadcast." + broadcast).equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }
}
