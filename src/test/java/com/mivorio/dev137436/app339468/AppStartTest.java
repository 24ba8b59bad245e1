/*
 * Launches the list screen against a three-episode feed, pumps the host until the services settle,
 * then checks and prints the rows. It opens the second row's episode screen and the preferences
 * screen from the intents the list started, and draws each screen to a PNG file.
 */
package com.mivorio.dev137436.app339468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: launches Podcast7816 as Android would, against a served feed, prints the episode
 * list and writes screenshots of the list, the episode screen a row opens and the preferences
 * screen the menu opens into target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherListsTheServedEpisodes() throws IOException {
        try (AppHost host = new AppHost(3)) {
            // setup() takes the activity through create, start, resume and visible.
            Podcast7816 list = Robolectric.buildActivity(Podcast7816.class).setup().get();
            // Pumping lets the feed be fetched and parsed and the services run before the rows are
            // read.
            host.pump();
            RecyclerView rows = list.findViewById(R.id.recycler);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                System.out.println(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                        + ((TextView) row.findViewById(android.R.id.text2)).getText());
            }
            assertEquals(3, rows.getChildCount());
            // Rows follow the feed's order, so the first row is the feed's first item.
            assertEquals("Episode 1", ((TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
            assertEquals(PlaylistStatus.SAVED, Podcast7816_PlaylistManager.getStatus(list));
            // The playlist is written under the app's files dir as well as reported as SAVED.
            assertTrue(new File(list.getFilesDir(), "Podcast7816_playlist.json").exists());
            screenshot(list, "episode_list");

            // Clicking the second row only queues an intent; the episode screen is then built from
            // that intent.
            rows.getChildAt(1).performClick();
            Activity episode = Robolectric.buildActivity(Podcast7816_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
            host.pump();
            assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
            screenshot(episode, "episode");

            // The preferences screen is likewise built from the intent the menu item started.
            shadowOf(list).clickMenuItem(R.id.preferences);
            screenshot(Robolectric.buildActivity(PodcastPreferences.class, shadowOf(list).getNextStartedActivity()).setup().get(), "preferences");
        }
    }

    static void screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out, since createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels come out only because the class runs with native graphics.
        decor.draw(new Canvas(bitmap));
        // Relative to the test's working directory, and created if missing.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
