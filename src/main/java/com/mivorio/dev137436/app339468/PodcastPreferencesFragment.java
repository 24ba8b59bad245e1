package com.mivorio.dev137436.app339468;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void a() {
		// This must run after super.onCreate, when a_4 is set.
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		PreferenceScreen screen = this.a_4.a(this.d_3, R.xml.podcast_preferences, this.a_4.c_3);
		android.support.v7.preference.d manager = this.a_4;
		boolean changed = false;
		// A_4.c_3 is replaced only when a different screen comes back, and the old one gets l()
		// first.
		if (screen != manager.c_3) {
			if (manager.c_3 != null) {
				manager.c_3.l();
			}
			manager.c_3 = screen;
			changed = true;
		}
		if ((changed) && (screen != null)) {
			this.b = true;
			// Message 1 is posted at most once while one is still pending.
			if ((this.c_3) && (!this.e.hasMessages(1))) {
				this.e.obtainMessage(1).sendToTarget();
			}
		}
		// The screen must contain a ListPreference keyed DEFAULT_PLAY_MODE, because onResume uses
		// it without a null check.
		this.playModePreference = (ListPreference) this.a_4.c_3.b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
		if (prefs != null) {
			// Registration is paired with onResume, so no changes are delivered while paused.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		this.playModePreference.a((CharSequence) this.playModePreference.f().toString());
		SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
		Preference pref = a(key);
		if (pref instanceof ListPreference) {
			// For any ListPreference that changed, f() is passed to a(), as onResume does for the
			// play-mode preference.
			pref.a(((ListPreference) pref).f());
		}
	}
}
