/*
 * Keeps the connected Bluetooth device's type, info, supported capabilities and live state as
 * StateFlows, and decodes the packets the device sends into those flows. parseFromDevice is the
 * entry point for every packet. It first lets the photo-preview protocol engine claim the packet.
 * Otherwise it routes by command code to a parser, which sends an ACK and then walks
 * type-length-value records from a little-endian buffer. Each parser starts from the current
 * snapshot, applies every record, and writes one new value at the end, so fields missing from a
 * packet keep their old values. Photo preview calls are forwarded to the engine, and one-off
 * device requests go out through two SharedFlows.
 */
package com.mivetec.core.usecase

import com.ixreno.core.CompletePackage
import com.ixreno.core.LeManager
import com.mivetec.core.model.ANC
import com.mivetec.core.model.DeviceFeature
import com.mivetec.core.model.DeviceFeatureStyleModel
import com.mivetec.core.model.DeviceInfoModel
import com.mivetec.core.model.EQ
import com.mivetec.core.model.HeadphonesState
import com.mivetec.core.model.Language
import com.mivetec.core.model.LeCommand
import com.mivetec.core.model.MenuStyle
import com.mivetec.core.model.PhotoPreviewConfig
import com.mivetec.core.model.PhotoPreviewDelegate
import com.mivetec.core.model.PhotoPreviewLensAction
import com.mivetec.core.model.PhotoPreviewMode
import com.mivetec.core.model.PhotoPreviewReadable
import com.mivetec.core.model.PhotoPreviewState
import com.mivetec.core.model.PlayMode
import com.mivetec.core.model.ScreenBrightnessLevel
import com.mivetec.core.model.SubDeviceState
import com.mivetec.core.utils.toUnsigned

import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * 设备数据存储类，负责管理和查询蓝牙设备状态。
 * @property manager 设备管理器
 */
class LeDataStore(
    internal val manager: LeManager,
    private val scope: CoroutineScope,
) : PhotoPreviewReadable {
    // region 属性

    private val protocolEngine =
        PhotoPreviewProtocolEngine(
            EnqueueMessageLambda(this),
            { command: LeCommand -> manager.sendResponse(command) },
            { enabled: Boolean ->
                // 同步本地的预览启用状态
                val snapshot = deviceStateState.value
                // The lambda reads deviceStateState only when it is called, not while the engine
                // is built, so the field being declared later does not matter once construction is
                // done. The local comparison and updateDeviceState's own check both skip writes
                // when nothing changed.
                if (snapshot.photoPreviewEnabled != enabled) {
                    updateDeviceState(snapshot.copy(photoPreviewEnabled = enabled))
                }
            },
        )

    // 设备类型流
    private val deviceTypeState = MutableStateFlow("124BFACE")
    /**
     * Read-only view of the type string; only updateDeviceType changes it.
     */
    val deviceType: StateFlow<String> = deviceTypeState.asStateFlow()

    // 设备定制化流
    private val supportedState = MutableStateFlow(SupportedModel())
    /**
     * Filled in by parseSupportedFeatures, parseFeatureStyle and parseSupportedLists. Reset to
     * defaults by clearDeviceInfo.
     */
    val supported: StateFlow<SupportedModel> = supportedState.asStateFlow()

    // 设备信息流
    private val deviceInfoState = MutableStateFlow(DeviceInfoModel())
    /**
     * Written by parseDeviceInfo, which merges TLV fields into the current value, and by
     * updateDeviceName.
     */
    val deviceInfo: StateFlow<DeviceInfoModel> = deviceInfoState.asStateFlow()

    // 设备状态流
    private val deviceStateState = MutableStateFlow(DeviceStateModel())
    /**
     * updateDeviceState holds the only assignment, so every writer, including the engine callback
     * and parseDeviceState, goes through its equality guard.
     */
    val deviceState: StateFlow<DeviceStateModel> = deviceStateState.asStateFlow()

    /**
     * With no replay and 16 extra slots, tryEmit does not suspend while slow collectors fall up to
     * 16 values behind. Values emitted with no collector are dropped.
     */
    private val photoPreviewEnabledEvents = MutableSharedFlow<Boolean>(extraBufferCapacity = 16)
    /**
     * Emits the reported value on every state packet that carries the preview record, even when it
     * equals the previous one. deviceState only changes on a real change.
     */
    val photoPreviewEnabledReports: SharedFlow<Boolean> = photoPreviewEnabledEvents.asSharedFlow()

    private val findPhoneEvents = MutableSharedFlow<Boolean>(extraBufferCapacity = 16)
    /**
     * true asks the app to start finding the phone, false to stop; see parseFindPhone.
     */
    val findPhoneRequests: SharedFlow<Boolean> = findPhoneEvents.asSharedFlow()

    /**
     * Not cached: each read asks the engine for its flow.
     */
    override val photoPreviewStateFlow: StateFlow<PhotoPreviewState>
        get() = protocolEngine.getStateFlow()

    // endregion

    // region 数据流管理

    /**
     * 更新设备类型
     * @param type 设备类型
     */
    fun updateDeviceType(type: String) {
        // A StateFlow ignores a value equal to the current one, so setting the same type does not
        // notify collectors.
        deviceTypeState.value = type
    }

    /**
     * 更新设备名称
     * @param name 设备名称
     */
    fun updateDeviceName(name: String) {
        // 仅对“名称”字段进行更新，
        // 不要覆盖可能正在被缓存/更新中的 earphoneMac 等字段。
        deviceInfoState.value = deviceInfoState.value.copy(productName = name)
    }

    /**
     * 清除设备自动回传的信息与定制化能力，避免重连后沿用旧状态。
     */
    fun clearDeviceInfo() {
        // Both are reset together, so after reconnecting, info and capabilities reflect only what
        // the new connection reports.
        deviceInfoState.value = DeviceInfoModel()
        supportedState.value = SupportedModel()
    }

    /**
     * 更新设备状态（仅在状态变化时写入）
     * @param state 设备状态
     */
    fun updateDeviceState(state: DeviceStateModel) {
        // Compares by equals on the whole model, so a copy with identical fields is not written.
        if (deviceStateState.value != state) {
            deviceStateState.value = state
        }
    }

    /**
     * 更新EQ模式
     * @param eq EQ模式
     */
    fun updateEq(eq: EQ) {
        // Like the other update helpers, this reads the current snapshot, replaces one field and
        // passes the copy through updateDeviceState.
        updateDeviceState(deviceState.value.copy(eq = eq))
    }

    /**
     * 更新ANC模式
     * @param anc ANC模式
     */
    fun updateANC(anc: ANC) {
        updateDeviceState(deviceState.value.copy(anc = anc))
    }

    /**
     * 更新语言设置
     * @param lang 语言设置
     */
    fun updateLanguage(lang: Language) {
        updateDeviceState(deviceState.value.copy(language = lang))
    }

    /**
     * 更新耳机播放模式
     * @param mode 播放模式
     */
    fun updateHeadphonesPlayMode(mode: PlayMode) {
        updateDeviceState(deviceState.value.copy(headphonesMode = mode))
    }

    /**
     * 更新锁屏时间
     * @param seconds 锁屏时间（秒）
     */
    fun updateScreenHoldOnTime(seconds: Int) {
        // Stored exactly as given. Only device-reported values are clamped, in parseDeviceState.
        updateDeviceState(deviceState.value.copy(screenHoldOnTime = seconds))
    }

    /**
     * 更新表盘ID
     * @param id 表盘ID
     */
    fun updateDialId(id: Int) {
        updateDeviceState(deviceState.value.copy(dialId = id))
    }

    // endregion

    override val photoPreviewState: PhotoPreviewState get() = protocolEngine.getState()

    /**
     * Passing null clears the engine's delegate.
     */
    fun setPhotoPreviewDelegate(delegate: PhotoPreviewDelegate?) {
        protocolEngine.setDelegate(delegate)
    }

    /**
     * Like the other preview calls below, this suspends in the engine and reports failure inside
     * the Result instead of throwing.
     */
    suspend fun startPhotoPreview(
        mode: PhotoPreviewMode,
        config: PhotoPreviewConfig,
    ): Result<Unit> = protocolEngine.startPreview(mode, config)

    suspend fun stopPhotoPreview(): Result<Unit> = protocolEngine.stopPreview()

    suspend fun configurePhotoPreview(config: PhotoPreviewConfig): Result<Unit> =
        protocolEngine.configure(config)

    suspend fun rotateLens(action: PhotoPreviewLensAction): Result<Unit> =
        protocolEngine.rotateLens(action)

    suspend fun capturePhoto(): Result<ByteArray> =
        protocolEngine.capturePhoto()

    /**
     * Puts the engine back in idle without the suspending stop exchange.
     */
    fun resetPhotoPreviewToIdle() {
        protocolEngine.forceIdle()
    }

    fun acknowledgePhotoPreviewConfig() {
        protocolEngine.acknowledgeConfig()
    }

    fun rejectPhotoPreviewConfig() {
        protocolEngine.rejectConfig()
    }

    /**
     * Cache handling is entirely inside the engine.
     */
    fun clearPhotoPreviewCache() {
        protocolEngine.clearCache()
    }

    // region 设备命令处理

    /**
     * 处理设备查找手机请求 (0x0021)
     * @param payload 命令数据
     */
    private fun parseFindPhone(payload: ByteArray) {
        // The ACK goes out before parsing, so the device is acknowledged even when the payload is
        // malformed.
        sendAck(CODE_DEVICE_CONTROL)
        // Records are a 1-byte type, a 1-byte length and then that many bytes. The loop stops
        // quietly on a truncated header or body.
        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
        while (buffer.hasRemaining()) {
            val type = buffer.get().toUnsigned()
            if (!buffer.hasRemaining()) break
            val length = buffer.get().toUnsigned()
            if (buffer.remaining() < length) break
            // Only a type 0x07 record of length 1 is acted on. Action 1 means start and any other
            // value means stop. Example: 03 02 AA BB 07 01 01 skips two bytes, then emits true.
            if (type == 0x07 && length == 1) {
                val action = buffer.get().toUnsigned()
                val start = action == 1
                Timber.d("设备请求${if (start) "开始" else "停止"}查找手机")
                // tryEmit returns false and the event is lost if the buffer is full; the result is
                // not checked.
                findPhoneEvents.tryEmit(start)
            } else {
                // Skipping the body of any other record keeps the buffer aligned on the next type
                // byte.
                buffer.position(buffer.position() + length)
            }
        }
    }

    /**
     * 处理设备信息上报 (0x0003)
     * @param payload 命令数据
     */
    private fun parseDeviceInfo(payload: ByteArray) {
        sendAck(CODE_DEVICE_INFO)
        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
        
        // Starting from the current info keeps fields that this packet does not carry.
        var info = deviceInfoState.value
        
        while (buffer.hasRemaining()) {
            val tlvType = buffer.get().toUnsigned()
            // Returning here, instead of breaking, discards every field already parsed from this
            // packet, because the write happens only at the end.
            if (!buffer.hasRemaining()) return
            val length = buffer.get().toUnsigned()
            if (buffer.remaining() < length) return
            
            val valBytes = ByteArray(length)
            buffer.get(valBytes)
            
            when (tlvType) {
                0x01 -> info = info.copy(productId = parseUnsignedInt(valBytes))
                // Decoded with the platform default charset; trailing NUL padding is removed.
                0x02 -> info = info.copy(productName = String(valBytes).trimEnd('\u0000'))
                // Unsigned 16-bit little-endian from the first two bytes. Example: 34 12 gives
                // 0x1234 = 4660. Fewer than two bytes gives null.
                0x03 -> info = info.copy(devicePlatform = if (length >= 2) ByteBuffer.wrap(valBytes).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF else null)
                0x04 -> info = info.copy(earphonePlatform = if (length >= 2) ByteBuffer.wrap(valBytes).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF else null)
                // Each array is a fresh copy taken from the packet, so later packets cannot change
                // it.
                0x05 -> info = info.copy(deviceSerial = valBytes)
                0x06 -> info = info.copy(earphoneSerial = valBytes)
                0x07 -> info = info.copy(earphoneMac = valBytes)
                // parseUnsignedInt returns null when the value has fewer than four bytes.
                0x08 -> info = info.copy(deviceSoftwareVersion = parseUnsignedInt(valBytes))
                0x09 -> info = info.copy(earphoneSoftwareVersion = parseUnsignedInt(valBytes))
                0x0A -> info = info.copy(deviceCompileTime = String(valBytes).trimEnd('\u0000'))
                0x0B -> info = info.copy(earphoneCompileTime = String(valBytes).trimEnd('\u0000'))
                0x0C -> info = info.copy(deviceHardwareVersion = String(valBytes).trimEnd('\u0000'))
                0x0D -> info = info.copy(earphoneHardwareVersion = String(valBytes).trimEnd('\u0000'))
                // Unknown record types are consumed and ignored.
                0x0E -> info = info.copy(onlineDialMaxSize = parseUnsignedInt(valBytes))
            }
        }
        
        // A single write per packet, so collectors never see a half-applied update.
        deviceInfoState.value = info
        Timber.d("设备信息更新: $info")
    }

    /**
     * 处理来自设备的命令包，并将相应内容路由到命令处理器。
     */
    fun parseFromDevice(pkt: CompletePackage) {
        Timber.tag("TAG").d("parseFromDevice() called with: pkt = $pkt")
        // The engine gets first look. A true result means it consumed the packet and handled any
        // reply itself, so nothing below runs.
        if (protocolEngine.handleIncomingPacket(pkt)) {
            return
        }

        // Any code not listed here is still acknowledged through the else branch.
        when (pkt.code) {
            CODE_DEVICE_FEATURE -> parseSupportedFeatures(pkt.bytes)
            CODE_DEVICE_FEATURE_STYLE -> parseFeatureStyle(pkt.bytes)
            CODE_DEVICE_INFO -> parseDeviceInfo(pkt.bytes)
            CODE_SUPPORTED -> parseSupportedLists(pkt.bytes)
            CODE_DEVICE_STATE -> parseDeviceState(pkt.bytes)
            CODE_DEVICE_CONTROL -> parseFindPhone(pkt.bytes)
            CODE_DEVICE_REQUEST -> {
                val payload = pkt.bytes
                // Acknowledged synchronously, before the background work starts.
                sendAck(CODE_DEVICE_REQUEST)
                payload.getOrNull(0)
                // Runs on Dispatchers.Default in the injected scope, so parseFromDevice returns
                // without waiting for the weather sync.
                scope.launch(Dispatchers.Default) {
                    Timber.d("设备请求，当前设备状态：${deviceState.value}")
                    // The device asks for weather: load it from the provider and send it.
                    WeatherSyncLambda(this@LeDataStore).invoke(this)
                }
            }

            else -> sendAck(pkt.code)
        }
    }

    /**
     * 对设备命令回复 ACK（命令码最高位置 1）
     */
    fun sendAck(cmdCode: Short) {
        // ACK codes have the top bit set. Example: 0x0003 is answered with 0x8003. An incoming
        // 0x8003 sign-extends to a negative Int but still has bit 0x8000 set, so it returns here.
        if ((cmdCode.toInt() and 0x8000) != 0) return // 防止对 ACK 再回包
        val ackCode = (cmdCode.toInt() or 0x8000).toShort()
        // The ACK body is always a single zero byte.
        manager.sendResponse(LeCommand(ackCode, byteArrayOf(0)))
    }

    /**
     * 解析支持的功能
     * @param payload 命令数据
     */
    private fun parseSupportedFeatures(payload: ByteArray) {
        sendAck(CODE_DEVICE_FEATURE)
        val features = DeviceFeature.parseBitmap(payload)
        Timber.d("支持的设备功能：${features.joinToString { it.cnName }}")
        // The loaded flag is set on every feature packet, even when the decoded list is empty.
        supportedState.value =
            supported.value.copy(
                deviceFeatures = features,
                deviceFeaturesLoaded = true,
            )
    }

    /**
     * 解析设备功能样式
     * @param payload 命令数据
     */
    private fun parseFeatureStyle(payload: ByteArray) {
        sendAck(CODE_DEVICE_FEATURE_STYLE)
        val model = DeviceFeatureStyleModel.parse(payload)
        Timber.d("设备功能样式：$model")
        // Replaces only the styles and keeps the feature list and supported lists.
        supportedState.value = supported.value.copy(deviceFeatureStyles = model)
    }

    /**
     * 解析支持列表（背景、锁屏、语言等）
     * @param payload 命令数据
     */
    private fun parseSupportedLists(payload: ByteArray) {
        sendAck(CODE_SUPPORTED)
        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
        // Accumulates all lists and writes once. A truncated record returns before the write,
        // dropping the whole packet.
        var support = supported.value
        while (buffer.hasRemaining()) {
            val type = buffer.get().toUnsigned()
            if (!buffer.hasRemaining()) return
            val length = buffer.get().toUnsigned()
            if (buffer.remaining() < length) return
            Timber.i("T: $type; L: $length")
            // 读取固定长度的字节数组
            val value = ByteArray(length)
            buffer.get(value)
            support =
                when (type) {
                    // Each type maps to one list parser; type 5 fills lockScreens.
                    0 -> support.copy(languages = parseLanguages(value)) // LANGUAGE
                    1 -> support.copy(eqList = parseEqModes(value)) // EQ_MODES
                    2 -> support.copy(localDials = parseDialIntList(value)) // DIALS
                    3 -> support.copy(menuStyles = parseMenuStyles(value)) // MENU_STYLES
                    4 -> support.copy(backgrounds = parseIntList(value)) // BACKGROUNDS
                    // Unknown types leave support unchanged; their bytes were already read, so
                    // alignment holds.
                    5 -> support.copy(lockScreens = parseScreenLockList(value)) // LOCK_SCREENS
                    else -> support
                }
        }
        supportedState.value = support
    }

    /**
     * 解析设备状态
     * @param payload 命令数据
     */
    @OptIn(ExperimentalStdlibApi::class)
    private fun parseDeviceState(payload: ByteArray) {
        sendAck(CODE_DEVICE_STATE)
        // 记录上一次的预览启用状态
        val oldPreviewEnabled = deviceState.value.photoPreviewEnabled
        var newState = deviceState.value
        // Stays null when the packet has no preview record, and then no event is emitted.
        var reportedPreviewEnabled: Boolean? = null

        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
        loop@ while (buffer.hasRemaining()) {
            val type = buffer.get().toUnsigned()
            // An early return here skips the state write and both notifications. The engine may
            // already have been told about a preview record parsed earlier in the same packet.
            if (!buffer.hasRemaining()) return
            val length = buffer.get().toUnsigned()
            if (buffer.remaining() < length) return
            // Dispatches on length first, so a known type sent with an unexpected length falls
            // into another branch. Example: type 0x01 with length 2 is ignored.
            when (length) {
                1 -> {
                    val raw = buffer.get()
                    val value = raw.toUnsigned()
                    Timber.i("type: $type => $value")
                    // Value 1 means enabled and anything else disabled. The engine is told right
                    // away, before the state is written.
                    if (type == 0x0F) {
                        val enabled = value == 1
                        reportedPreviewEnabled = enabled
                        newState = newState.copy(photoPreviewEnabled = enabled)
                        protocolEngine.noteDevicePreviewEnabled(enabled)
                        continue@loop
                    }
                    if (type == 0xF0) {
                        HeadphonesState(raw)
                        continue@loop
                    }
                    if (type == 0xF1) {
                        SubDeviceState(raw)
                        continue@loop
                    }
                    when (type) {
                        0x01 -> newState = newState.copy(eq = EQ.fromValue(value))
                        0x02 -> newState = newState.copy(anc = ANC.fromValue(value))
                        // Volume and battery values are clamped to 0..100. Example: 150 becomes
                        // 100.
                        0x03 -> newState = newState.copy(volume = value.coerceIn(0, 100))
                        0x04 -> newState = newState.copy(headphonesMode = PlayMode.fromValue(value))
                        // Brightness has a floor of 1, so a reported 0 becomes 1.
                        0x05 -> newState = newState.copy(screenBrightness = value.coerceIn(1, 100))
                        0x06 -> newState = newState.copy(screenBrightnessLevel = ScreenBrightnessLevel.fromValue(value))
                        0x0A -> newState = newState.copy(leftBattery = value.coerceIn(0, 100))
                        0x0B -> newState = newState.copy(rightBattery = value.coerceIn(0, 100))
                        0x0C -> newState = newState.copy(boxBattery = value.coerceIn(0, 100))
                        0x0D -> newState = newState.copy(menuStyle = MenuStyle.fromValue(value))
                    }
                }
                2 -> {
                    val value = buffer.short.toInt() and 0xFFFF
                    Timber.i("type: $type => $value")
                    // Languages are 1-based. Value 1 selects entries[0], while 0 or anything past
                    // the last entry is ignored.
                    val index = value - 1
                    if (type == 0x00 && index in Language.entries.indices) {
                        newState = newState.copy(language = Language.entries[index])
                    }
                }
                4 -> {
                    // Signed little-endian int; IDs are kept as raw signed values.
                    val value = buffer.int
                    Timber.i("type: hex $type => ${value.toHexString().uppercase()}")
                    when (type) {
                        0x09 -> newState = newState.copy(dialId = value)
                        0x08 -> newState = newState.copy(backgroundId = value)
                        0x07 -> newState = newState.copy(lockScreenId = value)
                        0x0E -> {
                            // -1 is kept as is; anything else is clamped to 3..300. Example: 1000
                            // becomes 300 and 0 becomes 3.
                            val normalized = if (value == -1) -1 else value.coerceIn(3, 300)
                            newState = newState.copy(screenHoldOnTime = normalized)
                        }
                    }
                }
                else -> {
                    // Other lengths are still consumed to stay aligned, but the value is only
                    // logged.
                    val value = ByteArray(length)
                    buffer.get(value)
                    val stringValue = String(value, Charsets.UTF_8)
                    Timber.i("type: $type => $stringValue")
                }
            }
        }

        // Written once, through the equality guard.
        updateDeviceState(newState)
        // Emitted after the state write, so collectors reading deviceState see the new value.
        reportedPreviewEnabled?.let { enabled ->
            photoPreviewEnabledEvents.tryEmit(enabled)
        }
        // The manager is told only when the stored flag actually flipped.
        if (oldPreviewEnabled != newState.photoPreviewEnabled) {
            manager.notifyPhotoPreviewDeviceStateChanged(newState.photoPreviewEnabled)
        }
    }

    // endregion

    // region 支持列表解析

    /** 解析背景 ID 列表（小端 int，去重） */
    private fun parseIntList(bytes: ByteArray): List<Int> {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val ids = LinkedHashSet<Int>()
        // Reads whole little-endian ints and ignores one to three trailing bytes. The
        // LinkedHashSet keeps first-seen order and drops repeats. Example: 01000000 01000000
        // 02000000 gives [1, 2].
        while (buffer.remaining() >= 4) {
            ids.add(buffer.int)
        }
        Timber.d("支持的背景：${ids.joinToString()}")
        return ids.toList()
    }

    /** 解析表盘 ID 列表（小端 int，去重） */
    private fun parseDialIntList(bytes: ByteArray): List<Int> {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val ids = LinkedHashSet<Int>()
        // Same decoding as parseIntList: whole ints only, duplicates removed, order kept.
        while (buffer.remaining() >= 4) {
            ids.add(buffer.int)
        }
        Timber.d("支持的表盘：${ids.joinToString()}")
        return ids.toList()
    }

    private fun parseEqModes(bytes: ByteArray): List<EQ> {
        // One mode per byte; unlike the ID lists, duplicates are kept.
        val modes = bytes.map { EQ.fromValue(it.toUnsigned()) }
        Timber.d("支持的 EQ 模式：${modes.joinToString { it.cnName }}")
        return modes
    }

    /** 语言值从 1 开始，对应 Language.entries 的下标 + 1 */
    private fun parseLanguages(bytes: ByteArray): List<Language> {
        val languages =
            bytes.asList().mapNotNull {
                // Values are 1-based. Example: bytes 1, 3, 0 give entries[0] and entries[2], and
                // the 0 is dropped.
                val index = it.toUnsigned() - 1
                if (index >= 0 && index < Language.entries.size) Language.entries[index] else null
            }
        Timber.d("支持的语言：${languages.joinToString { it.cnName }}")
        return languages
    }

    /** 解析锁屏 ID 列表（小端 int，去重） */
    private fun parseScreenLockList(bytes: ByteArray): List<Int> {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val ids = LinkedHashSet<Int>()
        // Same decoding as parseIntList: whole ints only, duplicates removed, order kept.
        while (buffer.remaining() >= 4) {
            ids.add(buffer.int)
        }
        Timber.d("支持的锁屏：${ids.joinToString()}")
        return ids.toList()
    }

    private fun parseMenuStyles(bytes: ByteArray): List<MenuStyle> {
        // One style per byte, duplicates kept.
        val styles = bytes.map { MenuStyle.fromValue(it.toUnsigned()) }
        Timber.d("支持的菜单模式：${styles.joinToString { it.cnName }}")
        return styles
    }

    /** 读取小端无符号 int，不足 4 字节时返回 null */
    private fun parseUnsignedInt(bytes: ByteArray): Long? {
        if (bytes.size < 4) return null
        // Only the first four bytes are read. The mask turns the signed read into an unsigned
        // value. Example: FF FF FF FF gives 4294967295, not -1.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
    }

    // endregion

    companion object {
        /**
         * Command codes matched in parseFromDevice; each is acknowledged as code | 0x8000 by
         * sendAck.
         */
        const val CODE_DEVICE_CONTROL: Short = 33
        const val CODE_DEVICE_FEATURE: Short = 1
        const val CODE_DEVICE_FEATURE_STYLE: Short = 2
        const val CODE_DEVICE_INFO: Short = 3
        const val CODE_DEVICE_REQUEST: Short = 34
        const val CODE_DEVICE_STATE: Short = 16
        const val CODE_SUPPORTED: Short = 32
    }
}
