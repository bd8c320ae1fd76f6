package com.mivetec.hub.qrcode

import android.content.Intent
import com.google.zxing.Result
import com.king.camera.scan.AnalyzeResult
import com.king.camera.scan.CameraScan
import com.king.zxing.BarcodeCameraScanActivity

/**
 * 扫码页：相机预览加取景框（zxing-lite 的 zxl_camera_scan 布局），识别到的第一个码的文本放进
 * [CameraScan.SCAN_RESULT] 以 RESULT_OK 返回给 [QRCodeScanner]；返回键或拒绝相机权限时以
 * RESULT_CANCELED 结束。
 */
class QRCodeScanActivity : BarcodeCameraScanActivity() {

    override fun initCameraScan(cameraScan: CameraScan<Result>) {
        super.initCameraScan(cameraScan)
        cameraScan.setPlayBeep(true)
    }

    override fun onScanResultCallback(result: AnalyzeResult<Result>) {
        // Stops analysing so a second frame cannot deliver another result while finishing.
        cameraScan.setAnalyzeImage(false)
        setResult(RESULT_OK, Intent().putExtra(CameraScan.SCAN_RESULT, result.result.text))
        finish()
    }
}
