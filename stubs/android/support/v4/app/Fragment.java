// Stand-in for the support library's Fragment: the framework android.app.Fragment does the work.
// The framework's getActivity() is final and returns the Activity, which the callers use as a Context.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
