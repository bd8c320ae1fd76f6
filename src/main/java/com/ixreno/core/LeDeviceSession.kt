package com.ixreno.core

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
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

/**
 * A class responsible for initializing single device connection session.
 *
 */
internal class LeDeviceSession(context: Context, private val scope: CoroutineScope) {

    private val appContext = context.applicationContext

    /**
     * The connection to the remote device, created on first use with its own handler thread.
     */
    private val session by lazy {
        // Created lazily, so the handler thread starts only when the session is first touched;
        // connector callbacks run on it.
        val thread = HandlerThread("LeHandlerThread")
        thread.start()
        val handler = Handler(thread.looper)
        LeConnector(appContext, handler).also { connector ->
            scope.launch(Dispatchers.Default) {
                // Each new service list re-runs every registered monitor; ones already running are
                // skipped, so only monitors whose service was missing before get started.
                connector.services.collect {
                    monitors.forEach { monitor -> startMonitor(monitor) }
                }
            }
        }
    }

    private val writeMutex = Mutex()

    private val monitors = ConcurrentLinkedQueue<DataMonitor>()

    // 每个接收特征对应一个监听任务
    private val jobs = LinkedHashMap<UUID, Job>()

    /**
     * A monitor is registered even if its service is not found yet, so the services collector can
     * start it later.
     */
    fun addMonitor(monitor: DataMonitor) {
        if (!monitors.contains(monitor)) {
            monitors.add(monitor)
            startMonitor(monitor)
        }
    }

    fun startMonitor(monitor: DataMonitor) {
        // One job per receive characteristic: a second monitor with the same receive UUID is never
        // started.
        if (jobs.containsKey(monitor.receiveUUID)) return

        // Returns without a job when the service is not discovered yet; the next services emission
        // retries.
        val service = session.services.value
            .find { it.uuid == monitor.serviceUUID }
            ?: return
        val receiveCharacteristic = service.getCharacteristic(monitor.receiveUUID)

        val job = scope.launch(Dispatchers.Default) {
            // collectLatest cancels an unfinished process call when newer data arrives, and
            // exceptions from process are caught so one bad packet does not end the job.
            session.observe(receiveCharacteristic).collectLatest { data ->
                runCatching {
                    monitor.process(data, receiveCharacteristic)
                }
            }
        }

        jobs[monitor.receiveUUID] = job
    }

    val device: BluetoothDevice? get() = session.bluetoothDevice

    fun close() = session.release()

    fun disconnect() {
        // Queued on the connector rather than awaited, so this returns before the link is down.
        session.disconnect().enqueue()
    }

    suspend fun connect() = session.startConnection()

    suspend fun connect(device: BluetoothDevice) = session.startConnection(device)

    fun mtu(): Int = session.mtu()

    suspend fun setNotify(
        characteristic: BluetoothGattCharacteristic,
        options: NotifyOptions,
        notify: Boolean
    ) = session.setNotify(characteristic, options, notify)

    suspend fun setEnabled(enabled: Boolean) {
        session.setEnabled(enabled, 240)
    }

    suspend fun sendCommand(
        characteristic: BluetoothGattCharacteristic,
        data: ByteArray,
        options: WriteOptions
    ) = session.sendCommand(characteristic, data, options)

    // 外部获取某个 service
    fun findService(uuid: UUID): BluetoothGattService? = session.findService(uuid)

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
        timeout: Long,
        merge: LinkPackageMerge
    ) = session.sendPackage(channel, data, timeout, merge)

}
