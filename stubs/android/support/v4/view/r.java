// Stand-in for the support library's ViewCompat: asks the framework View for a redraw on the next
// animation frame.
package android.support.v4.view;

import android.view.View;

public class r {
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
