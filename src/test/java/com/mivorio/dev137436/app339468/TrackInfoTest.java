/*
 * Drives Podcast7816's track-info flow from a one-item playlist written to the app's files. start
 * writes the playlist and opens the screen, and requestTrackInfo picks the menu entry. waitFor
 * polls while running main-looper work, and text reads the dialog's rows. Each test gets a fresh
 * AppHost, whose TestServer serves the status pages, and closes it afterwards. Status pages are
 * fetched from the item's URI with "/7.html" appended, which is why each handler sits on that
 * path.
 */
package com.mivorio.dev137436.app339468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The track-info entry of a row's context menu: a live stream's status page, a page that is none,
 * a remote episode's tags, and cancelling the fetch. AppHost runs tasks inline; the cancel test
 * puts them on a real background thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Created per test and closed in tearDown, so no served path or state carries into the next
     * test.
     */
    private AppHost host;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
        server = host.server;
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void statusPageFillsDialogAndSurvivesRotation() throws Exception {
        // The page's fields fill the rows asserted below: 3 listeners, 9 peak, 100 maximum, 2
        // unique and 128 kbps. Everything from the seventh field on is the song, so "Song, Part 2"
        // keeps its comma.
        server.serve("/live/7.html", "text/html",
                "<html><head></head><body>3,1,9,100,2,128,Song, Part 2</body></html>");
        ActivityController<Podcast7816> controller = start("LIVE_STREAM", server.url("/live"));
        requestTrackInfo(controller.get());
        waitFor(() -> controller.get().showingTrackInfo);

        String nl = System.lineSeparator();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title row joins the item title and the song with a blank line between them.
        assertEquals("Radio" + nl + nl + "Song, Part 2", text(dialog, R.id.title_text));
        assertEquals("Status: online" + nl + "Listeners: 3 (unique: 2)" + nl + "Peak listeners: 9" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("About the show", text(dialog, R.id.description_text));
        // The artist row stays hidden for a status page.
        assertNull(text(dialog, R.id.artist_text));

        // The texts come back through the saved keys; Robolectric's activity shadow keeps no managed
        // dialogs, so the showDialog that Android's restore would make is made here.
        controller.recreate();
        Podcast7816 rotated = controller.get();
        assertTrue(rotated.showingTrackInfo);
        rotated.showDialog(2);
        assertEquals("Radio" + nl + nl + "Song, Part 2", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals("About the show", text(ShadowDialog.getLatestDialog(), R.id.description_text));
    }

    @Test
    public void badStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        // This handler counts requests itself, so a second fetch of the same page would show up in
        // fetches.
        server.server.createContext("/bad/7.html", exchange -> {
            fetches.incrementAndGet();
            byte[] body = "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        String uri = server.url("/bad");
        Podcast7816 activity = start("LIVE_STREAM", uri).get();
        requestTrackInfo(activity);
        waitFor(() -> activity.showingTrackInfo);
        // A page without the comma-separated status line still opens the dialog, with only the
        // playlist's title and no status row.
        assertEquals("Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertNull(text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));
        // lastBadHtml holds the URI whose page gave no status, and this is what stops a second
        // fetch.
        assertEquals(uri, activity.lastBadHtml);

        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.showingTrackInfo);
        // The second request is answered at once from that memory: the dialog shows with no task,
        // and the server saw one request.
        requestTrackInfo(activity);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.showingTrackInfo);
        assertNull(activity.trackInfoTask);
        assertEquals(1, fetches.get());
    }

    @Test
    public void remoteItemReadsTagsAndShowsTitleAndDescription() throws Exception {
        String uri = "http://podcast.example.com/episode1.mp3";
        // The shadow retriever answers from metadata registered per URI, so no network is touched.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        Podcast7816 activity = start("REMOTE", uri).get();
        requestTrackInfo(activity);
        // A REMOTE item is handled by RemoteTrackInfoTask rather than by the status-page fetch.
        assertTrue(activity.trackInfoTask instanceof RemoteTrackInfoTask);
        waitFor(() -> activity.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog keeps the playlist's title and description, not the tag's title, and it hides
        // the status and year rows.
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals("About the show", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.year_text));

        AtomicReference<LoadResult> read = new AtomicReference<>();
        // Running the task directly with its own callback shows that the tag title is in fact
        // read.
        new RemoteTrackInfoTask((item, result) -> read.set(result)).execute(uri);
        waitFor(() -> read.get() != null);
        assertEquals("Tagged title", read.get().getTitle());
    }

    @Test
    public void cancellingProgressDialogCancelsTask() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The handler holds its reply until released, which keeps the fetch in flight while the
        // dialog is cancelled.
        server.server.createContext("/slow/7.html", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "<html><body>1,1,1,1,1,1,Late</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        Podcast7816 activity = start("LIVE_STREAM", server.url("/slow")).get();
        // Tasks go to a real thread pool, so requestTrackInfo returns with the fetch still
        // running; run inline, it would finish before the cancel.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        requestTrackInfo(activity);
        // Kept before cancelling, since the cancel clears activity.trackInfoTask.
        TrackInfoTask<?> task = activity.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        progress.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        // The late reply arrives only after the cancel, and it must not open the info dialog.
        release.countDown();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(activity.showingTrackInfo);
        // No newer dialog was shown: the latest is still the cancelled progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() == progress && !progress.isShowing());
    }

    /**
     * Starts the screen on a saved playlist holding one item.
     */
    private ActivityController<Podcast7816> start(String type, String uri) throws Exception {
        // The playlist holds one item of the given type and URI, titled Radio with the description
        // About the show, which are the texts the dialogs are checked against.
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"items\":[{\"uri\":\"" + uri
                + "\",\"title\":\"Radio\",\"description\":\"About the show\",\"type\":\"" + type + "\"}]}";
        try (OutputStream out = host.app.openFileOutput("Podcast7816_playlist.json", 0)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        ActivityController<Podcast7816> controller = Robolectric.buildActivity(Podcast7816.class).setup();
        host.pump();
        return controller;
    }

    /**
     * Picks the track-info entry of the first row's context menu.
     */
    private static void requestTrackInfo(Podcast7816 activity) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, 0);
        for (int i = 0; i < menu.size(); i++) {
            // The entry is matched by group id rather than position, so other entries may come
            // before it.
            if (menu.getItem(i).getGroupId() == 6) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no track info entry");
    }

    /**
     * The text of a shown row, or null when the row is hidden.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden rows come back as null, so a test asserts that a row is hidden with assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Lets background work finish and runs what it posted to the main thread.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A ten-second deadline with 10 ms sleeps. Idling the main looper on each turn runs what
        // background tasks posted, and that is what lets done turn true.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
