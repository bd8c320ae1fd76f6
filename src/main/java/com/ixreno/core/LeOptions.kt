package com.ixreno.core

import com.mivetec.core.model.LeConnectionState

/** Options for turning on the CCCD of a receive characteristic. */
data class NotifyOptions(val receiveType: ReceiveType = ReceiveType.Notification)

/** Options for a characteristic write. */
data class WriteOptions(val writeType: WriteType = WriteType.WithResponse)

/** The single device session behind LeManager. */
typealias LePeripheral = LeDeviceSession

/** The Nordic BleManager that carries one GATT connection. */
typealias LeConnector = BleConnector

typealias LeState = LeConnectionState

/** A complete, decrypted packet sent by the device. */
typealias DeviceMessage = CompletePackage
