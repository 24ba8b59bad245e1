// Stand-in for the support library's PreferenceFragmentCompat: a fragment whose view is a ListView that
// the framework PreferenceScreen in a_4.c_3 is bound to. Subclasses fill the screen in a().
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class PreferenceFragmentCompat extends Fragment {
    /** The preference manager, set in onCreate before a() runs. */
    protected d a_4;
    /** A screen is set. */
    protected boolean b;
    /** The list view exists, so a screen can be bound at once. */
    protected boolean c_3;
    /** The context preferences are inflated in. */
    protected Context d_3;
    /** Message 1 binds the current screen to the list. */
    protected final Handler e = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == 1) {
            bind();
            return true;
        }
        return false;
    });
    private ListView list;

    /** Fills the preference screen. */
    public abstract void a();

    /** Finds a preference by key, or null. */
    public Preference a(CharSequence key) {
        return a_4 == null || a_4.c_3 == null ? null : a_4.c_3.b(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new d(getActivity());
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(d_3);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (b) {
            bind();
        }
        c_3 = true;
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(1);
        if (a_4.c_3 != null) {
            a_4.c_3.l();
        }
        list = null;
        c_3 = false;
        super.onDestroyView();
    }

    private void bind() {
        if (list != null && a_4.c_3 != null) {
            a_4.c_3.bind(list);
        }
    }
}
