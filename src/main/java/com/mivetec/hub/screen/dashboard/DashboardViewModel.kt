/*
 * Runs the dashboard for a single stored device. It copies LeManager's connection flow into
 * connectionState, runs a reconnect loop with a fixed number of attempts, and turns user actions
 * into messages queued with LeManager. At construction it reads the cached DeviceInfo: a non-blank
 * address starts the reconnect sequence, while a blank one marks the device as unbound and shows
 * Disconnected. The connectionFlow collector and the reconnect coroutine share four flags:
 * isDeviceUnbound, isReconnectSequenceRunning, remainingAutoRetryCount and autoRetriesExhausted.
 * The collector resets all of them whenever LeConnected arrives. unbind sets isDeviceUnbound so
 * later disconnects show Disconnected instead of retrying, until bind or a new connection clears
 * the flag.
 */
package com.mivetec.hub.screen.dashboard

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.ixreno.core.LeManager
import com.mivetec.core.message.FindAction
import com.mivetec.core.message.FindDeviceMessage
import com.mivetec.core.message.SetAncMessage
import com.mivetec.core.message.SetEqualizeMessage
import com.mivetec.core.message.SetHeadphonesPlayModeMessage
import com.mivetec.core.message.SetScreenHoldOnTimeMessage
import com.mivetec.core.message.ControlActionMessage
import com.mivetec.core.model.ANC
import com.mivetec.core.model.ControlAction
import com.mivetec.core.model.DeviceWrapper
import com.mivetec.core.model.EQ
import com.mivetec.core.model.LeConnected
import com.mivetec.core.model.LeConnecting
import com.mivetec.core.model.LeDisconnected
import com.mivetec.core.model.LeIdle
import com.mivetec.core.model.PlayMode
import com.mivetec.hub.MyApp
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.screen.home.HomeViewModel
import com.mivetec.hub.ui.conpenont.ConnectionDialogState
import com.mivetec.hub.utils.DeviceInfo
import com.mivetec.hub.utils.LeManagerSafe
import com.mivetec.hub.utils.SharedPreferencesUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DashboardViewModel : ViewModel() {

    /**
     * Holds the pending debounced ANC send, so a newer click can cancel it before it reaches the
     * device.
     */
    private var ancJob: Job? = null
    private var fakeConnectJob: Job? = null
    /**
     * Updated on every onAncChanged call, before the debounce delay, so it records the click time
     * rather than the send time.
     */
    var lastAncClickTime: Long = 0L
        private set

    /**
     * Read once, on the thread that constructs the ViewModel; init uses it to pick both the first
     * connection state and the unbound flag.
     */
    private val cachedDeviceInfo: DeviceInfo? = SharedPreferencesUtils.getDeviceInfo(MyApp.getInstance())

    val connectionState: MutableStateFlow<MyConnection>
    val deviceInfo: MutableState<DeviceInfo?>

    private var autoReconnectJob: Job? = null
    private var scheduledRestartJob: Job? = null
    /**
     * Attempts left in the current sequence. It is reset to MAX_AUTO_RETRY_COUNT on success, on
     * LeConnected, in tryConnect and by startReconnectSequence(true).
     */
    private var remainingAutoRetryCount = MAX_AUTO_RETRY_COUNT
    /**
     * True while the autoReconnectJob loop is running. The collector checks it to choose between
     * starting a new sequence and only reporting Connecting or Failed.
     */
    private var isReconnectSequenceRunning = false
    /**
     * Set once a sequence has used all its attempts. It blocks startReconnectSequence(false) until
     * something resets it, so a later disconnect does not restart retries by itself.
     */
    private var autoRetriesExhausted = false

    // 一次性连接结果状态（用于 Compose 侧展示成功/失败或重置）
    val connectState = mutableStateOf(ConnectionDialogState.IDLE)

    // 表示用户是否已执行“unbind”，即希望暂停自动重连/重试逻辑
    private var isDeviceUnbound = false

    override fun onCleared() {
        super.onCleared()
    }

    /**
     * 初始化时根据缓存的设备地址与当前连接状态构造 connectionState。
     *
     * 若缓存中存在设备地址且 LeManager 尚未处于 [LeConnected]，初始为连接中；否则按 LeManager 的连接状态映射。
     */
    init {
        connectionState = MutableStateFlow(
            when {
                // For example, with a cached address and LeManager reporting LeConnecting or
                // LeIdle, the screen starts as Connecting; with no cached address it takes the
                // mapped LeManager state.
                !cachedDeviceInfo?.address.isNullOrBlank() && LeManager.connectionFlow.value !is LeConnected ->
                    MyConnection.Connecting

                else -> mapConnectionState(LeManager.connectionFlow.value)
            }
        )

        deviceInfo = mutableStateOf(cachedDeviceInfo)

        // Logs each ANC transition with a timestamp, for timing against the T1/T2 logs in
        // onAncChanged. lastAnc starts as null, so the first non-null value is also logged.
        viewModelScope.launch {
            var lastAnc: ANC? = null
            LeManager.data.deviceState.collect { model ->
                if (model.anc != lastAnc) {
                    val old = lastAnc
                    val new = model.anc
                    val t3 = System.currentTimeMillis()
                    AppLogUtils.d("ANC_PERF", "[T3-VM] deviceState.anc 变化: $old -> $new, t=$t3")
                    lastAnc = model.anc
                }
            }
        }

        // 是否处于手动解绑状态：若缓存中地址为空则为已解绑
        isDeviceUnbound = cachedDeviceInfo?.address.isNullOrBlank()

        // This runs after connectionState has its first value, so the Connecting or Failed states
        // written by the sequence replace it.
        if (!isDeviceUnbound) {
            startReconnectSequence(resetRetryCount = true)
        } else {
            connectionState.value = MyConnection.Disconnected
        }

        // 加载持久化的 DeviceInfo（在 IO 协程中读取 SharedPreferences，完成后在主线程赋值）
        loadDeviceInfo()

        // collect Le connection state flow
        viewModelScope.launch {
            LeManager.connectionFlow.collect { state ->
                when (state) {
                    is LeConnected -> {
                        isDeviceUnbound = false
                        // A live connection ends any retrying and restores the full attempt
                        // budget, so the next disconnect starts a fresh sequence of three
                        // attempts.
                        stopReconnectJobs()
                        scheduledRestartJob?.takeIf { it.isActive }?.cancel()
                        scheduledRestartJob = null
                        remainingAutoRetryCount = MAX_AUTO_RETRY_COUNT
                        autoRetriesExhausted = false
                        isReconnectSequenceRunning = false
                        connectionState.value = MyConnection.Connected
                        // Re-reads the stored info, which a bind may have just written.
                        loadDeviceInfo()
                    }

                    is LeConnecting -> {
                        // Outside a running sequence LeConnecting is not shown, so a Failed state
                        // left after the attempts ran out stays on screen.
                        if (isReconnectSequenceRunning) {
                            connectionState.value = MyConnection.Connecting
                        }
                    }

                    is LeDisconnected -> {
                        // Three cases. An unbound device shows Disconnected. With no loop running,
                        // a new sequence starts without resetting the count, so after the attempts
                        // are used up it returns at once and the state stays as it was. With the
                        // loop running, the screen shows Connecting while attempts remain and
                        // Failed otherwise.
                        if (isDeviceUnbound) {
                            connectionState.value = MyConnection.Disconnected
                        } else if (!isReconnectSequenceRunning) {
                            startReconnectSequence(false)
                        } else {
                            connectionState.value = if (remainingAutoRetryCount > 0) {
                                MyConnection.Connecting
                            } else {
                                MyConnection.Failed
                            }
                        }
                    }

                    is LeIdle -> {
                        // Same three-way handling as LeDisconnected.
                        if (isDeviceUnbound) {
                            connectionState.value = MyConnection.Disconnected
                        } else if (!isReconnectSequenceRunning) {
                            startReconnectSequence(false)
                        } else {
                            connectionState.value = if (remainingAutoRetryCount > 0) {
                                MyConnection.Connecting
                            } else {
                                MyConnection.Failed
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Any state other than LeConnected or LeConnecting, including null, maps to Disconnected.
     */
    private fun mapConnectionState(state: Any?): MyConnection {
        return when (state) {
            is LeConnected -> MyConnection.Connected
            is LeConnecting -> MyConnection.Connecting
            is LeDisconnected, is LeIdle -> MyConnection.Disconnected
            else -> MyConnection.Disconnected
        }
    }

    /**
     * Debounces ANC changes: each call cancels the previous job, so only the last change within
     * 150 ms is sent. For example, clicks at 0 ms and 100 ms send only the second one, at about
     * 250 ms.
     */
    fun onAncChanged(anc: ANC) {
        lastAncClickTime = System.currentTimeMillis()
        ancJob?.cancel()
        ancJob = viewModelScope.launch {
            // The delay sits outside the try, so a cancellation caused by a newer click is not
            // logged as a send failure.
            delay(150)
            try {
                val t1 = System.currentTimeMillis()
                AppLogUtils.d("ANC_PERF", "[T1] onAncChanged($anc) 发送命令, t=$t1")
                val res = LeManager.enqueueMessage(SetAncMessage(anc))
                val t2 = System.currentTimeMillis()
                AppLogUtils.d("ANC_PERF", "[T2] enqueueMessage 返回, 耗时=${t2 - t1}ms, result=$res")
            } catch (e: Exception) {
                AppLogUtils.e("ANC_PERF", "enqueueMessage failed: ${e.message}")
            }
        }
    }


    /**
     * Like the other actions, this returns the launched Job and only logs an exception thrown by
     * enqueueMessage.
     */
    fun onFind(action: FindAction, enabled: Boolean) = viewModelScope.launch {
        try {
            LeManager.enqueueMessage(FindDeviceMessage(action, enabled))
        } catch (e: Exception) {
            AppLogUtils.e("DashboardVM", "onFind failed: ${e.message}")
        }
    }

    fun onHeadPhonesMode(mode: PlayMode) = viewModelScope.launch {
        try {
            LeManager.enqueueMessage(SetHeadphonesPlayModeMessage(mode))
        } catch (e: Exception) {
            AppLogUtils.e("DashboardVM", "onHeadPhonesMode failed: ${e.message}")
        }
    }

    fun changeEqualize(it: EQ) = viewModelScope.launch {
        try {
            LeManager.enqueueMessage(SetEqualizeMessage(it))
        } catch (e: Exception) {
            AppLogUtils.e("DashboardVM", "changeEqualize failed: ${e.message}")
        }
    }

    fun onHoldOnTimeChanged(seconds: Int) = viewModelScope.launch {
        try {
            // A value of 0 is sent as ALWAYS_ON, and only non-zero values have their result logged.
            if (seconds == 0) {
                LeManager.enqueueMessage(SetScreenHoldOnTimeMessage(SetScreenHoldOnTimeMessage.ALWAYS_ON))
            } else {
                val res = LeManager.enqueueMessage(SetScreenHoldOnTimeMessage(seconds))
                res.onSuccess {
                    AppLogUtils.d("SetScreenHoldOnTimeMessage", "$it")
                }
                res.onFailure {
                    AppLogUtils.d("SetScreenHoldOnTimeMessage", it.message.toString())
                }
            }
        } catch (e: Exception) {
            AppLogUtils.e("DashboardVM", "onHoldOnTimeChanged failed: ${e.message}")
        }
    }

    // ---- connection / device management ----
    fun bind(wrapper: DeviceWrapper) = viewModelScope.launch {
        // Clears the unbound flag first, so the collector's reconnect handling applies again.
        // connectState reports the outcome to the dialog, and on success deviceInfo is re-read
        // from the stored preferences.
        isDeviceUnbound = false
        connectState.value = ConnectionDialogState.CONNECTING
        try {
            val res = LeManager.bindDevice(wrapper)
            res.onSuccess {
                connectState.value = ConnectionDialogState.SUCCESS
                deviceInfo.value = SharedPreferencesUtils.getDeviceInfo(MyApp.getInstance())
            }
            res.onFailure {
                connectState.value = ConnectionDialogState.FAILED
            }
        } catch (e: Exception) {
            connectState.value = ConnectionDialogState.FAILED
        }
    }

    /**
     * Same flow as the wrapper overload, keyed by address.
     */
    fun bind(macAddress: String) = viewModelScope.launch {
        isDeviceUnbound = false
        connectState.value = ConnectionDialogState.CONNECTING
        try {
            val res = LeManager.bindDevice(macAddress)
            res.onSuccess {
                connectState.value = ConnectionDialogState.SUCCESS
                deviceInfo.value = SharedPreferencesUtils.getDeviceInfo(MyApp.getInstance())
            }
            res.onFailure {
                connectState.value = ConnectionDialogState.FAILED
            }
        } catch (e: Exception) {
            connectState.value = ConnectionDialogState.FAILED
        }
    }

    /**
     * Queues POWER_OFF and does not wait for the device's reply.
     */
    fun shutdown() = viewModelScope.launch {
        try {
            LeManager.enqueueMessage(ControlActionMessage(ControlAction.POWER_OFF))
        } catch (e: Exception) {
            AppLogUtils.e("DashboardVM", "shutdown failed: ${e.message}")
        }
    }

    fun reset() = viewModelScope.launch {
        try {
            LeManager.enqueueMessage(ControlActionMessage(ControlAction.FACTORY_RESET))
        } catch (e: Exception) {
            AppLogUtils.e("DashboardVM", "reset failed: ${e.message}")
        }
    }

    fun unbind() = viewModelScope.launch {
        // The flag is set before the jobs stop and before safeUnbind, so a disconnect emitted by
        // the unbind maps to Disconnected instead of starting a new sequence.
        isDeviceUnbound = true
        stopReconnectJobs()
        remainingAutoRetryCount = 0
        connectionState.value = MyConnection.Disconnected
        deviceInfo.value = null
        LeManagerSafe.safeUnbind()
    }

    /**
     * Unbinds, forgets the stored device and returns to HOME, which rescans on entry. DASHBOARD is
     * popped inclusively, so back from HOME cannot return to the deleted device.
     */
    fun deleteDevice(context: Context, activity: ComponentActivity, navController: NavController) {
        // unbind only launches a coroutine, so the stored info is deleted and navigation happens
        // without waiting for safeUnbind to finish. The HomeViewModel comes from the activity's
        // scope.
        unbind()
        SharedPreferencesUtils.deleteDeviceInfo(context)
        ViewModelProvider(activity)[HomeViewModel::class.java].needsRescanAfterUnbind = true
        navController.navigate(route = "HOME") {
            popUpTo("DASHBOARD") { inclusive = true }
        }
    }

    /**
     * 用户点击连接按钮触发，重新执行一轮最多 3 次的自动连接流程。
     */
    fun tryConnect() {
        AppLogUtils.d(
            "ConnectTapTrace",
            "DashboardViewModel.tryConnect enter state=${connectionState.value}, isDeviceUnbound=$isDeviceUnbound, isReconnectSequenceRunning=$isReconnectSequenceRunning"
        )
        // A tap is ignored while unbound, while retrying or when connected. After the attempts run
        // out the state is Failed and both flags are false, so the tap goes through.
        if (isDeviceUnbound || isReconnectSequenceRunning || connectionState.value == MyConnection.Connected) {
            AppLogUtils.d(
                "ConnectTapTrace",
                "DashboardViewModel.tryConnect ignored state=${connectionState.value}, isDeviceUnbound=$isDeviceUnbound, isReconnectSequenceRunning=$isReconnectSequenceRunning"
            )
            return
        }

        // The budget is reset here because startReconnectSequence(false) would otherwise return at
        // once on autoRetriesExhausted.
        remainingAutoRetryCount = MAX_AUTO_RETRY_COUNT
        autoRetriesExhausted = false
        AppLogUtils.d("ConnectTapTrace", "DashboardViewModel.tryConnect start reconnect sequence")
        startReconnectSequence(false)
    }

    /**
     * The checks run in order: unbound wins, then the optional reset, then the exhausted guard.
     * Only after these is the previous loop cancelled and a new one launched.
     */
    private fun startReconnectSequence(resetRetryCount: Boolean) {
        if (isDeviceUnbound) {
            connectionState.value = MyConnection.Disconnected
            return
        }

        if (resetRetryCount) {
            remainingAutoRetryCount = MAX_AUTO_RETRY_COUNT
            autoRetriesExhausted = false
        }

        if (autoRetriesExhausted) {
            return
        }

        // Cancels any earlier loop so only one sequence polls LeManager at a time.
        stopReconnectJobs()
        autoReconnectJob = viewModelScope.launch {
            isReconnectSequenceRunning = true
            // Worst case: three attempts of about 10 s each, with 2 s pauses after the first two
            // failures, gives about 34 s before Failed.
            while (remainingAutoRetryCount > 0) {
                val success = attemptConnectOnce()
                if (success) {
                    remainingAutoRetryCount = MAX_AUTO_RETRY_COUNT
                    isReconnectSequenceRunning = false
                    return@launch
                }
                remainingAutoRetryCount -= 1
                if (remainingAutoRetryCount > 0) {
                    delay(AUTO_RETRY_DELAY_MS)
                }
            }

            // These lines are reached only when every attempt fails. A loop cancelled by
            // stopReconnectJobs stops at delay and never gets here.
            isReconnectSequenceRunning = false
            connectionState.value = MyConnection.Failed
            autoRetriesExhausted = true
        }
    }

    /**
     * Triggers one auto-connect, then polls connectionFlow every 300 ms for up to
     * CONNECT_TIMEOUT_MS. It returns true as soon as LeConnected is seen.
     */
    private suspend fun attemptConnectOnce(): Boolean {
        if (isDeviceUnbound) {
            connectionState.value = MyConnection.Disconnected
            return false
        }

        fakeConnectJob?.takeIf { it.isActive }?.cancel()
        connectionState.value = MyConnection.Connecting

        val triggerResult = runCatching {
            LeManager.startAutoConnectProcess()
        }

        // If the trigger throws, the attempt counts as failed at once, without waiting for the
        // timeout.
        if (triggerResult.isFailure) {
            connectionState.value = MyConnection.Failed
            return false
        }

        val startAt = System.currentTimeMillis()
        while (System.currentTimeMillis() - startAt < CONNECT_TIMEOUT_MS) {
            when (val state = LeManager.connectionFlow.value) {
                is LeConnected -> {
                    connectionState.value = MyConnection.Connected
                    return true
                }

                is LeConnecting -> connectionState.value = MyConnection.Connecting
                is LeDisconnected, is LeIdle -> connectionState.value = MyConnection.Connecting
                else -> Unit
            }
            delay(300)
        }

        // A last check after the timeout catches a connection that arrived during the final 300 ms
        // sleep.
        val connected = LeManager.connectionFlow.value is LeConnected
        connectionState.value = if (connected) MyConnection.Connected else MyConnection.Failed
        return connected
    }

    /**
     * Reads the preferences on IO and assigns the Compose state on Main. onLoaded runs on the IO
     * coroutine, possibly before that assignment.
     */
    private fun loadDeviceInfo(onLoaded: (DeviceInfo?.() -> Unit)? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            val info = SharedPreferencesUtils.getDeviceInfo(MyApp.getInstance())
            viewModelScope.launch(Dispatchers.Main) {
                deviceInfo.value = info
            }
            onLoaded?.invoke(info)
        }
    }

    private fun isActiveOrRunning(job: Job?): Boolean = job?.isActive == true

    /**
     * Clears isReconnectSequenceRunning here because a cancelled loop never reaches its own
     * cleanup.
     */
    private fun stopReconnectJobs() {
        fakeConnectJob?.takeIf { it.isActive }?.cancel()
        autoReconnectJob?.takeIf { it.isActive }?.cancel()
        isReconnectSequenceRunning = false
    }

    private companion object {
        /**
         * CONNECT_TIMEOUT_MS limits one attempt, MAX_AUTO_RETRY_COUNT sets the attempts per
         * sequence, and AUTO_RETRY_DELAY_MS is the pause between failed attempts.
         */
        const val CONNECT_TIMEOUT_MS = 10000L
        const val RECONNECT_COOLDOWN_MS = 60_000L
        const val MAX_AUTO_RETRY_COUNT = 3
        const val AUTO_RETRY_DELAY_MS = 2000L
    }

}
