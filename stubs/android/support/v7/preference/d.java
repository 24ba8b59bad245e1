// Stand-in for the support library's PreferenceManager: hands on to the framework
// android.preference.PreferenceManager, which inflates preference XML and stores values in the
// default SharedPreferences. Holds one wrapper per framework preference.
package android.support.v7.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.IdentityHashMap;
import java.util.Map;

public class d {
    /** The current preference screen. */
    public PreferenceScreen c_3;
    private final PreferenceManager manager;
    private final Map<android.preference.Preference, Preference> wrappers = new IdentityHashMap<>();

    d(Activity activity) {
        manager = new PreferenceManager(activity, 100);
    }

    public static SharedPreferences a(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Inflates the preference XML xmlResId into root (a new screen when root is null). */
    public PreferenceScreen a(Context context, int xmlResId, PreferenceScreen root) {
        android.preference.PreferenceScreen into = root == null ? null : (android.preference.PreferenceScreen) root.preference;
        return (PreferenceScreen) wrap(manager.inflateFromResource(context, xmlResId, into));
    }

    Preference wrap(android.preference.Preference p) {
        if (p == null) {
            return null;
        }
        return wrappers.computeIfAbsent(p, key -> {
            if (key instanceof android.preference.PreferenceScreen) {
                return new PreferenceScreen((android.preference.PreferenceScreen) key, this);
            }
            if (key instanceof android.preference.ListPreference) {
                return new ListPreference((android.preference.ListPreference) key);
            }
            return new Preference(key);
        });
    }
}
