/*
 * Implements IAdManager as a logging no-op. SDK setup and splash ads are handled elsewhere, so
 * neither method touches an ad SDK.
 */
package com.mivetec.flavor.zh.ads

import android.app.Activity
import android.content.Context
import com.mivetec.common.interfaces.IAdManager
import com.mivetec.common.log.AdLog

/**
 * 国内版广告 SDK 初始化入口。
 *
 * 广告 SDK 由 SplashAdHelper / CsjSdkManager 按需初始化，开屏广告请使用 SplashAdHelper，
 * 不在此做初始化。
 */
class ChinaAdManager : IAdManager {

    override fun init(context: Context) {
        AdLog.d("ChinaAdManager", "国内广告 SDK 由 SplashAdHelper / CsjSdkManager 按需初始化")
    }

    override fun loadSplashAd(activity: Activity, callback: () -> Unit) {
        AdLog.d("ChinaAdManager", "开屏请使用 SplashAdHelper")
        // Invoked synchronously so that callers waiting on the splash step continue immediately.
        callback()
    }
}
