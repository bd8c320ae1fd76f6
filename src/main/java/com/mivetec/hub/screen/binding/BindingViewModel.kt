/*
 * Drives a Bluetooth LE device discovery and binding screen. scan() runs a coroutine loop on the
 * IO dispatcher. The loop checks the Bluetooth environment, keeps the shared LeScanner running and
 * polls its results every two seconds. Results are merged into items, deduplicated by device
 * address under mutex. The env and scanning flows expose readiness and scan state to the UI, while
 * connect() binds a chosen device and reports progress through bindState.
 */
package com.mivetec.hub.screen.binding

import android.Manifest
import android.os.Build
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixreno.core.LeManager
import com.ixreno.core.LeScanner
import com.mivetec.core.exception.BluetoothEnvironment
import com.mivetec.core.model.DeviceWrapper
import com.mivetec.hub.MyApp
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.ui.conpenont.ConnectionDialogState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import no.nordicsemi.android.support.v18.scanner.ScanResult

class BindingViewModel : ViewModel() {

    /**
     * UI list in first-seen order; nothing here removes entries, and later results for a known
     * address do not replace its list entry.
     */
    val items = mutableStateListOf<DeviceWrapper>()
    /**
     * Keyed by device address; holds the latest wrapper seen for each address, while items keeps
     * the first one.
     */
    private val itemCache = LinkedHashMap<String, DeviceWrapper>()
    val mutex = Mutex()

    private var job: Job? = null
    val bindState = mutableStateOf(ConnectionDialogState.IDLE)

    /**
     * Cancels any running loop first so only one loop polls the scanner, and resets lastStartTime
     * so each call gets a fresh minute.
     */
    fun scan() {
        job?.apply {
            if (isActive) cancel()
        }
        job = viewModelScope.launch(Dispatchers.IO) {
            lastStartTime = System.currentTimeMillis()
            _scanning.value = true
            // Scan for at most one minute, stopping early when Bluetooth is not ready
            while (System.currentTimeMillis() - lastStartTime < 60 * 1000L) {
                val env = LeScanner.checkEnv(MyApp.getInstance())
                _env.value = env
                if (env.ready()) {
                    // Starts the scanner only when it is not already running, so later iterations
                    // don't restart it.
                    if (LeScanner.scanning.value == false)
                        LeScanner.startScan()
                    delay(1000L)
                    // The merge runs on its own coroutine and is not awaited, so the loop keeps
                    // its two-second rhythm.
                    appendScanResult(LeScanner.getResults())
                    delay(1000L)
                } else {
                    // Ends the loop early; _env still holds the unready environment for the UI to
                    // show.
                    _scanning.value = false
                    LeScanner.stopScan()
                    break
                }
            }
            LeScanner.stopScan()
            _scanning.value = false
        }
    }

    private var lastStartTime = 0L

    private val _env = MutableStateFlow(BluetoothEnvironment())
    val env: StateFlow<BluetoothEnvironment> = _env.asStateFlow()

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()

    /**
     * Each poll launches a new merge, and the mutex serializes overlapping ones. Example: polls
     * returning A,B then A,C give items [A,B,C], with the cache's A entry from the second poll.
     */
    private fun appendScanResult(it: List<ScanResult>) = viewModelScope.launch(Dispatchers.Default) {
        mutex.withLock {
            for (result in it) {
                val wrapper = DeviceWrapper(result)
                if (itemCache.containsKey(result.device.address).not()) {
                    if (result.device.address != "41:42:D8:4F:99:C5") {
                        AppLogUtils.d("wrapperssss", result.device.address + "---" + wrapper.imageId)
                    }
                    items.add(wrapper)

                }
                itemCache[result.device.address] = wrapper
            }
        }
    }

    /**
     * Computed once, when the view model is constructed, from the running SDK level.
     */
    val needPermissions: List<String> = loadNeedPermissions()

    override fun onCleared() {
        super.onCleared()
        // Stops the scanner only if the loop is still active, since a finished loop has already
        // stopped it.
        job?.apply {
            if (isActive) {
                cancel()
                LeScanner.stopScan()
            }
        }
    }


    /**
     * onConnected runs only on success, inside viewModelScope.
     */
    fun connect(wrapper: DeviceWrapper, onConnected: () -> Unit) = viewModelScope.launch {
        bindState.value = ConnectionDialogState.CONNECTING
        try {
            val r = LeManager.bindDevice(wrapper)
            r.onSuccess { bindState.value = ConnectionDialogState.SUCCESS;onConnected() }
            r.onFailure { bindState.value = ConnectionDialogState.FAILED }
        } catch (e: Exception) {
            bindState.value = ConnectionDialogState.FAILED
            AppLogUtils.e("BindingVM", "bindDevice failed: ${e.message}")
        }
    }

    private fun loadNeedPermissions(): List<String> {
        val permissions = mutableListOf<String>()
        permissions += Manifest.permission.CAMERA
        // From Android 12 onward, scanning and connecting use the Bluetooth runtime permissions;
        // earlier versions need location permission for BLE scans.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions += Manifest.permission.BLUETOOTH_CONNECT
            permissions += Manifest.permission.BLUETOOTH_SCAN
        } else {
            permissions += Manifest.permission.ACCESS_FINE_LOCATION
            permissions += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        return permissions
    }

    fun resetEnv() {
        _env.value = BluetoothEnvironment()
    }
}
