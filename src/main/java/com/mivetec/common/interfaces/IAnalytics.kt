package com.mivetec.common.interfaces

import android.content.Context

/**
 * Implementations are found through ServiceLoader; ServiceLocator uses the first one found.
 */
interface IAnalytics {
    /**
     * 初始化数据统计服务
     */
    fun init(context: Context)
    /**
     * 上报事件
     *
     * @param eventName 事件名称
     * @param params  可选参数
     */
    fun logEvent(eventName: String, params: Map<String, Any>? = null)
}
