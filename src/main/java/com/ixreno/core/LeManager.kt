/*
 * LeManager is a process-wide singleton that binds one BLE device, keeps a link to it and routes
 * encrypted commands, OTA and wallpaper uploads, and photo-preview events. Binding connects
 * through peripheral and then calls setupDevice, which finds the service and its characteristics,
 * enables notifications and runs a key exchange under connectMutex. Only after that succeeds is
 * the address saved in DataStore. The resulting LeChannel becomes connectedChannel, and
 * enqueueMessage sends every later command over it using the negotiated encryptionModel. Incoming
 * data flows from messageReceiver through handleDeviceMessage into leDataStore. setup must run
 * before anything else, because appContext, and through it the lazy dataStore and peripheral,
 * depend on it.
 */
package com.ixreno.core

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.mivetec.core.exception.LostConnectionException
import com.mivetec.core.message.BaseMessage
import com.mivetec.core.message.KeyExchangeMessage
import com.mivetec.core.message.UpgradeFileType
import com.mivetec.core.message.PhotoPreviewFrameMessage
import com.mivetec.core.message.SetDeviceNameMessage
import com.mivetec.core.message.StartOtaMessage
import com.mivetec.core.message.SyncPhotoCountdownMessage
import com.mivetec.core.model.AbParToolWallpaperParConverter
import com.mivetec.core.model.DeviceWrapper
import com.mivetec.core.model.EncryptionModel
import com.mivetec.core.model.LeChannel
import com.mivetec.core.model.LeCommand
import com.mivetec.core.model.LeConnectionState
import com.mivetec.core.model.LeDisconnected
import com.mivetec.core.model.LeIdle
import com.mivetec.core.model.PhotoPreviewConfig
import com.mivetec.core.model.PhotoPreviewDelegate
import com.mivetec.core.model.PhotoPreviewInitiator
import com.mivetec.core.model.PhotoPreviewLensAction
import com.mivetec.core.model.PhotoPreviewMode
import com.mivetec.core.model.PhotoPreviewRequest
import com.mivetec.core.model.PhotoPreviewSessionState
import com.mivetec.core.model.PhotoPreviewState
import com.mivetec.core.model.WallpaperPackageTooLargeException
import com.mivetec.core.model.WallpaperParConfig
import com.mivetec.core.model.WallpaperParConverter
import com.mivetec.core.model.WallpaperParConverterUnavailableException
import com.mivetec.core.model.WallpaperScreenSize
import com.mivetec.core.usecase.LeDataStore
import com.mivetec.core.usecase.MessageReceiver
import com.mivetec.core.usecase.OtaMonitor
import com.mivetec.core.usecase.WallpaperPackageBuilder
import com.mivetec.core.utils.BleSdkDebugTree
import com.mivetec.core.utils.CacheFileLogTree
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Entry point for BLE device binding, connection and messaging.
 */
@SuppressLint("StaticFieldLeak")
object LeManager {
    /**
     * Being lateinit, any read before setup throws UninitializedPropertyAccessException. The same
     * applies to dataStore and peripheral, because their lazy initializers read this field.
     */
    lateinit var appContext: Context
        private set

    /**
     * The lazy delegate defers reading appContext until dataStore is first used, so the object
     * itself can be initialized before setup runs.
     */
    private val dataStoreLazy = lazy { appContext.dataStore }
    internal val dataStore: DataStore<Preferences> by dataStoreLazy

    /**
     * setupDevice looks up these service and command characteristic UUIDs through uuidOf. If
     * either is absent, setupDevice returns null and the bind fails.
     */
    const val LINK_SERVICE = "0000AA00-D102-E111-9B23-00025B00A5C7"
    const val COMMAND_CHARACTERISTIC = "0000AA01-D102-E111-9B23-00025B00A5C7"

    /** Manager-wide coroutine scope. */
    internal val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /***** Private Properties *****/
    internal val boundAddressKey = stringPreferencesKey("BOUND_ADDRESS")

    /**
     * The peripheral gets its own SupervisorJob scope, separate from the manager scope. A failing
     * child coroutine in either scope does not cancel its siblings.
     */
    private val peripheralLazy =
        lazy { LePeripheral(appContext, CoroutineScope(Dispatchers.Default + SupervisorJob())) }
    internal val peripheral: LePeripheral by peripheralLazy
    /**
     * connectMutex is locked around the key exchange in setupDevice. Binds and auto-connect
     * attempts that overlap therefore run their exchanges one at a time.
     */
    internal val connectMutex = Mutex()
    internal val commandMutex = Mutex()
    internal val stateMutex = Mutex()
    private var autoConnectJob: Job? = null

    internal val tokenCounter = AtomicLong(0L)
    internal val latestControlCommandTokenMap = mutableMapOf<String, Long>()
    internal val latestControlPayloadMap = mutableMapOf<String, ByteArray>()
    internal val inFlightControlPayloadMap = mutableMapOf<String, ByteArray>()

    /***** client Properties *****/
    internal val otaMonitor = OtaMonitor(scope, this)
    /**
     * With 16 extra buffer slots, tryEmit can queue requests for slow collectors without
     * suspending. Once those slots are full, tryEmit returns false and the request is dropped,
     * because callers here ignore the result. With no subscribers at all, an emitted request is
     * simply lost.
     */
    private val photoPreviewRequestBus = MutableSharedFlow<PhotoPreviewRequest>(extraBufferCapacity = 16)
    val photoPreviewRequests: SharedFlow<PhotoPreviewRequest> = photoPreviewRequestBus.asSharedFlow()
    /**
     * 天气联动数据提供者，设备请求天气（0x0022）时用它取数据并下发
     */
    @Volatile
    var weatherDataProvider: WeatherDataProvider? = null
    @Volatile
    private var wallpaperParConverter: WallpaperParConverter? = AbParToolWallpaperParConverter
    /**
     * leDataStore receives this manager and the manager scope, and it backs the device info,
     * find-phone and photo-preview state exposed below.
     */
    private val leDataStore = LeDataStore(this, scope)
    /**
     * The channel is null until setupDevice succeeds. enqueueMessage treats null as a lost
     * connection, and a failed bind sets it back to null.
     */
    internal var connectedChannel: LeChannel? = null
    internal var notifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * messageReceiver is registered as a peripheral monitor in setupDevice, and it hands each
     * decoded message to handleDeviceMessage.
     */
    private val messageReceiver = MessageReceiver(this, ::handleDeviceMessage)

    /** 当前未关闭且未出错的拍照预览会话 */
    var activePhotoPreviewSession: PhotoPreviewSession? = null
        get() = field?.takeIf { isSessionOpen(it) }
        /**
         * Only notifyPhotoPreviewDeviceStateChanged and createPhotoPreviewSession assign this
         * field.
         */
        private set
    /**
     * Replaced by the model returned from a successful key exchange. enqueueMessage reads it each
     * time it encrypts or decrypts.
     */
    internal var encryptionModel = EncryptionModel()

    val findPhoneRequests: SharedFlow<Boolean> get() = leDataStore.findPhoneRequests

    fun getPhotoPreviewState(): PhotoPreviewState = leDataStore.photoPreviewState

    fun getPhotoPreviewStateFlow(): StateFlow<PhotoPreviewState> = leDataStore.photoPreviewStateFlow

    /**
     * 设备侧拍照预览状态变化。
     *
     * 开启时：App 主动预览启动中则等待后续判断；否则在没有活动会话时创建设备发起的会话。
     * 关闭时：发出设备停止预览请求。
     */
    internal fun notifyPhotoPreviewDeviceStateChanged(enabled: Boolean) {
        if (enabled) {
            // While an app-started preview is STARTING, the method returns without creating a
            // session, so no device-initiated session competes with it.
            if (leDataStore.photoPreviewState == PhotoPreviewState.STARTING) {
                Timber.d("[拍照预览] 收到App主动预览打开状态，等待0x0104业务判断")
                return
            }
            // This read goes through the filtering getter, so a previous session that is Closed or
            // in Error counts as absent here.
            if (activePhotoPreviewSession == null) {
                val session = PhotoPreviewSession(
                    manager = this,
                    initiator = PhotoPreviewInitiator.DEVICE,
                    config = null,
                    mode = PhotoPreviewMode.APP_INITIATED
                ).also { activePhotoPreviewSession = it }
                // The session is started in the manager scope, not by any caller; it then waits
                // for the device's 0x0104 config.
                scope.launch { SessionStartLogger(session)() }
            }
        } else {
            // Disabling does not close any session directly. It only queues a DeviceStopRequested
            // for collectors of photoPreviewRequests.
            photoPreviewRequestBus.tryEmit(PhotoPreviewRequest.DeviceStopRequested("device preview state disabled"))
        }
    }

    /**
     * A session counts as open in every state except Closed and Error, including states before it
     * has fully started.
     */
    private fun isSessionOpen(session: PhotoPreviewSession): Boolean {
        val state = session.state.value
        return state !is PhotoPreviewSessionState.Closed && state !is PhotoPreviewSessionState.Error
    }

    /**
     * Every decoded device message is forwarded unchanged to leDataStore.parseFromDevice.
     */
    internal fun handleDeviceMessage(message: DeviceMessage) {
        leDataStore.parseFromDevice(message)
    }

    /**
     * 绑定扫描到的设备
     * 绑定完成后停止扫描
     * @param deviceWrapper 扫描得到的设备
     * @return 绑定结果
     */
    suspend fun bindDevice(deviceWrapper: DeviceWrapper): Result<Unit> {
        // The bind runs on the IO dispatcher. Scanning stops afterwards whether the bind succeeded
        // or failed.
        val result = withContext(Dispatchers.IO) {
            bindDeviceInternal(deviceWrapper)
        }
        LeScanner.stopScan()
        Timber.d("[PERF-CONN] bindDevice stop scan")
        return result
    }

    /**
     * 连接设备、执行配对【密钥交换】，成功后保存绑定地址
     */
    internal suspend fun bindDeviceInternal(deviceWrapper: DeviceWrapper): Result<Unit> {
        val bindStart = System.currentTimeMillis()
        // Old device info is cleared before the scan's type and dial id are stored. A failed bind
        // therefore still leaves these new values in leDataStore.
        leDataStore.clearDeviceInfo()
        leDataStore.updateDeviceType(deviceWrapper.deviceType)
        leDataStore.updateDialId(deviceWrapper.imageId)
        val device = deviceWrapper.scanResult.device
        Timber.d("[PERF-CONN] bindDevice start, mac=${device.address}, type=${deviceWrapper.deviceType}")

        val connectStart = System.currentTimeMillis()
        val connectResult = peripheral.connect(device)
        Timber.d(
            "[PERF-CONN] gatt connect end, ok=${connectResult.isSuccess}, cost=" +
                "${System.currentTimeMillis() - connectStart}ms"
        )

        // channel ends up null either when the GATT connect fails or when setupDevice returns
        // null, and both cases share the failure path below.
        val channel = if (connectResult.isSuccess) {
            val setupStart = System.currentTimeMillis()
            setupDevice(device).also {
                Timber.d(
                    "[PERF-CONN] setupDevice end, ok=${it != null}, cost=" +
                        "${System.currentTimeMillis() - setupStart}ms"
                )
            }
        } else {
            null
        }
        // The assignment happens even when channel is null, so a failed bind drops any previous
        // channel. Later enqueueMessage calls then return LostConnectionException.
        connectedChannel = channel
        if (channel == null) {
            // Disconnect also closes a link that connected but failed setup, so the peripheral
            // goes back to a disconnected state.
            peripheral.disconnect()
            Timber.w("[PERF-CONN] bindDevice failed, total=${System.currentTimeMillis() - bindStart}ms")
            // The failure always carries UnknownError; the connect exception is not passed on.
            return Result.failure(UnknownError())
        }

        // The address is persisted only after setup succeeds. boundAddressFlow then emits it, and
        // the auto-connect loop reconnects to it.
        dataStore.edit {
            it[boundAddressKey] = device.address
        }
        Timber.d("[PERF-CONN] bindDevice success, total=${System.currentTimeMillis() - bindStart}ms")
        return Result.success(Unit)
    }

    /**
     * 绑定指定MAC地址的设备
     * 先连接设备，然后执行配对【密钥交换】逻辑
     * 配对成功后，更新绑定地址到本地缓存
     * @param macAddress 设备MAC地址
     * @return 绑定结果，成功返回Result.success(Unit)，失败返回Result.failure(exception)
     */
    suspend fun bindDevice(macAddress: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            // 连接设备
            val res = peripheral.connectTo(macAddress)
            // Unlike the scan-based overload, this one keeps the connect exception, falling back
            // to a generic one when none is present. It neither touches leDataStore nor stops
            // scanning.
            if (res.isFailure) {
                Timber.e("连接设备失败: $res")
                return@withContext Result.failure(res.exceptionOrNull() ?: Exception("连接失败"))
            }
            // getOrThrow cannot throw here, because failure already returned above.
            connectedChannel = setupDevice(res.getOrThrow())
            if (connectedChannel == null) {
                peripheral.disconnect()
                Timber.e("配对设备失败")
                return@withContext Result.failure(Exception("配对失败"))
            }

            // 更新绑定地址到本地缓存
            appContext.dataStore.edit {
                // Stores the macAddress string exactly as passed in, not the address read back
                // from the device.
                it[boundAddressKey] = macAddress
            }
            return@withContext Result.success(Unit)
        }

    /**
     * 上传壁纸数据包到手表
     * @param wallpaperPackage 已构建的壁纸包
     * @param verCode 壁纸版本号
     * @param flashOffset Flash 起始地址偏移量
     * @param maxSize 最大传输大小限制（字节），传 null 或非正数表示无限制
     * @return 进度流（0f - 1f）
     */
    fun transferWallpaperPackage(
        wallpaperPackage: ByteArray,
        verCode: Short = 0x0001,
        flashOffset: Int = 0,
        maxSize: Long? = leDataStore.deviceInfo.value.onlineDialMaxSize
    ): Flow<Float> =
        flow {
            // The size check runs when the flow is collected, not when it is created. An oversize
            // package therefore fails the collector before any OTA message is sent.
            validateWallpaperPackageSize(wallpaperPackage, maxSize)
            val msg = StartOtaMessage(
                verCode = verCode,
                type = UpgradeFileType.WATCH_FACE,
                rawData = wallpaperPackage,
                flashOffset = flashOffset
            )
            // collect(this) re-emits every progress value from requestUpdate into this flow.
            requestUpdate(msg).collect(this)
        }.flowOn(Dispatchers.IO)

    /** 壁纸包超过正数上限时抛出 WallpaperPackageTooLargeException */
    internal fun validateWallpaperPackageSize(wallpaperPackage: ByteArray, maxSize: Long?) {
        // A null or non-positive maxSize means no limit. For example, null, 0 and -1 all return
        // here. With a limit of 1000, a 1001-byte package throws and a 1000-byte package passes.
        val limit = maxSize?.takeIf { it > 0L } ?: return
        if (wallpaperPackage.size > limit) {
            throw WallpaperPackageTooLargeException(wallpaperPackage.size, limit)
        }
    }

    /**
     * 转换道屏数据包格式
     * @param imageData 图片原始数据
     * @param screenSize 屏幕分辨率
     * @param config 边框与动图配置
     * @param maintainAspectRatio 是否保持原图比例。默认 true；false 表示直接拉伸填充
     */
    suspend fun convertWallpaperImageToRawPar(
        imageData: ByteArray,
        screenSize: WallpaperScreenSize,
        config: WallpaperParConfig = WallpaperParConfig(),
        maintainAspectRatio: Boolean = true
    ): Result<ByteArray> {
        // The converter is read once into a local, so a concurrent setWallpaperParConverter cannot
        // swap it in the middle of this call.
        val converter = wallpaperParConverter
            ?: return Result.failure(WallpaperParConverterUnavailableException())
        // The converter's Result is returned as is. Callers such as transferWallpaperImage turn a
        // failure into an exception with getOrThrow.
        return converter.convert(imageData, screenSize, config, maintainAspectRatio)
    }

    /**
     * 构建壁纸数据包
     * @param rawParData 已转换的道屏数据包
     * @param screenSize 屏幕分辨率
     * @return 壁纸包数据
     */
    fun buildWallpaperPackage(
        rawParData: ByteArray,
        screenSize: WallpaperScreenSize
    ): Result<ByteArray> {
        return WallpaperPackageBuilder.build(rawParData, screenSize)
    }

    /**
     * 图片 → 道屏数据包 → 壁纸包 → BLE 传输（便捷方法）
     * 自动完成：图片格式转换 → 道屏数据包转换 → 壁纸包构建 → BLE OTA 传输
     * @param imageData 图片原始数据（JPEG/PNG 等）
     * @param screenSize 屏幕分辨率
     * @param config 边框与动图配置
     * @param maintainAspectRatio 是否保持原图比例。默认 true；false 表示直接拉伸填充
     * @param verCode 壁纸版本号
     * @param flashOffset Flash 起始地址偏移量
     * @param maxSize 传输大小上限（字节）。传 null 表示无限制
     * @return 上传进度流（0f - 1f）
     */
    fun transferWallpaperImage(
        imageData: ByteArray,
        screenSize: WallpaperScreenSize,
        config: WallpaperParConfig = WallpaperParConfig(),
        maintainAspectRatio: Boolean = true,
        verCode: Short = 0x0001,
        flashOffset: Int = 0,
        maxSize: Long? = leDataStore.deviceInfo.value.onlineDialMaxSize
    ): Flow<Float> =
        flow {
            // Step 1: 图片 → 道屏数据包（占比 0%~10%）
            emit(0f)
            // If conversion fails, getOrThrow throws into the collector, and the flow ends after
            // emitting only 0f.
            val rawParResult = convertWallpaperImageToRawPar(imageData, screenSize, config, maintainAspectRatio)
            val rawPar = rawParResult.getOrThrow()
            emit(0.1f)

            // Step 2: 道屏数据包 → 壁纸包（占比 10%~20%）
            val pkg = buildWallpaperPackage(rawPar, screenSize).getOrThrow()
            // OTA progress p is scaled into the remaining 80% as 0.2 + p × 0.8. For example, p =
            // 0.5 gives 0.6 and p = 1 gives 1.0, so the overall progress never goes backwards.
            emit(0.2f)

            // Step 3: 壁纸包 → BLE 传输（占比 20%~100%）
            transferWallpaperPackage(pkg, verCode, flashOffset, maxSize).collect { otaProgress ->
                emit(0.2f + otaProgress * 0.8f)
            }
        }.flowOn(Dispatchers.IO)

    /**
     * 上传道屏数据包到手表（便捷方法）
     * 自动完成：道屏数据包 → 壁纸包构建 → BLE OTA 传输
     * 适用于已通过第三方库完成道屏数据包转换的场景
     * @param rawParData 已转换的道屏数据包
     * @param screenSize 屏幕分辨率
     * @param verCode 壁纸版本号
     * @param flashOffset Flash 起始地址偏移量
     * @param maxSize 传输大小上限（字节），默认取设备的 onlineDialMaxSize
     * @return 上传进度流（0f - 1f）
     */
    fun transferWallpaperRawPar(
        rawParData: ByteArray,
        screenSize: WallpaperScreenSize,
        verCode: Short = 0x0001,
        flashOffset: Int = 0,
        maxSize: Long? = leDataStore.deviceInfo.value.onlineDialMaxSize
    ): Flow<Float> =
        flow {
            // Step 1: 道屏数据包 → 壁纸包（占比 0%~20%）
            emit(0f)
            val pkg = buildWallpaperPackage(rawParData, screenSize).getOrThrow()
            // The same scaling applies here. For example, OTA progress 0.25 is reported as 0.2 +
            // 0.25 × 0.8 = 0.4.
            emit(0.2f)

            // Step 2: 壁纸包 → BLE 传输（占比 20%~100%）
            transferWallpaperPackage(pkg, verCode, flashOffset, maxSize).collect { otaProgress ->
                emit(0.2f + otaProgress * 0.8f)
            }
        }.flowOn(Dispatchers.IO)

    /**
     * 获取蓝牙连接状态流
     */
    val connectionFlow: StateFlow<LeConnectionState> get() = peripheral.session.value.connectionState

    /**
     * 解绑当前绑定的设备
     * 取消自动连接进程，清除本地连接数据，移除保存的设备地址
     */
    fun unbind() =
        scope.launch(Dispatchers.IO) {
            // The launch returns a Job immediately. Inside it, the link is dropped and the
            // reconnect loop stopped before the saved address is removed, so the loop cannot
            // reconnect to the device being unbound.
            peripheral.disconnect()
            stopAutoConnectProcess()
            leDataStore.clearDeviceInfo()
            dataStore.edit {
                it.remove(boundAddressKey)
            }
        }

    /**
     * 断开连接
     * 断开设备连接，停止自动连接进程，并清除设备信息
     */
    fun disconnect() {
        // Unlike unbind, this keeps the saved address, so a later startAutoConnectProcess
        // reconnects to the same device.
        peripheral.disconnect()
        stopAutoConnectProcess()
        leDataStore.clearDeviceInfo()
    }

    /**
     * 请求 OTA 升级
     * 向设备发送 OTA 升级请求，返回升级进度
     * @param msg OTA 开始升级消息
     * @return 升级进度流（0f - 1f）
     */
    fun requestUpdate(msg: StartOtaMessage): Flow<Float> {
        // Wrapping in flow { emitAll } defers startUpdate until collection. Each new collection
        // starts a separate update on the IO dispatcher.
        return flow { emitAll(otaMonitor.startUpdate(msg)) }.flowOn(Dispatchers.IO)
    }

    /**
     * 设置设备名称
     * 向设备发送设置设备名称命令
     * @param name 新的设备名称
     * @return 操作结果
     */
    suspend fun setDeviceName(name: String): Result<Unit> {
        // Like every enqueueMessage call, this fails with LostConnectionException when no channel
        // is set.
        return enqueueMessage(SetDeviceNameMessage(name))
    }

    /**
     * 同步拍照倒计时
     * 向设备发送拍照倒计时同步命令
     * @param seconds 倒计时秒数
     * @return 操作结果
     */
    suspend fun syncPhotoCountdown(seconds: Int): Result<Unit> {
        return enqueueMessage(SyncPhotoCountdownMessage(seconds))
    }

    /**
     * 设置拍照预览委托
     * 设置拍照预览场景的委托实现
     * @param delegate 拍照预览委托
     */
    fun setPhotoPreviewDelegate(delegate: PhotoPreviewDelegate?) {
        leDataStore.setPhotoPreviewDelegate(delegate)
    }

    /**
     * 获取设备数据存储
     */
    val data: LeDataStore
        get() = leDataStore

    /**
     * Setup method to be called by the initializer ONLY.
     *
     * @param context The context.
     */
    internal fun setup(context: Context) {
        // Storing the application context means the singleton does not keep an Activity alive.
        // Both log trees are planted on every call.
        appContext = context.applicationContext
        Timber.plant(BleSdkDebugTree(), CacheFileLogTree(appContext))
    }

    /**
     * Get the algorithm for encryption.
     */
    internal val algorithm: EncryptionModel get() = encryptionModel

    internal fun getWeatherDataProvider(): WeatherDataProvider? = weatherDataProvider

    /**
     * Returns the launched Job. ResponseSendLambda(cmdRsp) runs on the Default dispatcher in the
     * manager scope, so the caller does not wait for the send.
     */
    internal fun sendResponse(cmdRsp: LeCommand) = scope.launch(Dispatchers.Default) {
        ResponseSendLambda(cmdRsp).invoke()
    }

    /**
     * This uses the same bus as the device stop requests, so it shares their 16-slot buffer and
     * drop behaviour.
     */
    internal fun notifyPhotoPreviewConfigApprovalRequested(request: PhotoPreviewRequest.ConfigApprovalRequested) {
        photoPreviewRequestBus.tryEmit(request)
    }

    // The app looks this up by the JVM name an internal member of the "aosSDK" module gets.
    @JvmName("acknowledgePhotoPreviewConfig\$aosSDK_release")
    internal fun acknowledgePhotoPreviewConfig() {
        leDataStore.acknowledgePhotoPreviewConfig()
    }

    internal fun rejectPhotoPreviewConfig() {
        leDataStore.rejectPhotoPreviewConfig()
    }

    fun resetPhotoPreviewToIdle() {
        leDataStore.resetPhotoPreviewToIdle()
    }

    /** 配置拍照预览参数 */
    suspend fun configurePhotoPreview(config: PhotoPreviewConfig): Result<Unit> =
        leDataStore.configurePhotoPreview(config)

    /** 拍摄照片 */
    suspend fun capturePhoto(): Result<ByteArray> = leDataStore.capturePhoto()

    suspend fun rotateLens(action: PhotoPreviewLensAction): Result<Unit> =
        leDataStore.rotateLens(action)

    suspend fun startPhotoPreview(mode: PhotoPreviewMode, config: PhotoPreviewConfig): Result<Unit> =
        leDataStore.startPhotoPreview(mode, config)

    suspend fun sendPhotoPreviewFrame(frameData: ByteArray, interPacketDelayMs: Long = 0L): Result<Unit> {
        // If connectedChannel is null, the elvis returns a LostConnectionException failure from
        // withContext, and the frame message built just before is never executed.
        return withContext(Dispatchers.Default) {
            enqueueMessage(
                PhotoPreviewFrameMessage(frameData, interPacketDelayMs),
                connectedChannel ?: return@withContext Result.failure(LostConnectionException())
            )
        }
    }

    suspend fun stopPhotoPreview(): Result<Unit> = leDataStore.stopPhotoPreview()

    fun clearPhotoPreviewCache() {
        leDataStore.clearPhotoPreviewCache()
    }

    /**
     * The method only constructs the session and records it as active, replacing any earlier
     * reference.
     */
    fun createPhotoPreviewSession(
        config: PhotoPreviewConfig,
        mode: PhotoPreviewMode = PhotoPreviewMode.APP_INITIATED
    ): PhotoPreviewSession =
        PhotoPreviewSession(this, PhotoPreviewInitiator.APP, config, mode)
            .also { activePhotoPreviewSession = it }

    /**
     * 设置壁纸 PAR 转换器
     * 传 null 时使用默认的 AbParToolWallpaperParConverter
     * @param converter 壁纸 PAR 转换器
     */
    fun setWallpaperParConverter(converter: WallpaperParConverter?) {
        // Passing null restores the default converter, so this setter never stores null.
        wallpaperParConverter = converter ?: AbParToolWallpaperParConverter
    }

    /**
     * 获取绑定设备的地址流
     * 返回绑定设备的地址流，用于获取当前绑定设备的地址
     * @return 绑定设备的地址流
     */
    val boundAddressFlow: Flow<String> by lazy {
        // A missing key maps to an empty string, which the auto-connect loop reads as no device
        // bound. The lazy delegate delays touching dataStore until the first read.
        dataStore.data.map { preferences ->
            preferences[boundAddressKey].orEmpty()
        }.flowOn(Dispatchers.IO)
    }

    // 开始自动连接进程
    fun startAutoConnectProcess() {
        // Cancelling any active previous loop first means this method never leaves two reconnect
        // loops running.
        autoConnectJob?.takeIf { it.isActive }?.cancel()
        autoConnectJob = scope.launch(Dispatchers.Default) {
            while (true) {
                // Each iteration takes a snapshot of the current state rather than suspending on
                // changes; the delays below set the polling rate.
                val connStatus = peripheral.session.value.connectionState.value
                Timber.d("连接：$connStatus")
                // Reconnection is tried only while idle or disconnected. Any other state ends the loop.
                if (connStatus is LeIdle || connStatus is LeDisconnected) {
                    // 检查本地存储中是否有保存的设备地址
                    val savedAddress = boundAddressFlow.first()

                    // An empty string from boundAddressFlow means nothing is bound, so the loop
                    // just waits and rechecks.
                    if (savedAddress.isNotEmpty()) {
                        // 有保存的设备地址，直接连接
                        Timber.d("发现保存的设备地址，尝试连接: $savedAddress")
                        // The key exchange is redone on every new link.
                        val linked = peripheral.connectTo(savedAddress)
                            .onSuccess { connectedChannel = setupDevice(it) }.isSuccess
                        // The link came up but the key exchange failed. Dropping the link returns
                        // the state to disconnected, so the next iteration tries again.
                        if (linked && connectedChannel == null) {
                            peripheral.disconnect()
                        }
                        // For example, a successful connect with setupDevice returning null gives
                        // linked = true but result = false.
                        val result = linked && connectedChannel != null
                        if (result) {
                            Timber.d("重连成功")
                        } else {
                            Timber.d("重连失败")
                        }
                        // After a successful reconnect, the next iteration sees a non-idle state
                        // and ends the loop.
                        delay(3000) // 等待3秒后检查
                    } else {
                        // 无保存设备，等待1秒后重新检查
                        Timber.d("没有保存的设备地址，等待1秒后重新检查")
                        delay(1000)
                    }
                } else {
                    // 已连接，取消进程
                    Timber.d("已连接，取消自动连接进程")
                    // Cancels the loop's own Job, and break then leaves the while loop right away.
                    autoConnectJob?.cancel()
                    break
                }
            }
        }
    }

    // 停止自动连接进程
    fun stopAutoConnectProcess() {
        // Has no effect when no loop has been started or the loop has already ended.
        autoConnectJob?.takeIf { it.isActive }?.cancel()
    }

    /**
     * 配对方法：开启通知并交换密钥，成功时返回通信通道
     */
    internal suspend fun setupDevice(device: BluetoothDevice): LeChannel? {
        val setupStart = System.currentTimeMillis()
        Timber.d("[PERF-CONN] setupDevice start, mac=${device.address}")

        // 请求MTU
        val mtuStart = System.currentTimeMillis()
        // The peripheral is enabled before any service lookup. The timing logged below measures
        // only this call.
        peripheral.setEnabled(true)
        Timber.d("[PERF-CONN] setupDevice mtu requested, cost=${System.currentTimeMillis() - mtuStart}ms")

        // Each lookup that finds nothing makes setupDevice return null. notifyCharacteristic is
        // stored only when all three lookups succeed.
        val discoveredService =
            peripheral.findService(uuidOf(LINK_SERVICE)) ?: return null
        val characteristic = discoveredService
            .getCharacteristic(uuidOf(COMMAND_CHARACTERISTIC)) ?: return null
        val notifyCharacteristic = discoveredService
            .getCharacteristic(uuidOf("0000AA02-D102-E111-9B23-00025B00A5C7"))
            ?: return null

        this.notifyCharacteristic = notifyCharacteristic

        // 1. 开启监听（只开一次）
        val notifyStart = System.currentTimeMillis()
        // Notifications are enabled on the command characteristic, which the channel below uses
        // for both writing and receiving.
        peripheral.setNotify(characteristic, NotifyOptions(ReceiveType.Notification), true)
        Timber.d("[PERF-CONN] setupDevice enable notify end, cost=${System.currentTimeMillis() - notifyStart}ms")

        // Giving it a little time to turn on
        delay(100)

        // 2. 建立通道并交换密钥
        val channel = LeChannel(
            characteristic, WriteType.WithResponse,
            characteristic, ReceiveType.Notification
        )

        val keyExchangeStart = System.currentTimeMillis()
        // Each exchange starts from a fresh EncryptionModel. Outgoing commands are encrypted with
        // it, and responses pass through unchanged. On success, alg holds the model the exchange
        // produced.
        val alg = connectMutex.withLock {
            val model = EncryptionModel()
            val keyEx = KeyExchangeMessage(device)
            keyEx.execute(
                peripheral, channel,
                { command -> command.buildCommand { bytes -> model.encrypt(bytes) } },
                { bytes -> bytes }
            )
        }

        Timber.tag("LeManager")
            .e("交换密钥: ${alg.isSuccess}, cost=${System.currentTimeMillis() - keyExchangeStart}ms")

        // Both monitors are added on every setupDevice call that gets this far, whether or not the
        // key exchange succeeded.
        peripheral.addMonitor(otaMonitor)
        peripheral.addMonitor(messageReceiver)

        return if (alg.isSuccess) {
            // encryptionModel is replaced only on success; after a failed exchange the previous
            // model stays in place.
            encryptionModel = alg.getOrThrow()
            Timber.d("[PERF-CONN] setupDevice success, total=${System.currentTimeMillis() - setupStart}ms")
            channel
        } else {
            Timber.w("[PERF-CONN] setupDevice failed, total=${System.currentTimeMillis() - setupStart}ms")
            null
        }
    }

    /**
     * 通过当前连接通道发送消息，未连接时返回 LostConnectionException
     */
    suspend fun <T> enqueueMessage(message: BaseMessage<T>): Result<T> {
        // Reading connectedChannel once keeps the null check and the send on the same channel
        // reference.
        val channel = connectedChannel ?: return Result.failure(LostConnectionException())
        return enqueueMessage(message, channel)
    }

    private suspend fun <T> enqueueMessage(
        message: BaseMessage<T>,
        channel: LeChannel
    ): Result<T> {
        // Runs on the Default dispatcher. Each outgoing command is encrypted and each response
        // decrypted with whatever encryptionModel holds when the lambda runs.
        return withContext(Dispatchers.Default) {
            message.execute(
                peripheral, channel, { command ->
                    command.buildCommand { encryptionModel.encrypt(it) }
                }, { bytes -> encryptionModel.decrypt(bytes) }
            )
        }
    }

}
