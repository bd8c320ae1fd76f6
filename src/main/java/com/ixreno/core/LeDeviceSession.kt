/*
 * Wraps one LeConnector, built lazily on its own handler thread, and exposes connect, write,
 * notify and request-reply calls that delegate to it. Creating the connector also starts a
 * coroutine that feeds each services value into DeviceResetCollector. Monitors sit in a concurrent
 * queue, and for each receive characteristic UUID at most one collecting job is recorded in jobs.
 * A monitor's job can start only once the connector's discovered services include its service
 * UUID.
 */
package com.ixreno.core

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.mivetec.core.message.LinkPackageMerge
import com.mivetec.core.model.LeChannel
import com.mivetec.core.usecase.DataMonitor
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlin.time.Duration

/**
 * A class responsible for initializing single device connection session.
 *
 */
class LeDeviceSession(context: Context, internal val scope: CoroutineScope) {

    /**
     * Application context, so the session does not keep a passed-in Activity alive.
     */
    private val appContext = context.applicationContext

    /**
     * The connection to the remote device, created on first use with its own handler thread.
     */
    internal val session: Lazy<LeConnector> = lazy {
        // The thread must be started before its looper is read, because getLooper returns null for
        // a thread that is not alive.
        val thread = HandlerThread("LeHandlerThread")
        thread.start()
        val handler = Handler(thread.looper)
        LeConnector(appContext, handler).also { connector ->
            scope.launch(Dispatchers.Default) {
                // Collected in scope, so every services value the connector publishes reaches
                // DeviceResetCollector while scope is active.
                connector.servicesFlow.collect(DeviceResetCollector(this@LeDeviceSession))
            }
        }
    }

    /**
     * Reading this property forces the lazy creation above, so the first call to any delegating
     * member also starts the handler thread.
     */
    private val connector: LeConnector by session

    internal val connectionState get() = connector.connectionState

    private val writeMutex = Mutex()

    internal val monitors = ConcurrentLinkedQueue<DataMonitor>()

    // 每个接收特征对应一个监听任务
    internal val jobs = LinkedHashMap<UUID, Job>()

    fun addMonitor(monitor: DataMonitor) {
        // A monitor equal to one already queued is ignored, including its job start.
        if (!monitors.contains(monitor)) {
            monitors.add(monitor)
            startMonitor(monitor)
        }
    }

    fun startMonitor(monitor: DataMonitor) {
        // One job per receive UUID: a second monitor on the same characteristic gets no job of its
        // own.
        if (jobs.containsKey(monitor.receiveUUID)) return

        // Returns without recording a job when services are not yet discovered or lack this
        // service, so a later call can retry.
        val service = connector.servicesFlow.value
            .find { it.uuid == monitor.serviceUUID }
            ?: return
        // May be null if the service has no such characteristic; it is passed on unchanged.
        val receiveCharacteristic = service.getCharacteristic(monitor.receiveUUID)

        val job = scope.launch(Dispatchers.Default) {
            // Every monitor with this receive UUID gets each notification, so OTA and message
            // monitors can share AA01.
            MonitorCollectLambda(this@LeDeviceSession, receiveCharacteristic, monitor).invoke()
        }

        // Recorded after launch, so the check at the top blocks repeat starts for this UUID.
        jobs[monitor.receiveUUID] = job
    }

    /** Delivers one notification to every monitor of that receive characteristic. */
    suspend fun notifyMonitors(uuid: UUID, bytes: ByteArray) =
        NotifyMonitorsLambda(this, uuid, bytes).invoke(scope)

    val device: BluetoothDevice? get() = connector.bluetoothDevice

    fun close() = connector.close()

    fun disconnect() {
        // Queued through the BLE library's request queue and not awaited.
        connector.disconnect().enqueue()
    }

    suspend fun connect(device: BluetoothDevice) = connector.connectDeviceLambda(device)

    /** Connects to the device with this address; the result carries the device. */
    suspend fun connectTo(macAddress: String): Result<BluetoothDevice> = runCatching {
        // Both lookup steps sit inside runCatching, so a malformed address, which makes
        // getRemoteDevice throw IllegalArgumentException, becomes a failed Result.
        val adapter = (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        adapter.getRemoteDevice(macAddress)
    }.mapCatching { device -> connect(device).getOrThrow(); device }

    /**
     * Payload MTU as reported by the connector; payloadLimit returns this same value.
     */
    fun mtu(): Int = connector.getPayloadMtu()

    /** The negotiated ATT MTU. */
    val state: Int get() = connector.getMtu()

    /** Usable bytes per write. */
    fun payloadLimit(): Int = mtu()

    /**
     * Fails with IllegalStateException when no device is set, without calling the connector.
     */
    suspend fun removeBond(): Result<Unit> =
        device?.let { connector.removeBondSuspend(it) } ?: Result.failure(IllegalStateException("no device"))

    suspend fun setNotify(
        characteristic: BluetoothGattCharacteristic,
        options: NotifyOptions,
        notify: Boolean
    ) = connector.enableCccd(characteristic, options.receiveType, notify)

    suspend fun setEnabled(enabled: Boolean) {
        connector.configureLink(enabled, 240)
    }

    suspend fun sendCommand(
        characteristic: BluetoothGattCharacteristic,
        data: ByteArray,
        options: WriteOptions
    ) = connector.writeWithType(characteristic, data, options.writeType)

    /**
     * Same as sendCommand, with the bare write type wrapped in WriteOptions.
     */
    suspend fun sendRequest(
        characteristic: BluetoothGattCharacteristic,
        data: ByteArray,
        type: WriteType
    ) = sendCommand(characteristic, data, WriteOptions(type))

    // 外部获取某个 service
    fun findService(uuid: UUID): BluetoothGattService? = connector.findService(uuid)

    /**
     * @param channel 发送通道
     * @param data 待发送的数据
     * @param timeout 超时时间
     * @param merge 接收数据的合包器
     *
     * @return 发送数据结果
     */
    suspend fun sendPackage(
        channel: LeChannel,
        data: ByteArray,
        timeout: Duration,
        merge: LinkPackageMerge
    ) = connector.sendWithReply(channel, data, timeout, merge)

}
