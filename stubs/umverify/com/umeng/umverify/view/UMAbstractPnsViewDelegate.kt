// Stand-in for Umeng U-Verify's custom view delegate, not served.
package com.umeng.umverify.view

import android.view.View

abstract class UMAbstractPnsViewDelegate {
    abstract fun onViewCreated(view: View?)
}
