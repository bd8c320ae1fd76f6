// Stand-in for the pre-AndroidX support library, which SmartRefreshLayout 2.1.0 (io.github.scwang90)
// was built against and which no registry here serves under these names. Only the members
// SmartRefreshLayout and its classic header/footer use; the work goes to the AndroidX classes.
package android.support.v4.view;

import android.view.View;

public class NestedScrollingChildHelper {
    private final androidx.core.view.NestedScrollingChildHelper helper;

    public NestedScrollingChildHelper(View view) {
        helper = new androidx.core.view.NestedScrollingChildHelper(view);
    }

    public void setNestedScrollingEnabled(boolean enabled) { helper.setNestedScrollingEnabled(enabled); }
    public boolean isNestedScrollingEnabled() { return helper.isNestedScrollingEnabled(); }
    public boolean startNestedScroll(int axes) { return helper.startNestedScroll(axes); }
    public void stopNestedScroll() { helper.stopNestedScroll(); }
    public boolean hasNestedScrollingParent() { return helper.hasNestedScrollingParent(); }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return helper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return helper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return helper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return helper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
