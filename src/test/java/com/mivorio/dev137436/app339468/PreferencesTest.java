package com.mivorio.dev137436.app339468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The preferences screen: its toolbar, the play-mode choice it stores, and Up.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void playModeIsChosenStoredAndSummarised() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Settings", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.podcast_pref_content)).getChildAt(0);
        assertEquals("Stream", ((TextView) list.getChildAt(0).findViewById(android.R.id.summary)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(choice).clickOnItem(1);
        choice.dismiss(); // the framework posts this on the dialog's window, which Robolectric leaves unattached
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(screen).getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("Download, then play", ((TextView) list.getChildAt(0).findViewById(android.R.id.summary)).getText().toString());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
