/*
 * Tests YouTubeFeedProvider through the content resolver, YouTubeService through runService on
 * served feeds, and the example Screen's refresh logic. channel and entry insert rows and return
 * their ids or URIs, and column reads one column of a channel's entries in the provider's order.
 * broadcasts drains what the service sent. setUp registers a fresh provider under AUTHORITY for
 * each test, so the resolver routes the contract URIs to it.
 */
package com.mivorio.dev137436.app339468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The feed provider's rules, YouTubeService on a served feed, and YouTubeActivityBase
 * through the README example's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    private static final String AUTHORITY = "com.mivorio.dev137436.app339468.provider.YouTubeFeed";
    /**
     * Broadcast actions are this prefix plus a name such as FEED_PROCESSED.
     */
    private static final String ACTION = "com.mivorio.dev137436.app339468.intent.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentResolver content;
    private YouTubeFeedProvider provider;

    @Before
    public void setUp() {
        provider = Robolectric.setupContentProvider(YouTubeFeedProvider.class, AUTHORITY);
        content = app.getContentResolver();
    }

    /**
     * Title and link both take the URL, so either one can match an existing channel.
     */
    private long channel(String url, String lastUpdate) {
        ContentValues cv = new ContentValues();
        cv.put("title", url);
        cv.put("link", url);
        cv.put("last_update", lastUpdate);
        return ContentUris.parseId(content.insert(FeedContract.Channel.CONTENT_URI, cv));
    }

    private Uri entry(long channelId, String videoId, String pubdate, String thumb) {
        ContentValues cv = new ContentValues();
        cv.put("channel_id", channelId);
        cv.put("title", "Video " + videoId);
        cv.put("video_id", videoId);
        cv.put("pubdate", pubdate);
        cv.put("thumb", thumb);
        return content.insert(FeedContract.Entry.CONTENT_URI, cv);
    }

    /** The channel's entries as "column" values, in the provider's default order (newest first). */
    private List<String> column(long channelId, String column) {
        List<String> values = new ArrayList<>();
        // The entrieslist path with a channel id selects that channel's entries.
        try (Cursor c = content.query(Uri.parse("content://" + AUTHORITY + "/entrieslist/" + channelId), null, null, null, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    @Test
    public void providerUpsertsListsNewestFirstAndTrimsOnOpen() {
        long id = channel("http://feed", "");
        // Inserting the same link again returns the stored id instead of making a second row.
        assertEquals(id, channel("http://feed", ""));
        // A channel sharing only the title is the stored one.
        ContentValues cv = new ContentValues();
        cv.put("title", "http://feed");
        assertEquals(id, ContentUris.parseId(content.insert(FeedContract.Channel.CONTENT_URI, cv)));
        Uri old = entry(id, "v1", "2026-01-01 00:00:00", "");
        entry(id, "v2", "2026-02-01 00:00:00", "");
        // A refetch keeps the read flag.
        cv = new ContentValues();
        cv.put("has_been_read", true);
        // Flags the older entry as read before it is inserted again.
        content.update(old, cv, null, null);
        // Re-inserting a known video returns its existing URI and keeps has_been_read; in
        // newest-first order v2 reads "0" and v1 reads "1".
        assertEquals(old, entry(id, "v1", "2026-01-01 00:00:00", "new"));
        assertEquals(List.of("0", "1"), column(id, "has_been_read"));
        assertEquals(List.of("v2", "v1"), column(id, "video_id"));

        cv = new ContentValues();
        cv.put("title", "Renamed");
        // Updates and deletes on an entry's own URI touch exactly that row.
        assertEquals(1, content.update(old, cv, null, null));
        assertEquals(List.of("Video v2", "Renamed"), column(id, "title"));
        assertEquals(1, content.delete(old, null, null));
        assertEquals(List.of("v2"), column(id, "video_id"));

        Cache cache = ReflectionHelpers.getField(Picasso.with(app), "cache");
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 230; i++) {
            // Entry i gets minutes i/60 and seconds i%60, zero-padded so text order is time order.
            // For example, i = 129 gives 00:02:09, and t229 is the newest.
            entry(id, "t" + i, String.format("2026-03-01 00:%02d:%02d", i / 60, i % 60), "http://thumb/" + i);
            // Each thumbnail is cached under its URL plus a newline, the key the trimming looks
            // up.
            cache.set("http://thumb/" + i + "\n", bitmap);
        }
        // A new provider instance runs the trimming on open.
        provider = Robolectric.setupContentProvider(YouTubeFeedProvider.class, AUTHORITY);
        List<String> kept = column(id, "video_id");
        // Of 231 entries (v2 and t0 to t229), only the newest 100 remain: t229 down to t130, since
        // 229 - 130 + 1 = 100.
        assertEquals(100, kept.size());
        assertEquals("t229", kept.get(0));
        assertEquals("t130", kept.get(99));
        // The trimmed entry's thumbnail leaves the cache, while the kept one stays.
        assertNull(cache.get("http://thumb/129\n"));
        assertNotNull(cache.get("http://thumb/130\n"));

        // A schema version change drops the tables and clears Picasso's memory cache.
        Object helper = ReflectionHelpers.getField(provider, "dbHelper");
        SQLiteDatabase db = ReflectionHelpers.callInstanceMethod(helper, "getWritableDatabase");
        // onUpgrade is called directly, from version 0 to 1, on the helper's writable database.
        ReflectionHelpers.callInstanceMethod(helper, "onUpgrade", ClassParameter.from(SQLiteDatabase.class, db),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 1));
        assertEquals(0, cache.size());
        assertEquals(List.of(), column(id, "video_id"));
    }

    private List<Intent> broadcasts() {
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        // Clearing after each read lets the next assertions see only the next run's broadcasts.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    private static Intent command(String url, long channelId) {
        // REMOVE_ITEMS_NOT_IN_FEED makes the run drop this channel's stored entries that the feed
        // no longer lists.
        return new Intent().putExtra("URL", url).putExtra("CHANNEL_ID", channelId).putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
    }

    @Test(timeout = 60000)
    public void serviceStoresTheServedFeedAndAlwaysEndsProcessed() throws Exception {
        // "a" carries no yt:videoId (its id gives it), "b" neither (its link gives it).
        String feed = YouTubeExample.feed("a", "b").replace("<yt:videoId>a</yt:videoId>", "")
                .replace("<yt:videoId>b</yt:videoId>", "").replace("<id>yt:video:b</id>", "");
        try (TestServer server = new TestServer().serve("/feed", "application/atom+xml", feed)) {
            String url = server.url("/feed");
            long id = channel(url, "");
            long other = channel("http://other", "");
            // "gone" is not in the feed and must be removed; "kept" belongs to another channel and
            // must survive.
            entry(id, "gone", "2026-01-01 00:00:00", "");
            entry(other, "kept", "2026-01-01 00:00:00", "");

            YouTubeExample.runService(command(url, id));
            // b was published after a, so it lists first.
            assertEquals(List.of("b", "a"), column(id, "video_id"));
            assertEquals(List.of("Video b", "Video a"), column(id, "title"));
            assertEquals(List.of("About b", "About a"), column(id, "description"));
            // The feed's offset timestamps are stored in the space-separated form the provider
            // sorts on.
            assertEquals(List.of("2026-12-11 10:00:00", "2026-12-10 10:00:00"), column(id, "pubdate"));
            assertEquals(List.of("http://video.example.com/b.jpg", "http://video.example.com/a.jpg"), column(id, "thumb"));
            assertEquals(List.of("kept"), column(other, "video_id"));
            // The refresh time is recorded in shared preferences, keyed by the channel id.
            assertNotNull(app.getSharedPreferences("com.mivorio.dev137436.app339468.YouTubeRefreshDates", 0).getString(Long.toString(id), null));
            List<Intent> sent = broadcasts();
            assertEquals(ACTION + "FEED_STARTING", sent.get(0).getAction());
            assertEquals(ACTION + "FEED_PROCESSED", sent.get(1).getAction());
            assertEquals(url, sent.get(1).getStringExtra("URL"));
            // The processed broadcast carries the feed URL and STARTING set to false.
            assertFalse(sent.get(1).getBooleanExtra("STARTING", true));

            // No context serves /missing, so HttpServer answers 404. The stored rows stay, and the
            // run still ends with FEED_PROCESSED.
            YouTubeExample.runService(command(server.url("/missing"), id));
            assertEquals(List.of("b", "a"), column(id, "video_id"));
            sent = broadcasts();
            assertEquals(2, sent.size());
            assertEquals(ACTION + "FEED_PROCESSED", sent.get(1).getAction());
            assertEquals(server.url("/missing"), sent.get(1).getStringExtra("URL"));

            // The cut lands five characters into "Video a", inside an entry's title, so the
            // document is malformed and nothing is stored.
            server.serve("/cut", "application/atom+xml", feed.substring(0, feed.indexOf("Video a") + 5));
            YouTubeExample.runService(command(server.url("/cut"), id));
            assertEquals(List.of("b", "a"), column(id, "video_id"));
            assertEquals(ACTION + "FEED_PROCESSED", broadcasts().get(1).getAction());

            // Cut between elements, with the feed and the second entry still open.
            String four = YouTubeExample.feed("c", "d", "e", "f");
            // "d</yt:videoId>" is 14 characters long, so the cut falls right after the second
            // entry's closing yt:videoId tag. Even the complete entry c is not stored.
            server.serve("/open", "application/atom+xml", four.substring(0, four.indexOf("d</yt:videoId>") + 14));
            YouTubeExample.runService(command(server.url("/open"), id));
            assertEquals(List.of("b", "a"), column(id, "video_id"));
            assertEquals(ACTION + "FEED_PROCESSED", broadcasts().get(1).getAction());
        }
    }

    private static YouTubeExample.Screen open(String url) {
        return Robolectric.buildActivity(YouTubeExample.Screen.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
    }

    @Test
    public void screenRefreshesOnStartListsTheEntriesAndStopsTheSpinner() throws Exception {
        try (TestServer server = new TestServer().serve("/feed", "application/atom+xml", YouTubeExample.feed("first", "second", "third"))) {
            String url = server.url("/feed");
            YouTubeExample.Screen screen = open(url);
            // A PopupMenu provides a real Menu to hand to onCreateOptionsMenu.
            Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
            screen.onCreateOptionsMenu(menu);
            // Setup already started a refresh, so the spinner shows.
            assertEquals(View.VISIBLE, screen.progress.getVisibility());
            screen.showRefreshing();
            // While refreshing, the refresh item carries an action view, which is removed once the
            // feed is processed.
            assertNotNull(menu.findItem(R.id.refresh).getActionView());

            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(url, started.getStringExtra("URL"));
            YouTubeExample.runService(started);
            RecyclerView list = YouTubeExample.awaitRows(screen, 3);
            assertEquals(3, list.getChildCount());
            // The third entry has the latest published time, so it heads the list.
            assertEquals("Video third", ((TextView) list.getChildAt(0)).getText().toString());
            assertEquals(View.GONE, screen.progress.getVisibility());
            assertNull(menu.findItem(R.id.refresh).getActionView());
            try (Cursor c = content.query(FeedContract.Channel.CONTENT_URI, null, "title=?", new String[] {url}, null)) {
                c.moveToFirst();
                // Processing the feed set the channel's last_update.
                assertNotEquals("", c.getString(c.getColumnIndexOrThrow("last_update")));
            }
        }
    }

    @Test
    public void screenSkipsARefreshUnderFiveMinutesOldUnlessAsked() {
        // DateParser.now() stamps the channel as just refreshed, so opening it starts no service.
        channel("http://recent", DateParser.now());
        channel("http://stale", "2000-01-01 00:00:00");
        YouTubeExample.Screen recent = open("http://recent");
        assertNull(shadowOf(app).getNextStartedService());
        // The refresh menu item forces a refresh despite the recent stamp.
        shadowOf(recent).clickMenuItem(R.id.refresh);
        assertEquals("http://recent", shadowOf(app).getNextStartedService().getStringExtra("URL"));
        recent.onPause();

        open("http://stale");
        // A last_update far in the past is more than five minutes old, so opening the screen
        // starts a refresh.
        assertEquals("http://stale", shadowOf(app).getNextStartedService().getStringExtra("URL"));
        // Back on the first screen, its own feed refreshes.
        recent.onResume();
        assertEquals("http://recent", shadowOf(app).getNextStartedService().getStringExtra("URL"));
    }
}
