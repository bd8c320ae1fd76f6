package com.mivetec.common.interfaces

import android.app.Activity
import android.content.Context

/**
 * Implementations are found through ServiceLoader; ServiceLocator uses the first one found.
 */
interface IAdManager {

    /**
     * 初始化广告 SDK
     */
    fun init(context: Context)

    /**
     * 展示开屏广告
     * @param activity 当前 Activity
     */
    fun loadSplashAd(activity: Activity, callback: () -> Unit)
}
