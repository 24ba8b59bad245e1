// Stand-in for the support library's menu-item helper: b(item) shows an indeterminate ProgressBar as
// the item's action view (a refresh spinner), a(item) takes it away again.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    // A MenuItem offers no Context, so the spinner is made in the running application's context.
    public static void b(MenuItem item) {
        item.setActionView(new ProgressBar(ActivityThread.currentApplication()));
    }
}
