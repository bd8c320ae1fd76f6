// Stand-in for the QQ open SDK error (com.tencent.tauth.UiError), not served.
package com.tencent.tauth

class UiError(
    @JvmField val errorCode: Int,
    @JvmField val errorMessage: String?,
    @JvmField val errorDetail: String?
) {
    override fun toString(): String = "UiError(code=$errorCode, msg=$errorMessage)"
}
