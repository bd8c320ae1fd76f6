/*
 * Pairs the GATT characteristic used to send data with the one used to receive it, plus how each
 * is used, by default write without response and notifications. The companion holds UUID strings
 * for the app data service, the firmware update service and the standard Device Information
 * service, and the property bits the defaults need.
 */
package com.mivetec.core.model

import android.bluetooth.BluetoothGattCharacteristic
import com.ixreno.core.ReceiveType
import com.ixreno.core.WriteType

data class LeChannel(
    val sendCharacteristic: BluetoothGattCharacteristic, // 数据发送特征
    val writeType: WriteType = WriteType.NoResponse, // 数据写入类型
    val receiveCharacteristic: BluetoothGattCharacteristic, // 数据接收特征
    val receiveType: ReceiveType = ReceiveType.Notification // 数据接收类型

) {

    companion object {
        // 统一蓝牙应用服务定义
        const val UUID_APP_SERVICE = "6E40FFF0-B5A3-F393-E0A9-E50E24DCCA9E"

        // 主动向蓝牙设备发送数据
        const val UUID_APP_SEND = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E"

        // 主动接收蓝牙设备的数据
        const val UUID_APP_RECEIVE = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E"

        /**
         * 固件升级服务定义
         */
        const val UUID_DFU_SERVICE = "de5bf728-d711-4e47-af26-65e3012a5dc7"

        /**
         * 发送固件升级的数据
         */
        const val UUID_DFU_WRITE = "de5bf72a-d711-4e47-af26-65e3012a5dc7"

        /**
         * 接收固件升级的数据
         */
        const val UUID_DFU_NOTIFY = "de5bf729-d711-4e47-af26-65e3012a5dc7"

        /**
         * 设备信息服务定义
         */
        const val UUID_DEVICE_INFO_SERVICE = "0000180A-0000-1000-8000-00805f9b34fb"

        /**
         * 读取设备类型的 Characteristic
         */
        const val UUID_DEVICE_TYPE = "00002A25-0000-1000-8000-00805f9b34fb"

        /**
         * 读取固件版本的 Characteristic
         */
        const val UUID_FIRMWARE_VERSION = "00002A28-0000-1000-8000-00805f9b34fb"

        /**
         * Holds only the no-response write bit, matching the default WriteType.NoResponse; a
         * characteristic with only acknowledged writes lacks it.
         */
        const val WRITE_REQUIRED_PROPERTIES =
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE

        /**
         * Likewise only the notify bit, matching ReceiveType.Notification; an indicate-only
         * characteristic lacks it.
         */
        const val NOTIFY_REQUIRED_PROPERTIES =
            BluetoothGattCharacteristic.PROPERTY_NOTIFY

    }
}
