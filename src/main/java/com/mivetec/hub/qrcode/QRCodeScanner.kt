/*
 * Launches QRCodeScanActivity through the Activity Result API and returns its scanned text, while
 * the companion keeps a deprecated forward to MacAddressFormatter.
 */
package com.mivetec.hub.qrcode

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.king.camera.scan.CameraScan
import com.mivetec.hub.util.MacAddressFormatter
import kotlin.ReplaceWith

class QRCodeScanner : ActivityResultContract<Unit, String?>() {
    override fun createIntent(context: Context, input: Unit): Intent {
        return Intent(context, QRCodeScanActivity::class.java)
    }

    /**
     * Any result code other than RESULT_OK, such as a cancel, yields null, and a missing intent or
     * extra also yields null.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): String? {
        return when (resultCode) {
            Activity.RESULT_OK -> intent?.getStringExtra(CameraScan.SCAN_RESULT)
            else -> null
        }
    }

    companion object {
        @Deprecated(
            "使用 MacAddressFormatter.normalize() 代替",
            ReplaceWith("MacAddressFormatter.normalize(str)", "com.mivetec.hub.util.MacAddressFormatter")
        )
        /**
         * Returns whatever MacAddressFormatter.normalize returns, unchanged.
         */
        fun stringToMacAddress(str: String): String? {
            return MacAddressFormatter.normalize(str)
        }
    }
}
