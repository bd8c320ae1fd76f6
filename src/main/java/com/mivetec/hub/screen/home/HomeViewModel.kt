/*
 * Runs the home screen's Bluetooth LE flow: checking the Bluetooth environment, scanning, picking
 * one nearby device to offer in a popup, and binding to a chosen device. setup starts a forced
 * one-minute scan, a collector of scan batches, and a loop that re-checks the environment about
 * once a second. Each batch is written into an address-keyed cache. The strongest device in the
 * batch becomes the candidate, and it is shown through foundDevice once it has stayed the
 * candidate for CANDIDATE_STABLE_MS outside the cooldown window. The bind overloads then poll
 * LeManager.connectionFlow until it reports LeConnected, publishing progress through connectState.
 */
package com.mivetec.hub.screen.home

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.SystemClock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ixreno.core.LeManager
import com.ixreno.core.LeScanner
import com.mivetec.core.exception.BluetoothEnvironment
import com.mivetec.core.model.DeviceWrapper
import com.mivetec.core.model.LeConnected
import com.mivetec.hub.MyApp
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.ui.conpenont.ConnectionDialogState
import com.mivetec.hub.utils.LoginHelper
import com.mivetec.hub.utils.SharedPreferencesUtils

import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HomeViewModel : ViewModel() {

    private companion object {
        private const val TAG = "HomeViewModel"
        private const val LOGOUT_UNBIND_FLOW_TAG = "LogoutUnbindFlow"
        const val CANDIDATE_STABLE_MS = 300L
        const val POPUP_COOLDOWN_MS = 3_000L
        const val ENV_BAD_DEBOUNCE_MS = 300L
        const val HOME_SCAN_PREFS = "home_scan_prefs"
        const val KEY_INITIAL_AUTO_SCAN_CONSUMED = "initial_auto_scan_consumed"
        /**
         * Lives in the companion object, so it outlives any one view model instance within the
         * process; the SharedPreferences flag covers later process starts.
         */
        var initialAutoScanConsumedInProcess: Boolean = false
    }

    /**
     * On API 31+ this asks for connect and scan, and on older versions for fine location; API 33+
     * adds notifications, and coarse location is always added. So API 33 gives four entries and
     * API 30 gives two.
     */
    val needPermissions: List<String> = run {
        buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_CONNECT)
                add(Manifest.permission.BLUETOOTH_SCAN)
            } else {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }

    var permissionRequested = false
    private var permissionAutoScanPending = false
    private val _env = MutableStateFlow<BluetoothEnvironment?>(null)
    val env = _env.asStateFlow()

    /**
     * Seeded from the process-wide flag so a new instance in the same process does not auto-scan a
     * second time.
     */
    private var firstAutoScanConsumed: Boolean = initialAutoScanConsumedInProcess

    private var checkEnvJob: Job? = null
    private var scanTimeoutJob: Job? = null
    /**
     * Time the environment was first seen not ready in the current bad streak; null while it is
     * ready.
     */
    private var envBadSince: Long? = null

    /** 首次进入且尚未绑定设备时自动扫描一次，之后不再触发 */
    fun shouldAutoScanOnFirstEnter(): Boolean {
        // True only when neither the in-memory flag nor the persisted flag is set, and the stored
        // device address is null or blank.
        if (firstAutoScanConsumed) return false
        if (isInitialAutoScanConsumedPersisted()) return false
        val hasBound = !SharedPreferencesUtils.getDeviceInfo(MyApp.getInstance())?.address.isNullOrBlank()
        return !hasBound
    }

    fun markPermissionAutoScanPending() {
        permissionAutoScanPending = true
    }

    /**
     * Refreshes env first. When it is not ready this simply returns, unlike startScan, and leaves
     * any running scan alone.
     */
    fun maybeAutoStartScan(context: Context) = viewModelScope.launch {
        _env.value = LeScanner.checkEnv(context)
        val envReady = env.value?.ready() == true
        if (!envReady) return@launch
        if (permissionAutoScanPending || shouldAutoScanOnFirstEnter()) {
            startScan(context, force = false)
        }
    }

    fun resetEnv() {
        _env.value = BluetoothEnvironment()
    }

    /**
     * The pending flag stays true until startScan actually begins a scan.
     */
    fun shouldAutoRestartScan(): Boolean {
        return permissionAutoScanPending
    }

    private fun isInitialAutoScanConsumedPersisted(): Boolean {
        return MyApp.getInstance()
            .getSharedPreferences(HOME_SCAN_PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_INITIAL_AUTO_SCAN_CONSUMED, false)
    }

    private fun persistInitialAutoScanConsumed() {
        MyApp.getInstance()
            .getSharedPreferences(HOME_SCAN_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_INITIAL_AUTO_SCAN_CONSUMED, true)
            .apply()
    }

    /**
     * force skips the first-enter and pending checks. Once a scan is decided, the first-enter
     * state is marked consumed in memory, process-wide and on disk, so it can never fire again.
     */
    fun startScan(context: Context, force: Boolean = false) = viewModelScope.launch {
        _env.value = LeScanner.checkEnv(context)
        val envReady = env.value?.ready() == true
        AppLogUtils.d(LOGOUT_UNBIND_FLOW_TAG, "homeVm.startScan called force=$force envReady=$envReady")
        // With the environment not ready, any running scan is stopped and the stop time recorded,
        // even when force is true.
        if (!(env.value?.ready() ?: false)) {
            LeScanner.stopScan()
            lastScanStoppedAt = System.currentTimeMillis()
            AppLogUtils.d(LOGOUT_UNBIND_FLOW_TAG, "homeVm.startScan skipped env not ready")
            return@launch
        }
        val shouldScan = force || permissionAutoScanPending || shouldAutoScanOnFirstEnter()
        if (!shouldScan) return@launch
        firstAutoScanConsumed = true
        initialAutoScanConsumedInProcess = true
        persistInitialAutoScanConsumed()
        permissionAutoScanPending = false
        // Cancelling the previous startScan coroutine drops its pending one-minute delay, so an
        // older timer cannot stop this newer scan early.
        scanTimeoutJob?.cancel()
        // coroutineContext[Job] is this launch's own job, stored so the next call can cancel it.
        scanTimeoutJob = coroutineContext[Job]
        LeScanner.startScan(null)
        AppLogUtils.d(LOGOUT_UNBIND_FLOW_TAG, "homeVm.startScan started")
        // The scan runs for one minute unless this coroutine is cancelled first; cancellation
        // skips the stopScan below.
        delay(1.minutes)
        LeScanner.stopScan()
        lastScanStoppedAt = System.currentTimeMillis()
        AppLogUtils.d(LOGOUT_UNBIND_FLOW_TAG, "homeVm.startScan stopped after timeout")
    }

    // 使用 LinkedHashMap 保持插入顺序
    private val scannedDeviceCache = LinkedHashMap<String, DeviceWrapper>()

    /** 弹窗展示的候选设备 */
    val foundDevice = mutableStateOf<DeviceWrapper?>(null)

    private var candidateConfirmJob: Job? = null
    private var pendingCandidateMac: String? = null
    /**
     * Epoch milliseconds before which no popup may appear; 0 means no cooldown.
     */
    private var popupCooldownUntil: Long = 0L
    private var lastScanStoppedAt: Long? = null

    /** 用户手动关闭当前弹窗后，立即停止扫描并进入短暂静默期，避免立即再次弹出 */
    fun dismissFoundDeviceByUser() {
        foundDevice.value = null
        pendingCandidateMac = null
        candidateConfirmJob?.cancel()
        candidateConfirmJob = null
        LeScanner.stopScan()
        lastScanStoppedAt = System.currentTimeMillis()
        popupCooldownUntil = System.currentTimeMillis() + POPUP_COOLDOWN_MS
        AppLogUtils.d(
            TAG,
            "POPUP_HIDE(reason=manual,scanStopped=true,cooldownUntil=$popupCooldownUntil)"
        )
    }

    /**
     * Collects scan batches on the IO dispatcher. The cache is locked because findScannedDevice
     * and the Main-thread confirm job read it.
     */
    private fun findDevice() {
        viewModelScope.launch(Dispatchers.IO) {
            LeScanner.deviceFoundFlow.collect { results ->
                checkEnv()
                // 扫描结果在这里统一汇总到缓存，弹窗和列表页都可复用这份数据源。
                results.forEach { result ->
                    val key = result.device.address
                    // 这个 key 决定“重复设备覆盖 / 首次发现显示”的判断。
                    synchronized(scannedDeviceCache) { scannedDeviceCache[key] = DeviceWrapper(result) }
                }
                // While a popup is showing, the cache is still updated but candidate selection is
                // skipped.
                if (foundDevice.value != null) return@collect
                // 候选选择策略：取当前批次中 RSSI 最强（信号最好）的设备。
                val bestResult = results.maxByOrNull { it.rssi }
                // An empty batch drops the pending candidate and its timer.
                if (bestResult == null) {
                    pendingCandidateMac = null
                    candidateConfirmJob?.cancel()
                    candidateConfirmJob = null
                    return@collect
                }
                // During cooldown the pending candidate is kept as it is rather than replaced.
                if (System.currentTimeMillis() < popupCooldownUntil) return@collect
                val candidateMac = bestResult.device.address
                // Only a change of the strongest address restarts the timer. For example, best A
                // at t=0 starts it, best A again at t=100 changes nothing, and best B at t=200
                // cancels it and shows B at about t=500 if B is still pending.
                if (pendingCandidateMac != candidateMac) {
                    pendingCandidateMac = candidateMac
                    // 候选防抖诊断日志
                    AppLogUtils.d(
                        TAG,
                        "DEVICE_CANDIDATE(mac=$candidateMac,rssi=${bestResult.rssi},stableMs=0)"
                    )
                    candidateConfirmJob?.cancel()
                    candidateConfirmJob = viewModelScope.launch(Dispatchers.Main) {
                        delay(CANDIDATE_STABLE_MS)
                        // Each state is checked again after the delay, because a popup, a
                        // dismissal or a newer candidate may have arrived meanwhile.
                        if (foundDevice.value != null) return@launch
                        if (System.currentTimeMillis() < popupCooldownUntil) return@launch
                        if (pendingCandidateMac != candidateMac) return@launch
                        // Reads the cache entry, which holds the latest batch's data for this
                        // address, while the log below prints the RSSI from the batch that started
                        // the timer.
                        val wrapper = synchronized(scannedDeviceCache) { scannedDeviceCache[candidateMac] } ?: return@launch
                        // 弹窗显示条件：候选设备在稳定时间窗口内维持不变。
                        foundDevice.value = wrapper
                        AppLogUtils.d(
                            TAG,
                            "POPUP_SHOW(mac=$candidateMac,rssi=${bestResult.rssi},stableMs=$CANDIDATE_STABLE_MS)"
                        )
                    }
                }
            }
        }
    }

    /** 从已扫描缓存中查找设备信息。 */
    fun findScannedDevice(macAddress: String): DeviceWrapper? {
        // Keys are uppercased during the comparison, so " aa:bb " matches "AA:BB". This is a
        // linear search, and the first match in insertion order wins.
        val normalized = macAddress.trim().uppercase()
        return synchronized(scannedDeviceCache) {
            scannedDeviceCache.entries
                .firstOrNull { it.key.uppercase() == normalized }
                ?.value
        }
    }

    /** @param onConnected 连接成功回调 */
    fun bind(wrapper: DeviceWrapper, onConnected: () -> Unit) = viewModelScope.launch {
        AppLogUtils.d("ConnectTapTrace", "HomeViewModel.bind(wrapper) enter state=${connectState.value} mac=${wrapper.address}")
        // A second tap while a bind is in flight is ignored instead of starting a parallel bind.
        if (connectState.value == ConnectionDialogState.CONNECTING) {
            AppLogUtils.d("ConnectTapTrace", "HomeViewModel.bind(wrapper) ignored while CONNECTING mac=${wrapper.address}")
            return@launch
        }
        connectState.value = ConnectionDialogState.CONNECTING
        try {
            val result = LeManager.bindDevice(wrapper)
            if (result.isSuccess) {
                AppLogUtils.d(
                    "ConnectJumpTrace",
                    "bind(wrapper) bindDevice success, begin wait LeConnected, mac=${wrapper.address}, initialLeState=${LeManager.connectionFlow.value::class.simpleName}"
                )
                // Polls every 100 ms for up to 5000 ms and logs on every fifth loop, about every
                // 500 ms. A connection seen at about 1.2 s ends near loop 12 with true; a timeout
                // yields null, which the == true check turns into false.
                val success = withTimeoutOrNull(5_000L) {
                    val startAt = SystemClock.elapsedRealtime()
                    var loop = 0
                    while (LeManager.connectionFlow.value !is LeConnected) {
                        if (loop % 5 == 0) {
                            AppLogUtils.d(
                                "ConnectJumpTrace",
                                "bind(wrapper) waiting LeConnected, elapsedMs=${SystemClock.elapsedRealtime() - startAt}, loop=$loop, leState=${LeManager.connectionFlow.value::class.simpleName}, mac=${wrapper.address}"
                            )
                        }
                        loop++
                        delay(100)
                    }
                    AppLogUtils.d(
                        "ConnectJumpTrace",
                        "bind(wrapper) LeConnected observed, elapsedMs=${SystemClock.elapsedRealtime() - startAt}, mac=${wrapper.address}"
                    )
                    true
                } == true
                if (success) {
                    AppLogUtils.d("ConnectTapTrace", "HomeViewModel.bind(wrapper) success mac=${wrapper.address}")
                    connectState.value = ConnectionDialogState.SUCCESS
                    AppLogUtils.d("ConnectJumpTrace", "bind(wrapper) set connectState=SUCCESS, mac=${wrapper.address}")
                    // The callback runs only after SUCCESS is set, and never on the failure or
                    // timeout paths.
                    onConnected()
                } else {
                    AppLogUtils.d("ConnectTapTrace", "HomeViewModel.bind(wrapper) timeout->failed mac=${wrapper.address}")
                    AppLogUtils.d(
                        "ConnectJumpTrace",
                        "bind(wrapper) wait timeout set FAILED, mac=${wrapper.address}, finalLeState=${LeManager.connectionFlow.value::class.simpleName}"
                    )
                    connectState.value = ConnectionDialogState.FAILED
                }
            } else {
                AppLogUtils.d("ConnectTapTrace", "HomeViewModel.bind(wrapper) bindDevice failure mac=${wrapper.address}")
                connectState.value = ConnectionDialogState.FAILED
            }

        } catch (e: Exception) {
            AppLogUtils.e("ConnectTapTrace", "HomeViewModel.bind(wrapper) exception mac=${wrapper.address}", e)
            connectState.value = ConnectionDialogState.FAILED
        }
    }

    /**
     * Same flow as the wrapper overload, but binds by address.
     */
    fun bind(macAddress: String, onConnected: () -> Unit) = viewModelScope.launch {
        AppLogUtils.d("ConnectTapTrace", "HomeViewModel.bind(mac) enter state=${connectState.value} mac=$macAddress")
        if (connectState.value == ConnectionDialogState.CONNECTING) {
            AppLogUtils.d("ConnectTapTrace", "HomeViewModel.bind(mac) ignored while CONNECTING mac=$macAddress")
            return@launch
        }
        connectState.value = ConnectionDialogState.CONNECTING
        try {
            val result = LeManager.bindDevice(macAddress)
            if (result.isSuccess) {
                AppLogUtils.d(
                    "ConnectJumpTrace",
                    "bind(mac) bindDevice success, begin wait LeConnected, mac=$macAddress, initialLeState=${LeManager.connectionFlow.value::class.simpleName}"
                )
                val success = withTimeoutOrNull(5_000L) {
                    val startAt = SystemClock.elapsedRealtime()
                    var loop = 0
                    while (LeManager.connectionFlow.value !is LeConnected) {
                        if (loop % 5 == 0) {
                            AppLogUtils.d(
                                "ConnectJumpTrace",
                                "bind(mac) waiting LeConnected, elapsedMs=${SystemClock.elapsedRealtime() - startAt}, loop=$loop, leState=${LeManager.connectionFlow.value::class.simpleName}, mac=$macAddress"
                            )
                        }
                        loop++
                        delay(100)
                    }
                    AppLogUtils.d(
                        "ConnectJumpTrace",
                        "bind(mac) LeConnected observed, elapsedMs=${SystemClock.elapsedRealtime() - startAt}, mac=$macAddress"
                    )
                    true
                } == true
                if (success) {
                    AppLogUtils.d("ConnectTapTrace", "HomeViewModel.bind(mac) success mac=$macAddress")
                    connectState.value = ConnectionDialogState.SUCCESS
                    AppLogUtils.d("ConnectJumpTrace", "bind(mac) set connectState=SUCCESS, mac=$macAddress")
                    onConnected()
                } else {
                    AppLogUtils.d("ConnectTapTrace", "HomeViewModel.bind(mac) timeout->failed mac=$macAddress")
                    AppLogUtils.d(
                        "ConnectJumpTrace",
                        "bind(mac) wait timeout set FAILED, mac=$macAddress, finalLeState=${LeManager.connectionFlow.value::class.simpleName}"
                    )
                    connectState.value = ConnectionDialogState.FAILED
                }
            } else {
                AppLogUtils.d("ConnectTapTrace", "HomeViewModel.bind(mac) bindDevice failure mac=$macAddress")
                connectState.value = ConnectionDialogState.FAILED
            }

        } catch (e: Exception) {
            AppLogUtils.e("ConnectTapTrace", "HomeViewModel.bind(mac) exception mac=$macAddress", e)
            connectState.value = ConnectionDialogState.FAILED
        }
    }

    /**
     * Cancels a still-running check so that only the newest result is published. Results are
     * published on the Default dispatcher.
     */
    private fun checkEnv() {
        checkEnvJob?.takeIf { it.isActive }?.cancel()
        checkEnvJob = viewModelScope.launch(Dispatchers.Default) {
            val next = LeScanner.checkEnv(MyApp.getInstance())
            if (!next.ready()) {
                val now = System.currentTimeMillis()
                // The first bad reading only records the time, because now minus now is 0. The
                // popup, candidate and scan are cleared on a later bad reading at least 300 ms on;
                // with the one-second loop, that is usually the next one.
                if (envBadSince == null) envBadSince = now
                if (now - (envBadSince ?: now) >= ENV_BAD_DEBOUNCE_MS) {
                    foundDevice.value = null
                    pendingCandidateMac = null
                    candidateConfirmJob?.cancel()
                    candidateConfirmJob = null
                    LeScanner.stopScan()
                }
            } else {
                // Any ready reading ends the bad streak, so the 300 ms window starts again on the
                // next failure.
                envBadSince = null
            }
            // The environment is published whether or not the debounce fired.
            _env.value = next
        }
    }

    fun setup(activity: Activity) {
        // The AtomicBoolean makes everything below run at most once per instance, even if setup is
        // called again on recreation.
        if (initialized.compareAndSet(false, true)) {
            UserStore.syncToken(activity)
            // Mirrors UserStore.tokenState into token for as long as viewModelScope lives.
            viewModelScope.launch { UserStore.tokenState.collect { token.value = it } }
            viewModelScope.launch(Dispatchers.Main) { LoginHelper.warmup(activity) }

            // Starts the forced scan before the collector is launched. The environment loop below
            // runs until viewModelScope is cancelled.
            startScan(activity, force = true)
            findDevice()
            viewModelScope.launch {
                while (true) {
                    checkEnv() // 约1秒统一刷新一次蓝牙环境
                    delay(1000)
                }
            }
        }
    }

    var needsRescanAfterUnbind = false

    /** 仅重启扫描并清空弹窗状态。 */
    fun restartScanAfterUnbind(context: Context) {
        AppLogUtils.d(LOGOUT_UNBIND_FLOW_TAG, "homeVm.restartScanAfterUnbind.begin")
        foundDevice.value = null
        pendingCandidateMac = null
        candidateConfirmJob?.cancel()
        candidateConfirmJob = null
        popupCooldownUntil = 0L
        synchronized(scannedDeviceCache) { scannedDeviceCache.clear() }
        startScan(context, force = true)
        AppLogUtils.d(LOGOUT_UNBIND_FLOW_TAG, "homeVm.restartScanAfterUnbind.startScan(force=true) dispatched")
    }

    /** 仅清除登录 token 状态。 */
    fun clearLoginState() {
        // Only the local state is cleared; a later tokenState emission from UserStore will
        // overwrite it.
        token.value = ""
    }

    /** 强制同步登录 token 状态。 */
    fun refreshLoginState(activity: Activity) {
        // token changes only through the collector started in setup, so this has no visible effect
        // before setup.
        UserStore.syncToken(activity)
    }

    // 登录 token
    val token = mutableStateOf("")
    /**
     * Moves IDLE → CONNECTING → SUCCESS or FAILED; nothing in this class sets it back to IDLE.
     */
    val connectState = mutableStateOf(ConnectionDialogState.IDLE)

    private val initialized = AtomicBoolean(false)

    /**
     * Cancels the candidate timer and the in-flight environment check; the other coroutines end
     * when viewModelScope is cancelled.
     */
    override fun onCleared() {
        candidateConfirmJob?.cancel()
        checkEnvJob?.cancel()
        super.onCleared()
    }

}
