// Stand-in for the QQ open SDK listener (com.tencent.tauth.IUiListener), not served.
package com.tencent.tauth

interface IUiListener {
    fun onComplete(response: Any?)
    fun onError(e: UiError?)
    fun onCancel()
    fun onWarning(warningCode: Int)
}
