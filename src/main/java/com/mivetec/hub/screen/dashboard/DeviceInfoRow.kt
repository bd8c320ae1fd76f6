package com.mivetec.hub.screen.dashboard

import androidx.annotation.StringRes

/**
 * 设备信息的单行条目。
 * [value] 表示当前值；[editable] 表示该条目是否可编辑。
 */
data class DeviceInfoRow(
    @StringRes val labelRes: Int,
    val value: String,
    val editable: Boolean = false,
)
