/*
 * Each test starts the cache service, serves one audio file, a 404 and an HTML page from a local
 * TestServer and records every broadcast the cache and FileDownloader send. It then checks
 * statuses, files on disk and broadcast extras. Work the cache hands to other services is run by
 * pump(), which builds each started service, runs its worker looper and destroys it. Tests
 * therefore advance step by step on one thread, except where a download must stay in flight.
 */
package com.mivorio.dev137436.app339468;

import static com.mivorio.dev137436.app339468.AudioCacheService.*;
import static com.mivorio.dev137436.app339468.CacheItem.CacheStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Downloads and the audio cache, through AudioCacheService as the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Filled in setUp from a fixed seed, so every test serves the same 40000 bytes and a
     * byte-for-byte compare catches any truncation.
     */
    private static final byte[] AUDIO = new byte[40000];
    /**
     * Name of the cache file saveCache writes and selectFile reads back.
     */
    private static final String CACHE_FILE = "Podcast7816_cache.dat";
    /**
     * Every matching broadcast, in delivery order.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private TestServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new Random(1).nextBytes(AUDIO);
        // /ep.mp3 serves the audio, /missing.mp3 answers 404 and /page.mp3 serves HTML with a 200.
        server = new TestServer().serve("/ep.mp3", 200, "audio/mpeg", AUDIO)
                .serve("/missing.mp3", 404, "text/plain", "gone".getBytes())
                .serve("/page.mp3", "text/html; charset=utf-8", "<html></html>");
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        for (String action : asList(BROADCAST_STATUS, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE,
                BROADCAST_DELETED, BROADCAST_FILE_ERROR, BROADCAST_CACHE_SAVED, BROADCAST_CACHE_LOADED))
            filter.addAction(action);
        // A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        startCacheService();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void startCacheService() {
        // Only onCreate runs; tests then call the service's methods directly, as a bound screen
        // would.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION_START)).create();
        cache = controller.get();
    }

    private static void idleMain() {
        // Delivers queued main-thread work, which includes the recorded broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every service started so far (FileDownloader, AudioCacheSaver, AudioCacheLoader) to its end. */
    private void pump() throws Exception {
        idleMain();
        // After each service the main looper is idled again, so its broadcasts are recorded and
        // any service it started is queued for the next round.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; idleMain()) {
            ServiceController<? extends Service> service = Robolectric.buildService(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next)
                    .create().startCommand(0, 1);
            // Reads IntentService's worker looper by field name, so every service pumped here must
            // have that field.
            shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
            service.destroy();
        }
    }

    private void goOffline() {
        // Reports a disconnected Wi-Fi network, so calls that check connectivity see the device as
        // offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    private List<Intent> sent(String action) {
        // Broadcasts of one action, in delivery order.
        return received.stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    private List<String> statuses(String uri) {
        // The status strings broadcast for one uri, in order.
        return sent(BROADCAST_STATUS).stream().filter(i -> uri.equals(i.getStringExtra(EXTRA_FILE)))
                .map(i -> i.getStringExtra(EXTRA_STATUS)).collect(Collectors.toList());
    }

    @Test
    public void downloadFetchesIntoCacheDirectory() throws Exception {
        String uri = server.url("/ep.mp3");
        // True means the download was accepted and a FileDownloader start was queued.
        assertTrue(cache.download(uri, false, false));
        pump();
        String path = cache.getFilePath(uri);
        assertTrue(path.startsWith(app.getCacheDir().getAbsolutePath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // Three statuses in this exact order, with nothing before or after.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(cache.isDownloaded(uri));
        List<Intent> progress = sent(FileDownloader.BROADCAST_PROGRESS);
        // The last progress broadcast reports all 40000 bytes as both the total and the progress.
        Intent last = progress.get(progress.size() - 1);
        assertEquals(AUDIO.length, last.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(AUDIO.length, last.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        // The default of true makes a missing autoplay extra fail this check.
        assertFalse(sent(BROADCAST_DOWNLOADED).get(0).getBooleanExtra(EXTRA_AUTOPLAY, true));
    }

    @Test
    public void downloadAndPlayAsksForPlayback() throws Exception {
        String uri = server.url("/ep.mp3");
        assertTrue(cache.download(uri, false, true));
        pump();
        Intent done = sent(BROADCAST_DOWNLOADED).get(0);
        assertEquals(uri, done.getStringExtra(EXTRA_FILE_URI));
        // Here the default is false, so a missing extra fails.
        assertTrue(done.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // Asked again, the cached copy is played without a new download.
        assertTrue(cache.download(uri, false, true));
        idleMain();
        // No FileDownloader start was queued for the second request.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(sent(BROADCAST_ALREADY_IN_CACHE).get(0).getBooleanExtra(EXTRA_AUTOPLAY, false));
    }

    @Test
    public void cancelStopsDownloadAndLeavesNoFile() throws Exception {
        // Holds the slow response open until the test releases it.
        CountDownLatch release = new CountDownLatch(1);
        server.server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full 40000-byte length is declared, but only 10000 bytes are sent before the
            // handler blocks.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 10000);
                out.flush();
                // Waits at most 10 seconds, so a test that never releases still ends; errors from
                // the client closing the connection are swallowed below.
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 10000, AUDIO.length - 10000);
            } catch (Exception closedByClient) {
            }
        });
        String uri = server.url("/slow.mp3");
        assertTrue(cache.download(uri, false, false));
        // Built by hand and kept alive instead of pumped, because pumping would block until the
        // slow body finished; its worker thread runs the download while the test waits.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The first progress broadcast means part of the body has been written to the file.
        AppHost.await(() -> !sent(FileDownloader.BROADCAST_PROGRESS).isEmpty());
        File file = new File(cache.getFilePath(uri));
        assertEquals(DOWNLOADING, cache.getStatus(uri));
        // The partial file is already on disk while the download is running.
        assertTrue(file.exists());
        String queued = server.url("/ep.mp3");
        // Queued while the first download is still in flight.
        cache.download(queued, false, false);
        // Its start intent goes to the same live downloader, with start id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        cache.cancelDownload(uri);
        // The intent started by cancelDownload is delivered as start id 3.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        // A service that stops itself is destroyed by the system, dropping what it has queued.
        if (shadowOf(downloader.get()).isStoppedBySelf())
            downloader.destroy();
        // Unblocks the server handler so the connection can finish or fail.
        release.countDown();
        // Waits for the second download, which is what shows the downloader's queue kept running.
        AppHost.await(() -> cache.isDownloaded(queued));
        assertEquals(CANCELLED, cache.getStatus(uri));
        assertFalse(cache.isDownloaded(uri));
        // The partial file was deleted, not just left unregistered.
        assertFalse(file.exists());
        // The download queued behind the cancelled one still runs.
        assertTrue(cache.isDownloaded(queued));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = server.url("/ep.mp3");
        cache.download(uri, false, false);
        pump();
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        // AsyncTask work runs inline from here on, so the deletion is complete once the main
        // looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A local file is deleted offline too.
        goOffline();
        assertTrue(cache.deleteCachedFile(uri));
        idleMain();
        assertFalse(file.exists());
        // A deleted file returns to READY rather than keeping a status of its own.
        assertEquals(READY, cache.getStatus(uri));
        assertFalse(cache.isDownloaded(uri));
        assertEquals(uri, sent(BROADCAST_DELETED).get(0).getStringExtra(EXTRA_FILE_URI));
    }

    @Test
    public void cacheSurvivesRestart() throws Exception {
        // Selecting a file that does not exist yet still sends CACHE_LOADED with its name.
        cache.selectFile(CACHE_FILE);
        pump();
        assertEquals(CACHE_FILE, sent(BROADCAST_CACHE_LOADED).get(0).getStringExtra(EXTRA_SAVED_FILENAME));
        String uri = server.url("/ep.mp3");
        cache.download(uri, false, false);
        pump();
        // Progress 1234 is stored so the reload below can show it survived.
        cache.setProgress(uri, 1234);
        String path = cache.getFilePath(uri);
        cache.saveCache(CACHE_FILE);
        pump();
        assertEquals(1, sent(BROADCAST_CACHE_SAVED).size());
        assertTrue(new File(app.getFilesDir(), CACHE_FILE).exists());
        // The first instance is destroyed, and the pump runs anything its destruction started.
        controller.destroy();
        pump();

        // Clearing the record makes the counts below belong to the new instance only.
        received.clear();
        startCacheService();
        // A fresh instance knows nothing until the saved file is selected and loaded.
        cache.selectFile(CACHE_FILE);
        pump();
        assertEquals(1, sent(BROADCAST_CACHE_LOADED).size());
        assertEquals(DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.isDownloaded(uri));
        // The reloaded entry points at the same file, with its progress restored.
        assertEquals(path, cache.getFilePath(uri));
        assertEquals(1234, cache.getProgress(uri));
    }

    @Test
    public void errorsEndInErrorWithMessage() throws Exception {
        String missing = server.url("/missing.mp3");
        String page = server.url("/page.mp3");
        // Each download is pumped on its own, so the error broadcasts arrive in a known order: the
        // 404 first, then the HTML page.
        cache.download(missing, false, false);
        pump();
        cache.download(page, false, false);
        pump();
        assertEquals(ERROR, cache.getStatus(missing));
        assertEquals(ERROR, cache.getStatus(page));
        List<Intent> errors = sent(BROADCAST_FILE_ERROR);
        // The message carries the HTTP status code and reason phrase.
        assertEquals("HTTP 404 Not Found", errors.get(0).getStringExtra(EXTRA_ERROR_MESSAGE));
        // The HTML page answered 200 and fails only on its content type.
        assertEquals("Unacceptable content-type.", errors.get(1).getStringExtra(EXTRA_ERROR_MESSAGE));

        goOffline();
        // Offline, download returns false and queues no service at all.
        assertFalse(cache.download(server.url("/ep.mp3"), false, false));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
