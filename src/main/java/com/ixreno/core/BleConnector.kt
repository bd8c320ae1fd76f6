/*
 * Wraps the Nordic BleManager so a single GATT link can be driven from coroutines, with most
 * requests returned as Result values instead of thrown errors. Discovered services are published
 * to servicesFlow during discovery, and both the services and the receive callbacks are dropped
 * when the services are invalidated. Incoming notifications or indications for a characteristic go
 * through one installed Nordic callback, which fans each payload out to a list of
 * LeReceiveCallback listeners kept in receiveCallbacks. sendWithReply ties these parts together in
 * order: it makes sure the CCCD is enabled, registers a one-shot listener, writes under
 * writeMutex, waits for the reply with a timeout and then unregisters the listener.
 */
package com.ixreno.core

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.os.Handler
import com.mivetec.core.message.LinkPackageMerge
import com.mivetec.core.model.LeChannel
import com.mivetec.core.model.LeIdle
import com.mivetec.core.model.LeReceiveCallback
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.PhyRequest
import no.nordicsemi.android.ble.Request
import timber.log.Timber
import java.util.LinkedHashMap
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.text.toHexString
import kotlin.time.Duration

/**
 * The opt-in is needed for ByteArray.toHexString, which is used in the log lines.
 */
@OptIn(ExperimentalStdlibApi::class)
class BleConnector(
    context: Context,
    workHandler: Handler
) : BleManager(
    context,
    workHandler
) {
    internal val tag = "[PERF-GATT]"
    internal val logTag = "[BLE-IO]"

    /**
     * Held by writeWithType, so coroutines run their characteristic writes one at a time, each
     * awaited before the next one starts.
     */
    internal val writeMutex = Mutex()

    /**
     * Starts as LeIdle before any connection event, and connectionState returns this same flow
     * instance.
     */
    internal val mutableState: MutableStateFlow<LeState> = MutableStateFlow(LeIdle())

    /** Connection state of this link (Nordic's own getConnectionState() is an Int). */
    internal val connectionState: MutableStateFlow<LeState> get() = mutableState

    /**
     * Filled by isRequiredServiceSupported and emptied by onServicesInvalidated, and findService
     * reads its current value.
     */
    private val _services = MutableStateFlow<List<BluetoothGattService>>(emptyList())
    val servicesFlow = _services.asStateFlow()

    /**
     * Each characteristic gets one listener list, and only the first registration for a key
     * installs the Nordic callback.
     */
    internal val receiveCallbacks:
            LinkedHashMap<BluetoothGattCharacteristic, MutableList<LeReceiveCallback>> =
        linkedMapOf()

    init {
        setConnectionObserver(ConnectionStateObserver(this))
    }

    suspend fun isLe2MPhySupported(): Result<Boolean> = withContext(Dispatchers.Default) {
        runCatching {
            // The PHY request is sent only when the adapter reports 2M support, and a failed
            // request turns the whole result into a failure.
            val supported = supportsLe2M(context)
            if (supported) {
                setPreferredPhy(
                    PhyRequest.PHY_LE_2M_MASK, // Tx PHY
                    PhyRequest.PHY_LE_2M_MASK, // Rx PHY
                    PhyRequest.PHY_OPTION_NO_PREFERRED // PhyCoded
                ).await()
            }
            supported
        }
    }

    fun requestLargeMtu(): Result<Unit> =
        runCatching {
            // 240 is only a request, so the MTU the peer agrees to can be smaller.
            requestMtu(240).await()
        }

    internal fun supportsLe2M(context: Context): Boolean {
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        val adapter = bluetoothManager?.adapter
        // isLe2MPhySupported exists only from API 26, so the version check must come first. A
        // missing manager or adapter yields false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                adapter != null &&
                adapter.isLe2MPhySupported
    }

    fun registerReceiveCallback(
        characteristic: BluetoothGattCharacteristic,
        receiveType: ReceiveType,
        callback: LeReceiveCallback
    ) {
        val callbacks = receiveCallbacks[characteristic]

        // On the first registration the list is stored and the callback is installed. Later
        // registrations only append, and adding the same callback instance again is ignored.
        if (callbacks == null) {
            receiveCallbacks[characteristic] = mutableListOf(callback)

            val request = if (receiveType == ReceiveType.Notification) {
                setNotificationCallback(characteristic)
            } else {
                setIndicationCallback(characteristic)
            }

            request.with { _, data ->
                val payload = data.value ?: return@with
                Timber.d(
                    "$logTag receive ${receiveType.name}, char=${characteristic.uuid}, len=${payload.size}, hex=${payload.toHexString()}"
                )
                // Iterating over a copy lets listeners be added or removed while a payload is
                // being delivered.
                receiveCallbacks[characteristic]?.toList()?.forEach { registered ->
                    registered.onReceived(payload)
                }
            }
        } else if (!callbacks.contains(callback)) {
            callbacks += callback
        }
    }

    suspend fun enableCccd(
        characteristic: BluetoothGattCharacteristic,
        receiveType: ReceiveType,
        force: Boolean
    ): Result<Unit> = runCatching {
        val cccd = characteristic.getDescriptor(cccdUuid)
            ?: error("CLIENT CHARACTERISTIC CONFIG DESCRIPTOR not found")

        // A null read never matches an enable value, so it leads to the CCCD being written.
        val value = readDescriptorSuspend(cccd)

        if (receiveType == ReceiveType.Indication) {
            val alreadyEnabled = value.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
            // With force set, the CCCD is written again even when it already reads as enabled.
            if (!alreadyEnabled || force) {
                Timber.d("$logTag CCCD enable indication, char=${characteristic.uuid}, force=$force")
                enableIndications(characteristic).await()
            }
        } else {
            val alreadyEnabled = value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            if (!alreadyEnabled || force) {
                Timber.d("$logTag CCCD enable notification, char=${characteristic.uuid}, force=$force")
                enableNotifications(characteristic).await()
            }
        }
    }

    // Usable payload per write, leaving room for protocol overhead.
    fun getPayloadMtu(): Int =
        maxOf(20, super.getMtu() - 30)

    suspend fun removeBondSuspend(device: BluetoothDevice): Result<Unit> = withContext(Dispatchers.Default) {
        runCatching {
            // Bridges the Nordic done and fail callbacks into a suspension, and any failure
            // becomes an IllegalStateException with no message.
            suspendCoroutine { cont ->
                removeBond()
                    .done { cont.resume(Unit) }
                    .fail { _, _ -> cont.resumeWithException(IllegalStateException()) }
                    .enqueue()
            }
        }
    }

    fun findService(uuid: UUID): BluetoothGattService? =
        servicesFlow.value.firstOrNull { it.uuid == uuid }

    /**
     * Sends bytes on channel.sendCharacteristic and suspends until the merge callback completes
     * the deferred with a reply, or until the timeout runs out. Timeouts and errors come back as a
     * failed Result.
     */
    suspend fun sendWithReply(
        channel: LeChannel,
        bytes: ByteArray,
        timeout: Duration,
        mergeProcess: LinkPackageMerge
    ): Result<ByteArray> {
        val deferred: CompletableDeferred<ByteArray> = CompletableDeferred()
        // The callback is given mergeProcess together with the deferred that the reply is awaited
        // on.
        val callback = MergeReceiveCallback(mergeProcess, deferred)

        return runCatching {
            val receiveCharacteristic = channel.receiveCharacteristic
            val cccd = receiveCharacteristic.getDescriptor(cccdUuid)
                ?: error("CLIENT CHARACTERISTIC CONFIG DESCRIPTOR not found")

            // Unlike enableCccd there is no force here, so the CCCD is written only when its
            // current value differs from the enable value.
            if (channel.receiveType == ReceiveType.Indication) {
                val value = readDescriptorSuspend(cccd)
                if (!value.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                    enableIndications(receiveCharacteristic).await()
                }
            } else {
                val value = readDescriptorSuspend(cccd)
                if (!value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    enableNotifications(receiveCharacteristic).await()
                }
            }

            // The listener is registered before the write, so a reply that arrives quickly is not
            // missed.
            registerReceiveCallback(channel.receiveCharacteristic, channel.receiveType, callback)

            Timber.d("${channel.sendCharacteristic.uuid} -> ${bytes.toHexString()}")
            val writeResult = writeWithType(channel.sendCharacteristic, bytes, channel.writeType)

            // A failed write completes the deferred exceptionally, so the wait below fails at once
            // instead of waiting out the timeout.
            writeResult
                .onSuccess { Timber.d("leCallback: onSuccess") }
                .onFailure { deferred.completeExceptionally(it) }

            // The TimeoutCancellationException from withTimeout is caught by the surrounding
            // runCatching and becomes a failed Result.
            withTimeout(timeout) {
                deferred.await()
            }
        }.also {
            // Runs after both success and failure, and removes only this call's listener. Other
            // listeners and the installed Nordic callback stay in place.
            receiveCallbacks[channel.receiveCharacteristic]?.remove(callback)
        }
    }

    suspend fun readDescriptorSuspend(descriptor: BluetoothGattDescriptor): ByteArray? =
        withContext(Dispatchers.Default) {
            // Resumes with null when the returned data carries no value.
            suspendCoroutine { cont ->
                readDescriptor(descriptor)
                    .with { _, data -> cont.resume(data.value) }
                    .fail { _, _ -> cont.resumeWithException(IllegalStateException()) }
                    .enqueue()
            }
        }

    suspend fun awaitFlowResult(): Result<Boolean> = runCatching {
        // single() needs exactly one emission from discover, so finishing with none or with
        // several fails the Result.
        flow { TimedDiscoveryFlow(this@BleConnector).discover(this) }.single()
    }

    suspend fun configureLink(
        highPriority: Boolean,
        requestedMtu: Int
    ) {
        // The outer runCatching swallows every error, and the inner ones let the MTU step run even
        // when the priority request fails.
        runCatching {
            if (highPriority) {
                runCatching {
                    requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH).await()
                }
                runCatching {
                    requestMtu(requestedMtu).await()
                    val currentMtu = super.getMtu()
                    // For example, if 247 is requested and the peer settles on 185, then 185 is
                    // used as the MTU.
                    val finalMtu = minOf(requestedMtu, currentMtu)
                    overrideMtu(finalMtu)
                }
                isLe2MPhySupported()
            } else {
                // The balanced path changes only the connection priority and leaves MTU and PHY as
                // they are.
                requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED).await()
            }
        }
    }

    suspend fun writeWithType(
        characteristic: BluetoothGattCharacteristic,
        bytes: ByteArray,
        writeType: WriteType
    ): Result<Unit> = withContext(Dispatchers.Default) {
        writeMutex.withLock {
            runCatching {
                // NoResponse maps to WRITE_TYPE_NO_RESPONSE, and any other type maps to the
                // default write with response.
                val gattWriteType = if (writeType == WriteType.NoResponse) {
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                } else {
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                }
                writeCharacteristic(characteristic, bytes, gattWriteType).await()
            }
        }
    }

    /**
     * Makes the protected getMtu of BleManager callable from outside the class.
     */
    public override fun getMtu(): Int = super.getMtu()

    /** Notifications (or indications) of one characteristic; the CCCD is turned on first. */
    fun receiveFrames(characteristic: BluetoothGattCharacteristic, receiveType: ReceiveType): Flow<ByteArray> =
        callbackFlow { CharacteristicNotifyFlow(characteristic, receiveType, this@BleConnector)(this) }

    // Requests BleManager keeps protected, for the helpers of this connector.
    internal fun indicationWaiter(characteristic: BluetoothGattCharacteristic) = enableIndications(characteristic)
    internal fun notificationWaiter(characteristic: BluetoothGattCharacteristic) = enableNotifications(characteristic)
    internal fun writeRequest(characteristic: BluetoothGattCharacteristic, bytes: ByteArray, writeType: Int) =
        writeCharacteristic(characteristic, bytes, writeType)
    internal fun readRequest(descriptor: BluetoothGattDescriptor) = readDescriptor(descriptor)
    /**
     * Each read builds a new refreshDeviceCache request, and nothing is enqueued at this point.
     */
    internal val request: Request get() = refreshDeviceCache()

    override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
        // Returning true only when at least one service was discovered decides whether the Nordic
        // manager treats the device as supported.
        _services.value = gatt.services

        return servicesFlow.value.isNotEmpty()
    }

    override fun onServicesInvalidated() {
        _services.value = emptyList()
        // Once the map is cleared, the next registerReceiveCallback for a characteristic installs
        // the Nordic callback again.
        receiveCallbacks.clear()
    }

    companion object {
        // Client Characteristic Configuration Descriptor
        private val cccdUuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Gives helpers in the module the same CCCD UUID that this class looks up descriptors
         * with.
         */
        internal val clientConfigUuid: UUID = cccdUuid
    }
}
