/*
 * Shows the preferences from R.xml.podcast_preferences and keeps the summary of each list
 * preference set to its selected entry. The change listener is registered only between onResume
 * and onPause. Changes made while paused therefore update no summaries, and the next onResume
 * refreshes only the play-mode summary.
 */
package com.mivorio.dev137436.app339468;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);
		// This key must match the one PodcastPreferences.getDefaultPlayMode reads.
		this.playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// getEntry returns null when the stored value matches none of the list's values, so this
		// relies on a matching value.
		this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			// Any ListPreference that changed shows its entry as its summary, as onResume does for
			// the play-mode preference.
			pref.setSummary(((ListPreference) pref).getEntry());
		}
	}
}
