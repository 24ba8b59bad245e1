/*
 * Hosts the podcast settings screen. It inflates a layout, puts a PodcastPreferencesFragment into
 * it, and sets the toolbar as the action bar, with an up button that finishes the activity.
 * getDefaultPlayMode reads the mode chosen on that screen from the default shared preferences and
 * falls back to STREAM.
 */
package com.mivorio.dev137436.app339468;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlayMode name.
			return PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}
		return playMode;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// Uses replace rather than add, so on recreation the new fragment takes the place of any
		// fragment restored in the container.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
		this.toolbar = findViewById(R.id.toolbar);
		if (this.toolbar != null) {
			setSupportActionBar(this.toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Up closes the screen, and the item is still passed to super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityUtils.onActivityStop(this);
	}
}
