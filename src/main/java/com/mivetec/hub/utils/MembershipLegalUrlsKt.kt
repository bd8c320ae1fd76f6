/*
 * Opens a URL through ACTION_VIEW. A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK
 * to start an activity, and runCatching silently drops any failure.
 */
package com.mivetec.hub.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

fun Context.openUrlInBrowser(url: String) {
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (this is Activity) {
            startActivity(intent)
        } else {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
