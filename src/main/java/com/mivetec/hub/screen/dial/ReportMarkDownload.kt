/*
 * Reports a watch face download for a device to the service and logs only the returned code.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import com.google.gson.Gson
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.network.Service

/**
 * 上报表盘下载记录，并打印返回码
 */
suspend fun reportMarkDownload(
    dialId: String,
    deviceSn: String,
    context: Context,
    projectCode:String
) {
    // Numeric ids are normalized, so "12.0" becomes "12" and "12.50" becomes "12.5". Non-numeric
    // ids keep only the text before the first dot, so "abc.def" becomes "abc".
    val watchFaceIdStr = run {
        val num = dialId.toDoubleOrNull()

        if (num != null) {
            if (num % 1.0 == 0.0) {
                num.toInt().toString()
            } else {
                num.toString().trimEnd('0').trimEnd('.')
            }
        } else {
            dialId.substringBefore('.')
        }
    }

    val params = HashMap<String, Any>().apply {
        put("watch_face_id", watchFaceIdStr)
        put("device_sn", deviceSn)
    }
    // The two fields are sent to the service as one JSON string.
    val request = Gson().toJson(params)
    val response = Service.setMarkDownload(context, projectCode,request)
    AppLogUtils.d("setMarkDownload", "${response.code}")
}
