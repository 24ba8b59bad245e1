/*
 * Drives the real preferences activity through its first row. It checks the toolbar title and the
 * default mode, then picks the second choice from the dialog that row opens. It reads that choice
 * back from the shared preferences, from PodcastPreferences.getDefaultPlayMode and from the row's
 * summary, and finally presses Up.
 */
package com.mivorio.dev137436.app339468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The preferences screen: its toolbar, the play-mode choice it stores, and Up.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void playModeIsChosenStoredAndSummarised() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Settings", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // With nothing stored yet, the play mode falls back to STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        RecyclerView list = ((PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).getListView();
        // Row 0 of the fragment's list is the play-mode preference, and its summary names the
        // current choice.
        assertEquals("Stream", ((TextView) list.getChildAt(0).findViewById(android.R.id.summary)).getText().toString());
        list.getChildAt(0).performClick();
        // The click only queues the dialog; idling the main looper shows it so getLatestDialog can
        // find it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second entry, which the stored value below shows is DOWNLOAD.
        choice.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // The choice is stored as the enum's name under the DEFAULT_PLAY_MODE key.
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(screen).getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("Download, then play", ((TextView) list.getChildAt(0).findViewById(android.R.id.summary)).getText().toString());

        // Up on the toolbar finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
