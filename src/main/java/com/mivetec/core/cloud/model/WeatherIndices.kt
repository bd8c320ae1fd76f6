/*
 * Serializable record of one weather advice index for a forecast date, with its level, advice text
 * and type code.
 */
package com.mivetec.core.cloud.model

import kotlinx.serialization.Serializable

@Serializable
data class WeatherIndices(
    /*建议指数名称*/
    val category: String,
    /*预报日期*/
    val date: String,
    /*建议指数*/
    val level: String,
    /*建议类型*/
    val name: String,
    /*相关建议*/
    val text: String,
    /*类型编号*/
    val type: String,
)
