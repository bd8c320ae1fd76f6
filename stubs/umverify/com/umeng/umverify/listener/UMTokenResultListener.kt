// Stand-in for Umeng U-Verify's token listener, not served.
package com.umeng.umverify.listener

interface UMTokenResultListener {
    fun onTokenSuccess(result: String)
    fun onTokenFailed(result: String)
}
