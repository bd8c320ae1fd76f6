/*
 * Writes debug, warning and error messages to Timber under the tag the caller passes.
 */
package com.mivetec.common.log

import timber.log.Timber

/** 广告相关日志，带 tag 写入 Timber。 */
object AdLog {
    fun d(tag: String, msg: String) = Timber.tag(tag).d(msg)

    fun w(tag: String, msg: String) = Timber.tag(tag).w(msg)

    fun e(tag: String, msg: String, t: Throwable? = null) = Timber.tag(tag).e(t, msg)
}
