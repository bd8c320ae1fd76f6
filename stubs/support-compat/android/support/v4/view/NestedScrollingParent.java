// Stand-in for the pre-AndroidX support library, which SmartRefreshLayout 2.1.0 (io.github.scwang90)
// was built against and which no registry here serves under these names. Only the members
// SmartRefreshLayout and its classic header/footer use; the work goes to the AndroidX classes.
package android.support.v4.view;

import android.view.View;

public interface NestedScrollingParent {
    boolean onStartNestedScroll(View child, View target, int axes);
    void onNestedScrollAccepted(View child, View target, int axes);
    void onStopNestedScroll(View target);
    void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed);
    void onNestedPreScroll(View target, int dx, int dy, int[] consumed);
    boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed);
    boolean onNestedPreFling(View target, float velocityX, float velocityY);
    int getNestedScrollAxes();
}
