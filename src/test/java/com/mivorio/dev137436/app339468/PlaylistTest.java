/*
 * Tests the episode list screen Podcast7816 and its playlist manager service against a feed served
 * by AppHost, pumping the host after each step so the manager's work and broadcasts finish before
 * asserting. A saved list file on disk is reused or expanded again depending on its timestamp.
 * Some tests drive the manager directly through onStartCommand, then drain its private looper,
 * read by reflection from mServiceLooper, to run the queued LOAD and EXPAND work. rowMenuItem and
 * rows are static so PlayerTest can pick row menu entries the same way.
 */
package com.mivorio.dev137436.app339468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * The episode list's playlist: reuse and expiry of the saved list, refresh, cancel, the list built
 * from the arrays alone, and the list actions that need no playback.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix for the manager's actions. Its extras use a different prefix, without the Podcast7816
     * part, as the tests below spell out.
     */
    private static final String MANAGER = "com.mivorio.dev137436.app339468.Podcast7816.PlaylistManager.action.";

    static int rows(Podcast7816 list) {
        // Counts adapter items rather than laid-out children, so rows off screen are included.
        return ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void savedListServesADayThenIsExpandedAgain() throws Exception {
        try (AppHost host = new AppHost(3)) {
            org.robolectric.android.controller.ActivityController<Podcast7816> first = Robolectric.buildActivity(Podcast7816.class).setup();
            host.pump();
            // The first screen's expanded list is saved before it is destroyed. The feed is then
            // removed, so the next screen's 3 rows can only come from the saved file.
            first.pause().stop().destroy();
            host.pump();
            host.server.server.removeContext("/feed.xml");
            Podcast7816 fresh = Robolectric.buildActivity(Podcast7816.class).setup().get();
            host.pump();
            assertEquals(3, rows(fresh));

            File saved = new File(fresh.getFilesDir(), "Podcast7816_playlist.json");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
            // Moves the saved timestamp back 25 hours (90,000,000 ms), past a day, so the next
            // screen expands again and picks up the 4-item feed.
            json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
            Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
            host.server.serve("/feed.xml", "application/rss+xml", AppHost.feed(4));
            Podcast7816 stale = Robolectric.buildActivity(Podcast7816.class).setup().get();
            host.pump();
            assertEquals(4, rows(stale));
        }
    }

    @Test
    public void refreshSpinsUntilExpandedAndABrokenFeedKeepsTheRows() throws Exception {
        try (AppHost host = new AppHost(3)) {
            Podcast7816 list = Robolectric.buildActivity(Podcast7816.class).setup().get();
            host.pump();
            MenuItem refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
            host.server.server.removeContext("/feed.xml");
            host.server.serve("/feed.xml", "application/rss+xml", AppHost.feed(4));
            shadowOf(list).clickMenuItem(R.id.refresh);
            // Only the main looper runs here, not the host, so the expansion is still in progress
            // and the refresh item's action view sits in the action menu bar; once the host is
            // pumped it is removed.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(refresh.getActionView().getParent() instanceof ActionMenuView);
            host.pump();
            assertNull(refresh.getActionView());
            assertEquals(4, rows(list));

            host.server.server.removeContext("/feed.xml");
            // A truncated feed makes the refresh fail with ERROR_EXPANDING, while the 4 rows
            // already shown remain.
            host.server.serve("/feed.xml", "application/rss+xml", "<rss><channel><item><title>cut off");
            shadowOf(list).clickMenuItem(R.id.refresh);
            host.pump();
            assertNull(refresh.getActionView());
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast7816_PlaylistManager.getStatus(list));
            assertEquals(4, rows(list));
        }
    }

    @Test
    public void cancelStopsQueuedLoadAndExpansion() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        Podcast7816_PlaylistManager manager = Robolectric.buildService(Podcast7816_PlaylistManager.class).create().get();
        // CANCEL arrives before LOAD, so the queued LOAD ends CANCELLED_LOADING. The later EXPAND,
        // sent without a new CANCEL, still ends CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(MANAGER + "CANCEL"), 0, 1);
        manager.onStartCommand(new Intent(MANAGER + "LOAD").putExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.FILENAME", "x.json"), 0, 2);
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast7816_PlaylistManager.getStatus((android.content.ContextWrapper) app));

        Podcast7816_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").build());
        manager.onStartCommand(new Intent(MANAGER + "EXPAND"), 0, 3);
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast7816_PlaylistManager.getStatus((android.content.ContextWrapper) app));
    }

    @Test
    public void cancelWhileTheFeedIsFetchedEndsCancelled() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        Podcast7816_PlaylistManager manager = Robolectric.buildService(Podcast7816_PlaylistManager.class).create().get();
        try (TestServer server = new TestServer()) {
            byte[] feed = AppHost.feed(2).getBytes("UTF-8");
            server.server.createContext("/feed.xml", exchange -> {
                // The handler sends CANCEL while the feed request is in progress, so the cancel
                // lands mid-fetch; the feed is still delivered in full.
                manager.onStartCommand(new Intent(MANAGER + "CANCEL"), 0, 2);
                exchange.sendResponseHeaders(200, feed.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(feed);
                }
            });
            server.actAsProxy();
            Intent expand = new Intent(MANAGER + "EXPAND");
            String extra = "com.mivorio.dev137436.app339468.PlaylistManager.extra.";
            expand.putExtra(extra + "FILES_RES_ID", R.array.Podcast7816_track_files).putExtra(extra + "TITLES_RES_ID", R.array.Podcast7816_track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Podcast7816_track_descriptions).putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Podcast7816_track_types);
            Podcast7816_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").build());
            manager.onStartCommand(expand, 0, 1);
            shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        }
        // Even with the whole feed received, the status is CANCELLED_EXPANDING, and the manager's
        // last broadcast carries the same status.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast7816_PlaylistManager.getStatus((android.content.ContextWrapper) app));
        List<Intent> sent = shadowOf((android.app.Application) app).getBroadcastIntents();
        assertEquals("CANCELLED_EXPANDING", sent.get(sent.size() - 1).getStringExtra("com.mivorio.dev137436.app339468.PlaylistManager.extra.STATUS"));
    }

    /**
     * The list screen over entries that name no feed.
     */
    public static class EntriesOnly extends Podcast7816 {
        private Resources resources;

        @Override
        public Resources getResources() {
            // The wrapped resources are created once and reused. The four track arrays are
            // replaced by one ASSET and one REMOTE entry that name no feed; every other id falls
            // through to the base resources.
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        if (id == R.array.Podcast7816_track_files) {
                            return new String[]{"intro.mp3", AppHost.episodeUrl(1)};
                        } else if (id == R.array.Podcast7816_track_types) {
                            return new String[]{"ASSET", "REMOTE"};
                        } else if (id == R.array.Podcast7816_track_titles || id == R.array.Podcast7816_track_descriptions) {
                            return new String[]{"Intro", "Episode 1"};
                        }
                        return super.getStringArray(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void entriesWithoutAFeedAreListedAtOnce() throws Exception {
        try (AppHost host = new AppHost(1)) {
            Podcast7816 list = Robolectric.buildActivity(EntriesOnly.class).setup().get();
            // Both rows are present right after setup, before any pump, and the loop drains every
            // started service to check that none of them is the playlist manager.
            assertEquals(2, rows(list));
            for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
                assertNotEquals(Podcast7816_PlaylistManager.class.getName(), started.getComponent().getClassName());
            }
        }
    }

    static MenuItem rowMenuItem(Podcast7816 list, int row, int group) {
        // Builds the row's context menu through the screen's own method and returns its first
        // entry in the given group, failing with an AssertionError if there is none.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no group " + group + " entry");
    }

    @Test
    public void downloadAndPlayFromARowPlaysTheDownloadedFile() throws Exception {
        try (AppHost host = new AppHost(3)) {
            Podcast7816 list = Robolectric.buildActivity(Podcast7816.class).setup().get();
            host.pump();
            // The group 11 entry on row 1 must leave episodeUrl(2) downloaded and playing from the
            // file. Three seconds of looper time then bring the seek bar to 3000 and the time
            // label to "0:03".
            list.onContextItemSelected(rowMenuItem(list, 1, 11));
            host.pump();
            assertTrue(host.cache.isDownloaded(AppHost.episodeUrl(2)));
            assertEquals(AppHost.episodeUrl(2), host.audio.getCurrentItem().uri);
            assertTrue(host.audio.isPlaying() && !host.audio.isStreaming());
            // The player's position reaches the list's bar and time.
            shadowOf(Looper.getMainLooper()).idleFor(3, java.util.concurrent.TimeUnit.SECONDS);
            assertEquals(3000, ((android.widget.SeekBar) list.findViewById(R.id.seekbar)).getProgress());
            assertEquals("0:03", ((android.widget.TextView) list.findViewById(R.id.time_current)).getText().toString());
        }
    }

    @Test
    public void listActionsMoveShareAndRepeat() throws Exception {
        try (AppHost host = new AppHost(3)) {
            Podcast7816 list = Robolectric.buildActivity(Podcast7816.class).setup().get();
            host.pump();
            Playlist playlist = host.audio.getPlaylist();
            list.onClick(list.findViewById(R.id.next));
            list.onClick(list.findViewById(R.id.next));
            host.pump();
            list.onClick(list.findViewById(R.id.prev));
            host.pump();
            // After two nexts and one prev, the playlist's current index is expected to be 0.
            assertEquals(0, playlist.getCurrentIndex());

            shadowOf(list).clickMenuItem(R.id.share);
            // Sharing from the menu puts the current episode's title and URL into the started
            // activity's text.
            assertEquals("Listening to Episode 1 " + AppHost.episodeUrl(1), shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

            shadowOf(list).clickMenuItem(R.id.goto_current_track);
            assertEquals(0, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

            // Row 2's group 4 entry shares that row, so the text must contain its title and its
            // episodeUrl(3).
            list.onContextItemSelected(rowMenuItem(list, 2, 4));
            String text = shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.contains("Episode 3") && text.contains(AppHost.episodeUrl(3)));

            shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
            // The chosen repeat mode is written to shared preferences under REPEAT_MODE, by name.
            assertEquals("ALL_TRACKS", list.getSharedPreferences("com.mivorio.dev137436.app339468.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
            // The repeat indicator goes on from the current mode: after all tracks comes off.
            list.onClick(list.findViewById(R.id.indicator_repeat));
            assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        }
    }
}
