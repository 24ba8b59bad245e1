/*
 * Holds the README example and the helpers YouTubeTest reuses. Screen is a minimal
 * YouTubeActivityBase, feed builds an Atom document, runService runs a started YouTubeService on
 * the test thread, and awaitRows waits for the list to fill. In run, opening the screen starts a
 * service for the served feed. Running that service stores the entries, and the screen's cursor
 * loader then fills the list.
 */
package com.mivorio.dev137436.app339468;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's example: a channel screen on YouTubeActivityBase (the caller's part), opened on an
 * Atom feed served locally; the refresh it starts is run and the listed entries are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeExample {

    /**
     * A channel screen: the feed URL is the intent's data, rows come from FeedAdapter, and a
     * progress bar above the list shows while the refresh it starts runs.
     */
    public static class Screen extends YouTubeActivityBase {
        /**
         * Set in setContentView and read by YouTubeTest to check the spinner.
         */
        ProgressBar progress;

        @Override
        protected String getFeedUrl() {
            // The intent's data URI, as a string, is the feed's address.
            return getIntent().getDataString();
        }

        @Override
        protected FeedAdapter createAdapter() {
            return new FeedAdapter();
        }

        @Override
        protected void showProgress() {
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void hideProgress() {
            progress.setVisibility(View.GONE);
        }

        @Override
        protected void setContentView() {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            progress = new ProgressBar(this);
            // Hidden until showProgress, so it shows only while a refresh runs.
            progress.setVisibility(View.GONE);
            root.addView(progress);
            RecyclerView list = new RecyclerView(this);
            list.setId(R.id.recycler);
            // Height 0 with weight 1 lets the list take whatever the progress bar and the ad row
            // leave.
            root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            LinearLayout ads = new LinearLayout(this);
            ads.setId(R.id.contentAdLayout);
            root.addView(ads);
            setContentView(root);
        }
    }

    /**
     * Each name gives one entry with an id, a yt:videoId, a title "Video <name>", a link, a
     * thumbnail and a description "About <name>". The published day's last digit is the entry's
     * index, so each later entry is newer. This holds only up to ten names, after which the day
     * field stops being two digits.
     */
    static String feed(String... videos) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\""
                + " xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" xmlns:media=\"http://search.yahoo.com/mrss/\"><title>Served channel</title>");
        for (int i = 0; i < videos.length; i++) {
            xml.append("<entry><id>yt:video:").append(videos[i]).append("</id><yt:videoId>").append(videos[i]).append("</yt:videoId><title>Video ")
                    .append(videos[i]).append("</title><link rel=\"alternate\" href=\"http://video.example.com/watch?v=").append(videos[i])
                    .append("\"/><published>2026-12-1").append(i).append("T10:00:00+00:00</published><media:group><media:thumbnail url=\"http://video.example.com/")
                    .append(videos[i]).append(".jpg\"/><media:description>About ").append(videos[i]).append("</media:description></media:group></entry>");
        }
        return xml.append("</feed>").toString();
    }

    /**
     * Runs a started YouTubeService to its end and delivers its broadcasts: Robolectric runs no
     * service by itself.
     */
    static void runService(Intent intent) {
        // create runs before startCommand, and startCommand then delivers the intent once with
        // flags 0 and start id 1.
        ServiceController<YouTubeService> service = Robolectric.buildService(YouTubeService.class, intent).create().startCommand(0, 1);
        // The service's own looper, read from its mServiceLooper field, is idled so the queued
        // work runs here to its end before destroy.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        service.destroy();
        // Idling the main looper then delivers what the service posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the screen lists the given number of entries: its cursor loader queries on a
     * thread of its own and hands the cursor to the main thread.
     */
    static RecyclerView awaitRows(Screen screen, int rows) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Polls until the adapter's count matches the wanted number of rows.
        AppHost.await(() -> list.getAdapter().getItemCount() == rows);
        return list;
    }

    @Test
    public void run() throws Exception {
        try (TestServer server = new TestServer().serve("/feed", "application/atom+xml", feed("first", "second", "third"))) {
            Screen screen = Robolectric.buildActivity(Screen.class, new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/feed")))).setup().get();
            // Setting up the screen started the refresh service; its intent is taken from the
            // shadow application and run.
            runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            RecyclerView list = awaitRows(screen, 3);
            // Rows are plain TextViews, as the cast requires, and only laid-out children are
            // printed.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println(((TextView) list.getChildAt(i)).getText());
            }
        }
    }
}
