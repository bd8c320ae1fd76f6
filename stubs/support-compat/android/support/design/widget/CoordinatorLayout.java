// Stand-in for the pre-AndroidX support library, which SmartRefreshLayout 2.1.0 (io.github.scwang90)
// was built against and which no registry here serves under these names. Only the members
// SmartRefreshLayout and its classic header/footer use; the work goes to the AndroidX classes.
// SmartRefreshLayout only asks whether a content view is one of these; the app's views never are
// (its content is Compose), so this class is never made and its members never run.
package android.support.design.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class CoordinatorLayout extends FrameLayout {
    public CoordinatorLayout(Context context) { super(context); }
}
