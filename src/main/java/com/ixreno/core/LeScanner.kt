/*
 * Runs one app-wide Bluetooth LE scan and publishes matching devices as flows. startScan launches
 * a coroutine that collects scanFlow, whose callback filters each batch through matchesSearchRules
 * and an optional address filter. appendResults then merges each batch into scanResultMap under
 * mutex and emits the whole accumulated list on deviceFoundFlow. The scanning flag is true while
 * that coroutine runs, and stopScan cancels it, which stops the platform scan.
 */
package com.ixreno.core

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.mivetec.core.exception.BluetoothEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanResult
import timber.log.Timber

/**
 * Bluetooth LE scanner.
 */
object LeScanner {
    const val VENDOR_ID = 0x5951
    private val signature = byteArrayOf(0x51, 0x59, 0x53)
    /**
     * SupervisorJob keeps one failed child, such as a scan whose flow closed with an error, from
     * cancelling the scope, so later launches still run.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Guards scanResultMap, which appendResults coroutines write on the Default pool and
     * getResults reads.
     */
    internal val mutex = Mutex()

    private var scanJob: Job? = null


    /**
     * scanFlow reads this each time it starts or stops a scan, so a scan stops on whatever
     * instance is assigned at that moment.
     */
    var scanner: BluetoothLeScannerCompat = BluetoothLeScannerCompat.getScanner()

    /**
     * Keyed by device address, so there is one entry per device. A repeat sighting replaces the
     * stored result but keeps its first-seen position. Nothing in this object clears it, so
     * entries persist across scans.
     */
    internal val scanResultMap: MutableMap<String, ScanResult> = LinkedHashMap()

    /**
     * With no replay or buffer, emit waits for current collectors, and a list emitted with no
     * collector is dropped. getResults still returns everything found.
     */
    internal val mutableDeviceFound = MutableSharedFlow<List<ScanResult>>()
    private val sharedDeviceFound = mutableDeviceFound.asSharedFlow()

    /**
     * Flow of scan results for devices
     */
    val deviceFoundFlow: SharedFlow<List<ScanResult>> = sharedDeviceFound

    /**
     * Only the startScan coroutine writes this: true when it starts, false in its finally block.
     */
    internal val mutableScanning: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Flow of scan status
     */
    var scanning: StateFlow<Boolean> = mutableScanning.asStateFlow()

    /**
     * Decode the mac address from the manufacturer data.
     *
     * The byte at index 1 is the XOR key; the bytes from index 2 on are XORed with it,
     * and the first 6 decoded bytes form the mac address.
     *
     * @param bytes bytes
     * @return mac address, or null if the data is too short
     */
    private fun decodeMacAddress(bytes: ByteArray): String? {
        // Needs the first byte, the key byte and at least six payload bytes.
        if (bytes.size < 8) return null

        return runCatching {
            // For example, key 0x0F applied to byte 0xA5 gives 0xAA, printed as "AA".
            val xorByte = bytes[1]
            val xorTable = bytes.copyOfRange(2, bytes.size)
            val realData = xorTable.map { (it.toInt() xor xorByte.toInt()).toByte() }.toByteArray()

            if (realData.size < 6) return null
            return realData.copyOfRange(0, 6).joinToString(":") {
                // Masking with 0xFF keeps a negative Byte from printing as sign-extended hex.
                String.format("%02X", it.toInt() and 0xFF)
            }
        }.getOrNull()
    }

    /**
     * Stores the results and emits all collected results.
     */
    internal fun appendResults(results: List<ScanResult>): Job = scope.launch(Dispatchers.Default) {
        // The snapshot is taken under the lock, but emit runs outside it, so a slow collector does
        // not block writers or getResults.
        val all = mutex.withLock {
            results.forEach { scanResultMap[it.device.address] = it }
            scanResultMap.values.toList()
        }
        mutableDeviceFound.emit(all)
    }

    /**
     * A device matches when it has a name and vendor data carrying a valid encoded mac address.
     */
    @SuppressLint("MissingPermission")
    internal fun matchesSearchRules(result: ScanResult): Boolean {
        val name = result.device.name
        if (name.isNullOrBlank()) return false
        val data = result.scanRecord?.getManufacturerSpecificData(VENDOR_ID) ?: return false
        // The size check keeps data[0] from throwing on empty data. The first byte must equal the
        // third signature byte.
        if (data.size < 2 || data[0] != signature[2]) return false
        val mac = decodeMacAddress(data) ?: return false
        // The platform check expects upper-case hex pairs separated by colons, which is the format
        // decodeMacAddress produces.
        return BluetoothAdapter.checkBluetoothAddress(mac)
    }

    /**
     * Each collection registers its own callback and starts its own platform scan. Cancelling the
     * collector runs awaitClose, which stops that scan.
     */
    @SuppressLint("MissingPermission")
    internal fun scanFlow(macAddress: String?): Flow<List<ScanResult>> = callbackFlow {
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                onBatchScanResults(listOf(result))
            }

            override fun onBatchScanResults(results: List<ScanResult>) {
                // When macAddress is given, it is compared case-insensitively with the advertised
                // device address, not the decoded one.
                val matched = results.filter { result ->
                    matchesSearchRules(result) &&
                        (macAddress == null || result.device.address.equals(macAddress, ignoreCase = true))
                }
                // trySend does not suspend inside the callback. Empty batches are skipped, so
                // appendResults runs only when something matched.
                if (matched.isNotEmpty()) trySend(matched)
            }

            override fun onScanFailed(errorCode: Int) {
                // Closing with an exception makes collect in startScan throw, and its finally
                // block then clears the scanning flag.
                close(IllegalStateException("Scan failed: $errorCode"))
            }
        }
        scanner.startScan(callback)
        awaitClose { scanner.stopScan(callback) }
    }

    fun checkEnv(context: Context): BluetoothEnvironment {
        /**
         * Check scan permission
         */
        val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Below Android 12 no runtime scan permission is checked, so the flag is true there.
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

        /**
         * Check that the Bluetooth adapter is enabled
         */
        val bluetoothEnabled = if (hasPermission) {
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            // Any exception while reading the adapter reports Bluetooth as off.
            val adapter = try { manager?.adapter } catch (e: Exception) { null }
            adapter?.isEnabled == true
        } else {
            false
        }

        /**
         * Check location services
         */
        val locationEnabled = when {
            // Android 12 and above: treated as enabled
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> true
            // Android 9 to 11
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                val manager = context.getSystemService(Context.LOCATION_SERVICE) as? android.location.LocationManager
                manager?.isLocationEnabled ?: false
            }
            // Below Android 9
            else -> {
                try {
                    Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }
        }

        // The flags are independent, except that Bluetooth is reported off whenever permission is
        // missing.
        return BluetoothEnvironment(hasPermission, bluetoothEnabled, locationEnabled)
    }

    /**
     * Returns the collected scan results
     */
    suspend fun getResults(): List<ScanResult> {
        return mutex.withLock {
            scanResultMap.values.toList()
        }
    }

    fun startScan(macAddress: String? = null) {
        // A call during an active scan is ignored and does not change the running scan's address
        // filter.
        if (!mutableScanning.value) {
            Timber.d("[PERF-SCAN] startScan requested, macFilter=${macAddress ?: "none"}")
            scanJob?.let {
                if (it.isActive) it.cancel()
            }
            scanJob = scope.launch (Dispatchers.Default){
                mutableScanning.value = true
                try {
                    scanFlow(macAddress).collect { appendResults(it) }
                } finally {
                    // This runs on both cancellation and scan failure, so the flag does not stay
                    // true after the scan ends.
                    mutableScanning.value = false
                }
            }
        } else {
            Timber.d("[PERF-SCAN] startScan ignored, already scanning")
        }
    }

    /**
     * Stop scan
     */
    fun stopScan(){
        Timber.d("[PERF-SCAN] stopScan requested")
        scanJob?.let {
            // Cancellation reaches collect, which triggers awaitClose and the finally that clears
            // scanning. With no active job, nothing happens.
            if (it.isActive) it.cancel()
        }
    }
}
