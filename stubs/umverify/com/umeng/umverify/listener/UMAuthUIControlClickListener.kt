// Stand-in for Umeng U-Verify's auth page click listener, not served.
package com.umeng.umverify.listener

import android.content.Context

fun interface UMAuthUIControlClickListener {
    fun onClick(code: String?, context: Context?, json: String?)
}
