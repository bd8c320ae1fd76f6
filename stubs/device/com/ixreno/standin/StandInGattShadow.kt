// Part of the device stand-in (not the real device): a Robolectric ShadowBluetoothGatt that joins
// every BluetoothGatt the app opens to StandInDevice.current. GATT calls return at once and their
// callbacks come later from the device's "air" thread, as a radio delivers them; characteristic
// writes are handed to the device after the write callback.
package com.ixreno.standin

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt

@Implements(BluetoothGatt::class)
class StandInGattShadow : ShadowBluetoothGatt() {
    @RealObject private lateinit var gatt: BluetoothGatt
    private val device get() = StandInDevice.current

    override fun setGattCallback(callback: BluetoothGattCallback) {
        super.setGattCallback(callback)
        val d = device ?: return
        if (gatt.device.address != d.mac) return
        addDiscoverableService(d.service)
        allowCharacteristicNotification(d.service.getCharacteristic(StandInDevice.AA01))
        d.attach(gatt, callback)
        d.air.execute { notifyConnection(d.mac) }
    }

    @Implementation
    override fun connect(): Boolean {
        val d = device ?: return false
        d.attach(gatt, gattCallback)
        return later { super.connect() }
    }

    private fun later(block: () -> Unit): Boolean {
        val d = device ?: return false
        d.air.execute { runCatching(block).onFailure { it.printStackTrace() } }
        return true
    }

    @Implementation
    override fun discoverServices(): Boolean = later { super.discoverServices() }

    @Implementation
    override fun requestMtu(mtu: Int): Boolean = later { super.requestMtu(mtu) }

    @Implementation
    override fun requestConnectionPriority(priority: Int): Boolean = later { super.requestConnectionPriority(priority) }

    @Implementation
    override fun setPreferredPhy(txPhy: Int, rxPhy: Int, phyOptions: Int) {
        later { super.setPreferredPhy(txPhy, rxPhy, phyOptions) }
    }

    @Implementation
    override fun readDescriptor(descriptor: BluetoothGattDescriptor): Boolean = later { super.readDescriptor(descriptor) }

    @Implementation
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray): Int =
        if (later { super.writeDescriptor(descriptor, value) }) 0 else 1

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        val copy = value.copyOf()
        return if (later {
                super.writeCharacteristic(characteristic, copy, writeType)
                device?.onWrite(characteristic.uuid, copy)
            }) 0 else 1
    }

    @Implementation
    override fun disconnect() {
        val d = device
        later { super.disconnect() }
        d?.detach()
    }
}
