/*
 * Sets up process-wide services when the app starts: logging, crash capture, weather SDK
 * registration, ad provider registration and an ad config prefetch, then it listens for find-phone
 * requests. Analytics and the ad SDK are set up later, only when initSDKsAfterPrivacyConsent is
 * called. The class also supplies Coil's singleton image loader.
 */
package com.mivetec.hub

import android.app.Application
import android.content.Context
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.memory.MemoryCache
import coil3.request.crossfade
import com.ixreno.core.LeManager
import com.mivetec.hub.ads.FlavorAdBootstrap
import com.mivetec.hub.ads.LaunchAdChannelFactoryProviderHolder
import com.mivetec.hub.ads.config.AdConfigLoader
import com.mivetec.hub.analytics.UmengAnalytics
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.log.CrashHandler
import com.mivetec.hub.utils.FindPhoneAlertController
import com.mivetec.hub.weather.HubWeatherSdkRegistration
import com.umeng.commonsdk.UMConfigure
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MyApp : Application(), SingletonImageLoader.Factory {

    companion object {
        /**
         * Delegates.notNull throws IllegalStateException if this is read before onCreate assigns
         * it. Java code sees the getter as requireInstance.
         */
        var instance: MyApp by Delegates.notNull()
            @JvmName("requireInstance") get
            private set

        fun getInstance(): MyApp = instance
    }

    /**
     * SupervisorJob keeps a failed child from cancelling the scope. Main.immediate runs collection
     * on the main thread, with no re-dispatch when it is already there. Nothing in this class
     * cancels the scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so code run by the following calls that reads MyApp.instance finds it
        // set.
        instance = this
        AppLogUtils.init()
        CrashHandler.install()
        HubWeatherSdkRegistration.install(this)

        // 注册渠道广告 Provider
        FlavorAdBootstrap.install()

        // 预加载广告配置
        AdConfigLoader.prefetch(this@MyApp)

        observeFindPhoneRequests()
    }

    private fun observeFindPhoneRequests() {
        appScope.launch {
            // Each emitted value toggles the alert: true starts it and false stops it, for as long
            // as the flow emits.
            LeManager.findPhoneRequests.collect { enabled ->
                AppLogUtils.d("FIND_PHONE", "request enabled=$enabled")
                if (enabled) {
                    FindPhoneAlertController.start(this@MyApp)
                } else {
                    FindPhoneAlertController.stop(this@MyApp)
                }
            }
        }
    }

    /**
     * Runs Umeng pre-init, analytics init and full init in that order. It then passes the current
     * ad config to the provider that FlavorAdBootstrap.install registered during onCreate.
     */
    fun initSDKsAfterPrivacyConsent() {
        AppLogUtils.onPrivacyAgreed()
        AppLogUtils.d("MyApp", "开始初始化 SDK（渠道：zh）")
        try {
            UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", "qys_aos")
            UmengAnalytics.init(this)
            UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "", UMConfigure.DEVICE_TYPE_PHONE, "")
            UMConfigure.setLogEnabled(true)
            AppLogUtils.d("MyApp", "国内版 SDK 初始化完成")
            val config = AdConfigLoader.getCurrent()
            LaunchAdChannelFactoryProviderHolder.provider
                .initializeSdkAfterPrivacyConsent(this, config)
        } catch (e: Exception) {
            // An exception from any step is logged and swallowed, so the steps after it do not
            // run.
            AppLogUtils.e("MyApp", "SDK 初始化失败: ", e)
        }
    }

    /**
     * Coil calls this to build its singleton loader. The memory cache is capped at a quarter of
     * available memory, and crossfade is enabled.
     */
    override fun newImageLoader(context: Context): ImageLoader {
        return ImageLoader.Builder(context)
            .memoryCache {
                MemoryCache.Builder()
                    // 设置内存缓存占用 25% 的可用内存
                    .maxSizePercent(context, 0.25)
                    .build()
            }
            .crossfade(true)
            .build()
    }
}
