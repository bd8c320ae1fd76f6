// Plain stand-in for the headphone/watch (the device is not rebuilt). It speaks the protocol the
// SDK's code has: advertises under company id 0x5951 as LeScanner expects, serves service AA00
// (AA01 write + notify with CCCD, AA02 write without response), answers the key exchange 0x0000
// and then XORs payloads, acks every command with code|0x8000 [status], pushes state and info,
// takes OTA / wallpaper data window by window (0x0101 .. 0x0102) and sends device-initiated
// packets (find phone, weather request, photo preview). It is reached through Robolectric's
// Bluetooth shadows: StandInGattShadow hands it the app's GATT writes and delivers its callbacks.
// It prints one line for each command it gets from the app.
package com.ixreno.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic as Ch
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import com.ixreno.core.LeManager
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

class StandInDevice(
    val mac: String = "C0:FF:EE:00:11:22",
    val name: String = "QY-Buds",
    private val xorKey: Byte = 0x5A,
) {
    companion object {
        @Volatile var current: StandInDevice? = null
        val SERVICE: UUID = UUID.fromString("0000AA00-D102-E111-9B23-00025B00A5C7")
        val AA01: UUID = UUID.fromString("0000AA01-D102-E111-9B23-00025B00A5C7")
        val AA02: UUID = UUID.fromString("0000AA02-D102-E111-9B23-00025B00A5C7")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        fun le16(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte())
        fun le32(v: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
    }

    /** The radio: every callback reaches the app from this thread, later than the call. */
    val air = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in-air").apply { isDaemon = true } }
    val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(Ch(AA01, Ch.PROPERTY_WRITE or Ch.PROPERTY_NOTIFY, Ch.PERMISSION_WRITE or Ch.PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE)
                .apply { value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE })
        })
        addCharacteristic(Ch(AA02, Ch.PROPERTY_WRITE_NO_RESPONSE or Ch.PROPERTY_WRITE, Ch.PERMISSION_WRITE))
    }
    private val macBytes = mac.split(":").map { it.toInt(16).toByte() }.toByteArray()

    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var callback: BluetoothGattCallback? = null
    @Volatile var keyed = false
        private set
    @Volatile private var lastWrite = 0L

    /** Every packet the app wrote on AA01, decrypted: (code, payload). */
    val received = LinkedBlockingQueue<Pair<Int, ByteArray>>()
    /** Reply status per request code; absent = 0 (SUCCESS). */
    val status = ConcurrentHashMap<Int, Int>()
    /** Request codes the device leaves unanswered. */
    val silent: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    /** Bytes written on AA02 outside an OTA transfer (photo preview frames). */
    val frames = ByteArrayOutputStream()
    /** The bytes of the last finished OTA transfer. */
    @Volatile var otaReceived: ByteArray? = null
    /** Status the device reports in 0x0102 when an OTA transfer ends. */
    @Volatile var otaResult = 0
    var otaWindow = 512
    /** Pushes [reportAll] shortly after each key exchange that succeeds, as the real device does. */
    @Volatile var reportAfterKeyExchange = false

    private var pending: ByteBuffer? = null
    private var pendingCode = 0
    private var otaTotal = 0
    private var otaWindowEnd = 0
    private val otaData = ByteArrayOutputStream()

    // ---- advertising ----

    /** The advertisement LeScanner looks for, as a platform scan result. */
    fun scanResult(type: Int = 0x124BFACE, imageId: Int = 0x00A1B2C3, batteries: ByteArray = byteArrayOf(80, 90, 70)): ScanResult {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
        shadowOf(device).setName(name)
        val plain = macBytes + le32(type) + batteries + le32(imageId)
        val manufacturer = byteArrayOf(0x51, 0x59, 0x53, xorKey) + plain.map { (it.toInt() xor xorKey.toInt()).toByte() }
        val nameBytes = name.toByteArray()
        val adv = byteArrayOf(2, 0x01, 0x06, (nameBytes.size + 1).toByte(), 0x09) + nameBytes +
            byteArrayOf((manufacturer.size + 1).toByte(), 0xFF.toByte()) + manufacturer
        val record = ReflectionHelpers.callStaticMethod<ScanRecord>(
            ScanRecord::class.java, "parseFromBytes", ClassParameter.from(ByteArray::class.java, adv))
        return ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos())
    }

    /** Puts the advertisement on the air; a scan started afterwards sees it. */
    fun advertise(type: Int = 0x124BFACE, imageId: Int = 0x00A1B2C3) {
        current = this
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).addScanResult(scanResult(type, imageId))
    }

    // ---- link (called by StandInGattShadow) ----

    fun attach(gatt: BluetoothGatt, callback: BluetoothGattCallback) {
        this.gatt = gatt
        this.callback = callback
        keyed = false
        pending = null
    }

    fun detach() {
        gatt = null
        keyed = false
    }

    val isConnected get() = gatt != null

    fun onWrite(uuid: UUID, bytes: ByteArray) {
        lastWrite = System.nanoTime()
        if (uuid == AA02) onData(bytes) else onCommandBytes(bytes)
    }

    private fun onCommandBytes(b: ByteArray) {
        val p = pending
        if (p == null) {
            if (b.size < 7 || b[0] != 'Q'.code.toByte() || b[1] != 'Y'.code.toByte() || b[2] != 'S'.code.toByte()) return
            val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).position(3) as ByteBuffer
            val code = bb.short.toInt() and 0xFFFF
            val buf = ByteBuffer.allocate(bb.short.toInt() and 0xFFFF)
            buf.put(b, 7, minOf(buf.capacity(), b.size - 7))
            if (buf.hasRemaining()) { pending = buf; pendingCode = code } else handle(code, xor(buf.array()))
        } else {
            p.put(b, 0, minOf(p.remaining(), b.size))
            if (!p.hasRemaining()) { pending = null; handle(pendingCode, xor(p.array())) }
        }
    }

    private fun xor(bytes: ByteArray) = if (keyed) ByteArray(bytes.size) { (bytes[it].toInt() xor xorKey.toInt()).toByte() } else bytes

    private fun handle(code: Int, payload: ByteArray) {
        received.add(code to payload)
        if (code and 0x8000 != 0) return // the app's ack of a device packet
        // One line a command, so a run shows what reached the device (with any text it holds, such as a name).
        val text = Regex("\\p{L}[\\p{L} ]+\\p{L}").findAll(String(payload, Charsets.UTF_8)).joinToString(" | ") { it.value }
        println("device got 0x%04x: %s%s".format(code, payload.toHexString(), if (text.isEmpty()) "" else "  \"$text\""))
        if (code in silent) return
        val st = status[code] ?: 0
        when (code) {
            0x0000 -> keyExchange(payload)
            0x0100 -> {
                reply(code, byteArrayOf(st.toByte(), 1, 2, 3, 4, 5, 6))
                if (st == 0) startOta(payload)
            }
            else -> reply(code, byteArrayOf(st.toByte()))
        }
    }

    private fun keyExchange(p: ByteArray) {
        val random = p.copyOfRange(0, 6)
        val iv = p.copyOfRange(6, 12)
        val ok = (0 until 6).all { iv[it] == (macBytes[it] + random[it]).toByte() }
        val devIv = ByteArray(6) { (it * 17 + 3).toByte() }
        val platformIv = ByteArray(6) { (macBytes[it] + devIv[it]).toByte() }
        if (!ok) platformIv[0] = (platformIv[0] + 1).toByte()
        send(0x8000, devIv + platformIv + byteArrayOf(1, xorKey))
        keyed = ok
        // The SDK starts listening for messages only once the key exchange is done, so this waits a little.
        if (ok && reportAfterKeyExchange) air.schedule({ reportAll() }, 500, TimeUnit.MILLISECONDS)
    }

    private fun startOta(p: ByteArray) {
        var i = 0
        while (i + 2 <= p.size) {
            val t = p[i].toInt(); val l = p[i + 1].toInt()
            if (t == 4) otaTotal = ByteBuffer.wrap(p, i + 2, 4).order(ByteOrder.LITTLE_ENDIAN).int
            i += 2 + l
        }
        otaData.reset()
        air.schedule({ nextWindow(0) }, 50, TimeUnit.MILLISECONDS)
    }

    private fun nextWindow(offset: Int) {
        if (offset >= otaTotal) {
            otaReceived = otaData.toByteArray()
            otaTotal = 0
            send(0x0102, byteArrayOf(otaResult.toByte()))
            return
        }
        otaWindowEnd = offset + minOf(otaWindow, otaTotal - offset)
        send(0x0101, le32(offset) + le32(otaWindowEnd - offset))
    }

    private fun onData(bytes: ByteArray) {
        if (otaTotal == 0) { synchronized(frames) { frames.write(bytes) }; return }
        otaData.write(bytes)
        if (otaData.size() >= otaWindowEnd) nextWindow(otaWindowEnd)
    }

    // ---- device to app ----

    fun reply(code: Int, payload: ByteArray) = send(code or 0x8000, payload)

    /** Sends one packet on AA01 (payload encrypted once keys are exchanged). */
    fun send(code: Int, payload: ByteArray) {
        val frame = byteArrayOf(0x51, 0x59, 0x53) + le16(code) + le16(payload.size) + xor(payload)
        notify(frame)
    }

    /** Raw notification on AA01, e.g. one fragment of a longer packet. */
    fun notify(bytes: ByteArray) {
        val g = gatt ?: return
        air.execute { callback?.onCharacteristicChanged(g, service.getCharacteristic(AA01), bytes) }
    }

    /** Pushes features, info, supported lists and state, as the device does after binding. */
    fun reportAll(dialId: Int = 0x00A1B2C3) {
        send(0x0001, byteArrayOf(0xFF.toByte(), 0x1F))
        send(0x0003, byteArrayOf(0x02, name.length.toByte()) + name.toByteArray() + byteArrayOf(0x0E, 4) + le32(300_000))
        send(0x0020, byteArrayOf(0, 2, 1, 2, 1, 3, 0, 1, 2))
        send(0x0010, byteArrayOf(0x01, 1, 2, 0x02, 1, 1, 0x0A, 1, 55, 0x0B, 1, 66, 0x0C, 1, 77, 0x09, 4) + le32(dialId) +
            byteArrayOf(0x00, 2) + le16(2))
    }

    fun findPhone(start: Boolean) = send(0x0021, byteArrayOf(0x07, 1, if (start) 1 else 0))
    fun requestWeather() = send(0x0022, byteArrayOf(1))
    fun previewEnabled(enabled: Boolean) = send(0x0010, byteArrayOf(0x0F, 1, if (enabled) 1 else 0))
    fun previewConfig(width: Int = 240, height: Int = 280) =
        send(0x0104, byteArrayOf(1, 2) + le16(50) + byteArrayOf(2, 2) + le16(width) + byteArrayOf(3, 2) + le16(height) +
            byteArrayOf(6, 1, 0, 7, 4) + le32(16_000))
    fun previewStream(permitted: Boolean) = send(0x0105, byteArrayOf(1, 1, if (permitted) 1 else 0))
    /** The photo the device took, as one last packet (data + flag 0). */
    fun capturedPhoto(photo: ByteArray) = send(0x0106, photo + 0)
    fun lensRequest(capture: Boolean) = send(0x0021, if (capture) byteArrayOf(0x0A, 1, 3) else byteArrayOf(0x09, 0))

    /** Drops the link from the device side. */
    fun dropLink() {
        val g = gatt ?: return
        air.execute { callback?.onConnectionStateChange(g, 0, 0) }
        detach()
    }

    /**
     * Waits (up to 5 s) until the app has written nothing for [quietMs] and no write of the SDK is
     * under way. Robolectric clears the loopers after each test, so a reply still on its way then
     * (the SDK acks device packets without waiting) would lose its completion and hold the SDK's
     * write lock for good; tests that use the device call this in their teardown.
     */
    fun settle(quietMs: Long = 300) {
        val end = System.nanoTime() + 5_000_000_000
        fun busy() = System.nanoTime() - lastWrite < quietMs * 1_000_000 ||
            LeManager.peripheral.session.value.writeMutex.isLocked
        if (lastWrite == 0L) return // the app never reached this device
        while (System.nanoTime() < end && busy()) Thread.sleep(20)
    }

    /** Next app packet with this code, waiting up to 5 s. */
    fun next(code: Int, timeoutMs: Long = 5000): ByteArray {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            val (c, p) = received.poll(50, TimeUnit.MILLISECONDS) ?: continue
            if (c == code) return p
        }
        error("no packet 0x${code.toString(16)} from the app")
    }
}
