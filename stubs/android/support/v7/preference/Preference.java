// Stand-in for the support library's Preference: wraps a framework android.preference.Preference.
package android.support.v7.preference;

public class Preference {
    final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    /** Sets the summary. */
    public void a(CharSequence summary) {
        preference.setSummary(summary);
    }
}
