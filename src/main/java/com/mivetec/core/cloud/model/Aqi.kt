package com.mivetec.core.cloud.model

import kotlinx.serialization.Serializable

/** 空气质量，数值均为字符串，updateTime 为带时区偏移的 ISO 时间。 */
@Serializable
data class Aqi(
    val aqi: String,
    val category: String,
    val co: String,
    val level: String,
    val no2: String,
    val o3: String,
    val pm10: String,
    val pm25: String,
    val generatedBy: String,
    val updateTime: String,
    val so2: String,
)
