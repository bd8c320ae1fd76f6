/*
 * Bluetooth failure with a fixed Chinese message saying scanning was stopped for abuse and asking
 * the user to restart Bluetooth.
 */
package com.mivetec.core.exception

class ScanAbuseException : BluetoothException() {
    override val message: String =
        "系统检测到蓝牙扫瞄滥用，已停止APP使用蓝牙扫描能力，请重启蓝牙！"
}
