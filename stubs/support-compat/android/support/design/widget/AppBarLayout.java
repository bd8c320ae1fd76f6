// Stand-in for the pre-AndroidX support library, which SmartRefreshLayout 2.1.0 (io.github.scwang90)
// was built against and which no registry here serves under these names. Only the members
// SmartRefreshLayout and its classic header/footer use; the work goes to the AndroidX classes.
// SmartRefreshLayout only asks whether a parent is an AppBarLayout; the app's views never are, so
// this class is never made and its members never run.
package android.support.design.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class AppBarLayout extends LinearLayout {
    public interface OnOffsetChangedListener {
        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }

    public AppBarLayout(Context context) { super(context); }
    public void addOnOffsetChangedListener(OnOffsetChangedListener listener) { }
    public int getTotalScrollRange() { return 0; }
}
