package com.ixreno.core

import android.bluetooth.BluetoothGattCharacteristic

/** GATT write type used for a characteristic write. */
enum class WriteType(val writeType: Int) {
    NoResponse(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE),
    WithResponse(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT),
}
