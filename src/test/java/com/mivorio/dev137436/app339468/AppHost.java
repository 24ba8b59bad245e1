/*
 * A test fixture. The constructor serves the feed and episode files, makes every media source one
 * minute long, creates the audio and cache services once and registers their binders. pump() then
 * alternates draining the main looper with running the next started service, so broadcasts,
 * bindings and service work settle in a fixed order. close() stops the server.
 */
package com.mivorio.dev137436.app339468;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric, which runs no service by itself: it serves
 * a podcast feed through the HTTP proxy setting (the shipped entry names a placeholder host), binds
 * the app's audio and cache services, and runs every service the app starts.
 */
final class AppHost implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final TestServer server;
    final AudioService audio;
    final AudioCacheService cache;

    AppHost(int episodes) throws IOException {
        // AsyncTasks run inline on the calling thread from here on, so their results arrive
        // without waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Resets the statically held playlist so one left by an earlier test does not carry over.
        Podcast7816_PlaylistManager.setCurrentPlaylist(null);
        server = new TestServer().serve("/feed.xml", "application/rss+xml", feed(episodes));
        for (int i = 1; i <= episodes; i++) {
            // Each episode answers 200 with 4096 zero bytes.
            server.serve("/episode" + i + ".mp3", 200, "audio/mpeg", new byte[4096]);
        }
        server.actAsProxy();
        // Every source plays for a minute, the served episodes and their downloaded copies alike.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Only onCreate runs here; start commands for these two services reach these same
        // instances through run().
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        // The cache binder is matched only for an intent with ACTION_START aimed at
        // AudioCacheService.
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /**
     * episodeUrl(2) ends in /episode2.mp3, the path served in the constructor.
     */
    static String episodeUrl(int i) {
        return "http://podcast.example.com/episode" + i + ".mp3";
    }

    static String feed(int episodes) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Served podcast</title><link>http://podcast.example.com/</link><description>Made for this run</description>");
        for (int i = 1; i <= episodes; i++) {
            // Item i gets an hour of 1i:00 and a duration of "1:0i", so episodes 1 to 9 play at
            // 11:00 to 19:00 and last 1:01 to 1:09; the patterns stay well-formed only for i from
            // 1 to 9.
            xml.append("<item><title>Episode ").append(i).append("</title><description>Notes of episode ").append(i)
                    .append("</description><pubDate>Mon, 14 Dec 2026 1").append(i).append(":00:00 +0000</pubDate><itunes:duration>1:0")
                    .append(i).append("</itunes:duration><enclosure url=\"").append(episodeUrl(i)).append("\" type=\"audio/mpeg\"/></item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    /**
     * Delivers what is queued on the main thread and runs each started service until none is left.
     */
    void pump() {
        // Capped at 500 rounds; on reaching the cap it returns without failing.
        for (int round = 0; round < 500; round++) {
            // The looper is idled first, so services started by posted work are queued before the
            // next one is taken.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
    }

    /**
     * Waits up to five seconds for work on other threads to make done true, delivering what they
     * post to the main thread.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 waits of 10 ms make about five seconds; on timeout it returns quietly and the
        // caller's assertions decide.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling after each sleep delivers what background threads posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // The started intent goes to the already bound instance, so started and bound use
            // share one service's state.
            audio.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, 1);
        } else {
            try {
                // Any other service is built fresh for each intent.
                ServiceController<? extends Service> controller =
                        Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
                if (controller.get() instanceof IntentService) {
                    // An IntentService handles intents on its own looper; idling that looper runs
                    // onHandleIntent before the service is destroyed.
                    shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                }
                controller.destroy();
            } catch (ClassNotFoundException e) {
                // An unknown component class is a setup error in the test.
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void close() {
        server.close();
    }
}
