// Stand-in for the pre-AndroidX support library, which SmartRefreshLayout 2.1.0 (io.github.scwang90)
// was built against and which no registry here serves under these names. Only the members
// SmartRefreshLayout and its classic header/footer use; the work goes to the AndroidX classes.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static boolean isNestedScrollingEnabled(View view) { return view.isNestedScrollingEnabled(); }
}
