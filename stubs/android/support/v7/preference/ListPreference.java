// Stand-in for the support library's ListPreference: wraps a framework android.preference.ListPreference,
// which shows the choice dialog and stores the chosen value.
package android.support.v7.preference;

public class ListPreference extends Preference {
    ListPreference(android.preference.ListPreference preference) {
        super(preference);
    }

    /** The entry text of the current value. */
    public CharSequence f() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
