// Stand-in for the support library's PreferenceScreen: wraps a framework android.preference.PreferenceScreen,
// which shows its rows in a ListView.
package android.support.v7.preference;

import android.widget.ListView;

public class PreferenceScreen extends Preference {
    private final d manager;
    private ListView list;

    PreferenceScreen(android.preference.PreferenceScreen screen, d manager) {
        super(screen);
        this.manager = manager;
    }

    /** Finds a preference by key, or null. */
    public Preference b(CharSequence key) {
        return manager.wrap(((android.preference.PreferenceScreen) preference).findPreference(key));
    }

    /** Detaches the screen from the list it is shown in. */
    public void l() {
        if (list != null) {
            list.setOnItemClickListener(null);
            list.setAdapter(null);
            list = null;
        }
    }

    void bind(ListView listView) {
        list = listView;
        ((android.preference.PreferenceScreen) preference).bind(listView);
    }
}
