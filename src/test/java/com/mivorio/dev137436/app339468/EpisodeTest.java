/*
 * Drives the episode detail screen under Robolectric. Each test lets the list screen load the feed
 * served by AppHost, taps a row, and starts the episode screen from the intent that tap produced.
 * The helpers open screens, read texts and visibility, tap views, advance the main looper and send
 * the app's own broadcasts. Most of them end with host.pump(), so queued work settles before an
 * assertion. Shared state lives in the host (server, player, cache), in the playlist set
 * statically on Podcast7816_PlaylistManager, and in front, which always holds the controller of
 * the screen on top.
 */
package com.mivorio.dev137436.app339468;

import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev137436.app339468.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * The episode screen as a tapped list row opens it, against a served feed of three episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
    /**
     * Prefix for the app's broadcast actions and extra keys, for example P + "extra.TRACK_INDEX"
     * or P + "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String P = "com.mivorio.dev137436.app339468.";
    private static final String FROM = P + "extra.FROM_URI";
    /**
     * Media URIs of feed episodes 1 and 2. Rows are zero-based, so open(1) shows URI and open(0)
     * shows FIRST.
     */
    private static final String FIRST = AppHost.episodeUrl(1), URI = AppHost.episodeUrl(2);
    private AppHost host;
    private Podcast7816 list;
    /**
     * Controller of the activity currently on top. start() replaces it, so later lifecycle calls
     * act on the visible screen and the list controller is otherwise lost.
     */
    private ActivityController<? extends Activity> front;

    @Before
    public void openList() throws Exception {
        // Three episodes are served, matching the "2 of 3" and "3 of 3" track texts asserted
        // below.
        host = new AppHost(3);
        front = Robolectric.buildActivity(Podcast7816.class).setup();
        list = (Podcast7816) front.get();
        // Lets the list finish loading the feed, so its RecyclerView has children before any row
        // is clicked.
        host.pump();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Clicks the row at a zero-based index and starts whatever activity that click requested. The
     * click only records an intent, so the screen exists only after start().
     */
    private Podcast7816_Episode open(int row) {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        return start(shadowOf(list).getNextStartedActivity());
    }

    /** Starts the screen as Android does: the screen it covers stops. */
    private Podcast7816_Episode start(Intent intent) {
        // Pauses and stops the covering screen before creating the new one, in the framework's
        // order, so the list's stop-time behaviour runs first.
        front.pause().stop();
        front = Robolectric.buildActivity(Podcast7816_Episode.class, intent).setup();
        // Lets the new screen's connections and broadcasts settle before it is returned.
        host.pump();
        return (Podcast7816_Episode) front.get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String status(Activity screen) {
        return text(screen, R.id.status_text);
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns [play shown, pause shown]. [false, true] is the playing layout and [true, false] the
     * paused one.
     */
    private static List<Boolean> buttons(Activity screen) {
        return asList(shown(screen, R.id.play), shown(screen, R.id.pause));
    }

    private void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    /**
     * Advances the main looper clock by ms and runs delayed posts that fall due, such as the
     * blinking of the paused time.
     */
    private static void later(long ms) {
        ShadowLooper.idleMainLooper(ms, MILLISECONDS);
    }

    /**
     * Sends the P-prefixed action with the caller's extras and the DEFAULT category, pumps, and
     * returns the status text, so each call reads what the screen shows after handling that
     * broadcast.
     */
    private String send(Podcast7816_Episode screen, String action, Intent extras) {
        host.app.sendBroadcast(new Intent(P + action).putExtras(extras).addCategory(Intent.CATEGORY_DEFAULT));
        host.pump();
        return status(screen);
    }

    private static Menu menu(Podcast7816_Episode screen) {
        // The popup is never shown; it only supplies an empty Menu, and its constructor needs an
        // anchor view.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.play)).getMenu();
        // Create and then prepare, in the framework's order, so item visibility reflects the
        // screen's current state.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Collects visible item ids in menu order, so assertions check both the order and the
     * membership.
     */
    private static List<Integer> shownItems(Menu menu) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                ids.add(menu.getItem(i).getItemId());
            }
        }
        return ids;
    }

    static Menu buttonMenu(Podcast7816_Episode screen) {
        // Builds the menu the framework would pass for a long press on the play button, with no
        // menu info.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, screen.findViewById(R.id.play), null);
        return menu;
    }

    @Test
    public void showsTitlePositionDateDescriptionAndDuration() {
        Podcast7816_Episode screen = open(1);
        assertEquals("Episode 2", text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
        // The expected date is formatted with the same DateUtils call relative to the current
        // time, so the check holds whenever the test runs.
        long published = Instant.parse("2026-12-14T12:00:00Z").toEpochMilli();
        assertEquals(DateUtils.getRelativeTimeSpanString(published, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(), text(screen, R.id.date_text));
        assertEquals("Notes of episode 2", text(screen, R.id.description_text));
        assertEquals("1:02", text(screen, R.id.time_total));

        // A one-item playlist with only a URI and a title. With TRACK_INDEX 0 the screen must fall
        // back to "No description" and hide the date.
        Playlist.PlaylistExpander bare = new Playlist.PlaylistExpander("EpisodeTest", "Podcast7816/bare");
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = URI;
        item.title = "Untold";
        bare.items = new ArrayList<>(asList(item.build()));
        Podcast7816_PlaylistManager.setCurrentPlaylist(bare.build());
        // Starts from an explicit intent instead of a row click, so the screen reads the playlist
        // just set as current.
        screen = start(new Intent(list, Podcast7816_Episode.class).putExtra("TRACK_INDEX", 0));
        assertEquals("No description", text(screen, R.id.description_text));
        assertFalse(shown(screen, R.id.date_text));
    }

    @Test
    public void aHandedOverLocalItemSharesItsDetailsAndPlaysBeforeTheCacheConnects() {
        Playlist.PlaylistExpander local = new Playlist.PlaylistExpander("EpisodeTest", "Podcast7816/local");
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = "/sdcard/talk.mp3";
        item.type = AudioItem.TrackType.LOCAL_FILE;
        item.title = "Talk";
        item.artist = "Host";
        item.dateText = "Mon, 14 Dec 2026 12:00:00 +0000";
        local.items = new ArrayList<>(asList(item.build()));
        Podcast7816_PlaylistManager.setCurrentPlaylist(local.build());
        // Opened without an index, the screen shows no track and still takes the cache service.
        Podcast7816_Episode screen = start(new Intent(list, Podcast7816_Episode.class));
        // Without TRACK_INDEX, the status text stays empty.
        assertEquals("", status(screen));

        // Makes the cache service's start action unbindable, so the second screen never connects
        // to the cache. Sharing and playing must then work from the handed-over item alone.
        shadowOf(host.app).declareActionUnbindable(AudioCacheService.ACTION_START);
        Podcast7816_PlaylistManager.setCurrentPlaylist(local.build());
        screen = start(new Intent(list, Podcast7816_Episode.class).putExtra("TRACK_INDEX", 0));
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.share));
        // The shared text is "Listening to", the title, then artist and date in parentheses, then
        // the URI.
        assertEquals("Listening to Talk (Host, Dec 14, 2026) /sdcard/talk.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Registers the local path with the shadow player: 60000 ms long and prepared with no
        // delay, so play succeeds at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/talk.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        tap(screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals("/sdcard/talk.mp3", host.audio.getCurrentItem().uri);
    }

    @Test
    public void playStreamsOrDownloadsFirstAndPausedTimeBlinks() {
        Podcast7816_Episode screen = open(1);
        // With the default play mode, play streams the episode rather than downloading it first.
        tap(screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        assertTrue(host.audio.isStreaming());
        assertEquals(URI, host.audio.getCurrentItem().uri);
        assertEquals(asList(false, true), buttons(screen));

        tap(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(asList(true, false), buttons(screen));
        // The paused time blinks: it is hidden after 500 ms and shown again after another 500 ms.
        later(500);
        assertFalse(shown(screen, R.id.time_current));
        later(500);
        assertTrue(shown(screen, R.id.time_current));

        // commit() writes synchronously, so the DOWNLOAD mode is in place before the next screen
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // Answers for any data source, including the downloaded file, whose path the test does not
        // know.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        screen = open(0);
        tap(screen, R.id.play);
        assertTrue(host.cache.isDownloaded(FIRST));
        assertTrue(host.audio.isPlaying());
        assertFalse("the downloaded file plays", host.audio.isStreaming());
        assertEquals(FIRST, host.audio.getCurrentItem().uri);
    }

    /**
     * Accepts any position in [ms, ms + 200), because the shadow player's clock keeps advancing
     * between the seek and the read.
     */
    private static void assertAt(int ms, int position) {
        assertTrue(position + " ms", position >= ms && position < ms + 200); // the shadow player's clock runs on
    }

    /**
     * setProgress notifies the listener as a programmatic change. The direct call with fromUser
     * true is what a user drag reports.
     */
    private void drag(SeekBar bar, int ms) {
        bar.setProgress(ms);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
        host.pump();
    }

    @Test
    public void draggingTheSeekBarSeeksThisTrackAndStoresTheProgress() {
        Podcast7816_Episode screen = open(1);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Before playback starts, a drag stores the progress for this URI and updates the current
        // time: 20000 ms shows as "0:20".
        drag(bar, 20000);
        assertEquals(20000, host.cache.getProgress(URI));
        assertEquals("0:20", text(screen, R.id.time_current));
        tap(screen, R.id.play);
        assertAt(20000, host.audio.getPosition());
        // While playing, a drag seeks the player as well as storing the progress.
        drag(bar, 45000);
        assertAt(45000, host.audio.getPosition());
        assertEquals(45000, host.cache.getProgress(URI));
    }

    @Test
    public void statusTextFollowsCacheAndPlayerBroadcasts() {
        // The 1000 ms preparation delay keeps the player buffering until later(1000) has run.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URI), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        Podcast7816_Episode screen = open(1);
        tap(screen, R.id.play);
        assertEquals("Buffering…", status(screen));
        later(1000);
        assertEquals(asList(false, true), buttons(screen));
        Intent from = new Intent().putExtra(FROM, URI);
        // 2048 and 4096 bytes show as "2.0 kB" and "4.1 kB", that is in units of 1000 bytes: 4096
        // / 1000 = 4.096, which rounds to 4.1.
        assertEquals("Downloading 2.0 kB of 4.1 kB", send(screen, "FileDownloader.broadcast.PROGRESS",
                new Intent(from).putExtra(P + "extra.PROGRESS_BYTES", 2048L).putExtra(P + "extra.TOTAL_BYTES", 4096L)));
        assertTrue(shown(screen, R.id.download_progress));
        assertEquals("Downloaded", send(screen, "AudioCache.broadcast.DOWNLOADED", from));
        assertFalse(shown(screen, R.id.download_progress));
        assertEquals("Deleted", send(screen, "AudioCache.broadcast.DELETED", from));
        assertEquals("Download cancelled", send(screen, "FileDownloader.broadcast.CANCELLED", from));
        assertEquals("Error: HTTP 404 Not Found", send(screen, "AudioCache.broadcast.ERROR",
                new Intent(from).putExtra(P + "extra.ERROR_MESSAGE", "HTTP 404 Not Found")));
        // A downloader error without a message shows a bare "Error".
        assertEquals("Error", send(screen, "FileDownloader.broadcast.ERROR", from));
    }

    @Test
    public void optionsMenuShowsItemsByStateAndActs() {
        // Starts playback from the list's own play button, then lets 3 s pass, so episode 1 is
        // playing when episode 2's screen opens. That is why goto_current_track, rewind and stop
        // are offered.
        list.onClick(list.findViewById(R.id.play));
        host.pump();
        later(3000);
        Podcast7816_Episode screen = open(1);
        Menu menu = menu(screen);
        assertEquals(asList(R.id.share, R.id.goto_current_track, R.id.download, R.id.rewind, R.id.stop, R.id.preferences), shownItems(menu));

        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to Episode 2 (Dec 14, 2026) " + URI, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Rewind acts on the player's track, episode 1, so both its position and its stored
        // progress go back to 0.
        screen.onOptionsItemSelected(menu.findItem(R.id.rewind));
        host.pump();
        assertAt(0, host.audio.getPosition());
        assertEquals(0, host.cache.getProgress(FIRST));

        screen.onOptionsItemSelected(menu.findItem(R.id.download));
        host.pump();
        assertTrue(host.cache.isDownloaded(URI));
        assertEquals("Downloaded", status(screen));
        menu = menu(screen);
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue("delete offered once downloaded", menu.findItem(R.id.delete).isVisible());
        screen.onOptionsItemSelected(menu.findItem(R.id.delete));
        host.pump();
        assertFalse(host.cache.isDownloaded(URI));
        assertEquals("Deleted", status(screen));

        // Setting DOWNLOADING directly is enough for the next menu to offer cancel_download.
        host.cache.setStatus(URI, CacheStatus.DOWNLOADING);
        menu = menu(screen);
        assertTrue(menu.findItem(R.id.cancel_download).isVisible());

        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        host.pump();
        assertTrue(host.audio.isStopped());
        // Jumping to the current track reloads this same screen with episode 1.
        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("Episode 1", text(screen, R.id.title_text));
    }

    @Test
    public void aRefusedDownloadKeepsItsMessageOnTheScreen() {
        // Replaces the served audio with an HTML page, so the download is refused and its error
        // message stays as the status.
        host.server.server.removeContext("/episode2.mp3");
        host.server.serve("/episode2.mp3", "text/html", "<html>moved</html>");
        Podcast7816_Episode screen = open(1);
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.download));
        host.pump();
        assertEquals("Error: Unacceptable content-type.", status(screen));
    }

    @Test
    public void buttonContextMenuDoesWhatTheListMenuDoes() {
        Podcast7816_Episode screen = open(1);
        Menu menu = buttonMenu(screen);
        // The context menu uses plain numeric ids. Before a download, 11, 12 and 14 are visible,
        // and selecting 12 downloads the episode.
        assertEquals(asList(11, 12, 14), shownItems(menu));
        screen.onContextItemSelected(menu.findItem(12));
        host.pump();
        assertTrue(host.cache.isDownloaded(URI));

        menu = buttonMenu(screen);
        // Once the episode is downloaded, only 15 and 19 are visible, and 19 deletes the file.
        assertEquals(asList(15, 19), shownItems(menu));
        screen.onContextItemSelected(menu.findItem(19));
        host.pump();
        assertFalse(host.cache.isDownloaded(URI));
        assertEquals("Deleted", status(screen));
    }

    @Test
    public void aReopenedEpisodeScreenStillKnowsThePlayersTrack() {
        // Keeps the list controller, because open() replaces front with the episode screen.
        ActivityController<? extends Activity> listScreen = front;
        tap(open(1), R.id.play);
        front.pause().stop().destroy();
        // Restarts and resumes the list, as returning to it would, before the third episode is
        // opened.
        front = listScreen.restart().resume();
        host.pump();
        Podcast7816_Episode screen = open(2);
        // The new screen learns from the player, not from the destroyed screen, that episode 2
        // (index 1) is still current.
        assertTrue(menu(screen).findItem(R.id.goto_current_track).isVisible());
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackChangeLoadsTheNewTrackInTheThemeAccent() {
        Podcast7816_Episode screen = open(0);
        // TRACK_CHANGED with index 2 makes the open screen switch to episode 3 without a new
        // activity.
        send(screen, "broadcast.TRACK_CHANGED", new Intent().putExtra(P + "extra.TRACK_INDEX", 2));
        assertEquals("Episode 3", text(screen, R.id.title_text));
        assertEquals("3 of 3", text(screen, R.id.track_text));
        assertEquals("1:03", text(screen, R.id.time_total));
        // The current time and the play button's tint both use the same accent colour, applied to
        // the button as an SRC_IN filter.
        assertEquals(0xFF00695C, ((TextView) screen.findViewById(R.id.time_current)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(0xFF00695C, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
    }
}
