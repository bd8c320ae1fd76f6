// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app.PayTask), which is not served and is not
// rebuilt. PaymentSdkHelper reaches it by reflection: PayTask(Activity), payV2(String, boolean).
// Every payment ends unpaid, as when the user leaves the Alipay page without paying.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {
    /** Answers resultStatus 6001 (the user cancelled): no order is ever paid here. */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "6001", "memo" to "The payment was cancelled", "result" to "")
}
