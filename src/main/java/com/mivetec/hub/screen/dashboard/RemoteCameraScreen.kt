/*
 * The phone camera serves as a live viewfinder for the connected device. RemoteCameraScreen keeps
 * its state in remembered Compose states and atomics and hands them to an SDK delegate and a
 * request collector. A polling loop snapshots the preview, scales it to the approved config size,
 * encodes it as JPEG and sends it on an IO scope. Config approvals from the nav host and from the
 * SDK request flow both pass through handleConfigApprovalRequest, which answers each request
 * timestamp once. The capture button calls startCountdownCapture, which counts down, takes a fresh
 * frame or falls back to the last sent JPEG, and saves it through MediaStore.
 */
package com.mivetec.hub.screen.dashboard

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.ixreno.core.LeManager
import com.mivetec.core.model.PhotoPreviewConfig
import com.mivetec.core.model.PhotoPreviewConfigDecision
import com.mivetec.core.model.PhotoPreviewDataFormat
import com.mivetec.core.model.PhotoPreviewDelegate
import com.mivetec.core.model.PhotoPreviewRequest
import com.mivetec.core.model.PhotoPreviewState
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Countdown choices of the phone's countdown button, in tap order. */
private val COUNTDOWN_CHOICES = listOf(0, 3, 5, 10)

/**
 * Where preview snapshots come from: the camera preview's current frame. Robolectric has no camera,
 * so tests put a plain frame source here.
 */
internal var remoteCameraFrameSource: (PreviewView?) -> Bitmap? = { it?.bitmap }

/**
 * The phone camera as the device's viewfinder. The device starts the preview and asks for approval
 * of its config (held by MainNavHost as [pendingConfigRequest], or collected here); once the device
 * streams, JPEG snapshots of the preview go to it through the SDK. A device capture request runs the
 * countdown and saves the photo; a device lens request flips the lens. Leaving stops the preview.
 */
@Composable
fun RemoteCameraScreen(
    controller: NavController,
    pendingConfigRequest: PhotoPreviewRequest.ConfigApprovalRequested?,
    onConfigRequestHandled: () -> Unit,
    onPreviewClosed: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Wall-clock time of first composition, kept across recompositions; it is the base for the
    // "+Nms" elapsed offsets in log lines such as the one in handleConfigApprovalRequest.
    val pageOpenedAt = remember { System.currentTimeMillis() }

    // The permission is read only once, at first composition; later changes reach this state only
    // through the permissionLauncher callback.
    val cameraPermissionGranted = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    // This starts true when permission is already granted, so a pending nav-host request is
    // answered at once. Otherwise it waits for the launcher callback, which sets it true on grant
    // and on denial alike, so a denied user still produces a Reject rather than no answer.
    val permissionAnswered = remember { mutableStateOf(cameraPermissionGranted.value) }
    val activePreviewConfig = remember { mutableStateOf<PhotoPreviewConfig?>(null) }
    val previewState = remember { mutableStateOf(PhotoPreviewState.IDLE) }
    val previewBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    // This holds one of COUNTDOWN_CHOICES. The next state, countdown, is null while no countdown
    // is on screen and otherwise holds the seconds left.
    val countdownButtonSeconds = remember { mutableStateOf(0) }
    val countdown = remember { mutableStateOf<Int?>(null) }
    val captureInFlight = remember { mutableStateOf(false) }
    val previewView = remember { mutableStateOf<PreviewView?>(null) }
    val lensFacing = remember { mutableStateOf(CameraSelector.LENS_FACING_BACK) }
    // Holds the requestedAtMs of the last answered config request. Both the nav-host path and the
    // collector read and write it, which is how one request is answered once.
    val handledConfigRequestAtMs = remember { mutableStateOf(0L) }
    val previewStartHandled = remember { mutableStateOf(false) }

    // These flags and the latest JPEG are handed to work launched on frameSendScope's IO threads,
    // so they are atomics rather than Compose state.
    val screenAlive = remember { AtomicBoolean(true) }
    val previewStreaming = remember { AtomicBoolean(false) }
    val frameSendingEnabled = remember { AtomicBoolean(false) }
    val streamPermissionGranted = remember { AtomicBoolean(false) }
    // This gates the frame loop: a new snapshot is taken only after compareAndSet moves it from
    // false to true.
    val frameSending = remember { AtomicBoolean(false) }
    val firstFrameSent = remember { AtomicBoolean(false) }
    val latestPreviewJpeg = remember { AtomicReference<ByteArray?>(null) }
    // SupervisorJob keeps one failed send from cancelling the other sends. The scope is not tied
    // to composition; it is passed to RemoteCameraDisposeEffect together with the executor.
    val frameSendScope = remember { CoroutineScope(SupervisorJob() + Dispatchers.IO) }
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraPermissionGranted.value = granted
        permissionAnswered.value = true
    }
    // The system permission dialog is asked for only once, when the screen first opens, and only
    // if permission is missing.
    LaunchedEffect(Unit) {
        if (!cameraPermissionGranted.value) permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // The delegate is installed when the screen enters composition. The value of
    // RemoteCameraDisposeEffect is this effect's DisposableEffectResult, so its cleanup runs when
    // the screen leaves composition.
    DisposableEffect(Unit) {
        LeManager.setPhotoPreviewDelegate(
            RemoteCameraPhotoPreviewDelegate(
                pageOpenedAt, activePreviewConfig, cameraPermissionGranted, scope, previewStreaming,
                frameSendingEnabled, streamPermissionGranted, previewState, previewBitmap,
                countdownButtonSeconds, countdown, captureInFlight, latestPreviewJpeg, context,
                previewView, lensFacing
            )
        )
        RemoteCameraDisposeEffect(screenAlive, onPreviewClosed, frameSendingEnabled, frameSendScope, context, cameraExecutor)
    }

    // collect suspends for the life of the screen. The collector shares handledConfigRequestAtMs
    // with the nav-host path below, so a request that arrives both ways gets one answer.
    LaunchedEffect(Unit) {
        LeManager.photoPreviewRequests.collect(
            RemoteCameraRequestCollector(
                pageOpenedAt, handledConfigRequestAtMs, previewStartHandled, cameraPermissionGranted, activePreviewConfig
            )
        )
    }

    // A request held by MainNavHost is answered once the camera permission question is settled.
    LaunchedEffect(pendingConfigRequest, permissionAnswered.value) {
        val request = pendingConfigRequest ?: return@LaunchedEffect
        if (!permissionAnswered.value) return@LaunchedEffect
        handleConfigApprovalRequest(
            pageOpenedAt = pageOpenedAt,
            handledConfigRequestAtMs = handledConfigRequestAtMs,
            previewStartHandled = previewStartHandled,
            cameraPermissionGranted = cameraPermissionGranted,
            activePreviewConfig = activePreviewConfig,
            request = request,
            source = "nav-host"
        )
        // This is called even when handleConfigApprovalRequest returned early for an already
        // answered timestamp, so the holder clears its request in every case that gets past the
        // two checks above.
        onConfigRequestHandled()
    }

    // Binds the preview to the chosen lens; without a camera (Robolectric) the failure is only logged.
    LaunchedEffect(cameraPermissionGranted.value, lensFacing.value, previewView.value) {
        val view = previewView.value ?: return@LaunchedEffect
        if (!cameraPermissionGranted.value) return@LaunchedEffect
        // The outer runCatching covers getInstance. The inner one is needed because the listener
        // runs later on the main executor, outside the outer try.
        runCatching {
            val providerFuture = ProcessCameraProvider.getInstance(context)
            providerFuture.addListener({
                runCatching {
                    val provider = providerFuture.get()
                    // Setting the surface provider routes camera frames into the PreviewView,
                    // which is also what remoteCameraFrameSource reads snapshots from.
                    val preview = Preview.Builder().build().also { it.surfaceProvider = view.surfaceProvider }
                    // unbindAll comes before binding, so a lens switch replaces the old preview
                    // instead of binding a second camera to the same lifecycle.
                    provider.unbindAll()
                    provider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.Builder().requireLensFacing(lensFacing.value).build(),
                        preview
                    )
                }.onFailure { AppLogUtils.e("REMOTE_CAMERA", "bind camera failed", it) }
            }, ContextCompat.getMainExecutor(context))
        }.onFailure { AppLogUtils.e("REMOTE_CAMERA", "camera provider unavailable", it) }
    }

    // Frame loop: while the device streams and allows it, one snapshot at a time is encoded and sent.
    LaunchedEffect(Unit) {
        // The loop ends when the effect is cancelled as the screen leaves composition, or when
        // screenAlive is cleared.
        while (isActive && screenAlive.get()) {
            // With no config the interval is 100 ms, and anything lower than 33 is raised to 33.
            // For example, packetIntervalMs 20 gives 33 and 200 stays 200.
            val interval = (activePreviewConfig.value?.packetIntervalMs ?: 100).coerceAtLeast(33).toLong()
            // Frames are sent only when sending is enabled and no earlier frame still holds the
            // gate.
            if (frameSendingEnabled.get() && frameSending.compareAndSet(false, true)) {
                val snapshot = remoteCameraFrameSource(previewView.value)
                val config = activePreviewConfig.value
                if (snapshot == null) {
                    frameSending.set(false)
                } else {
                    // Scaling happens only when both config dimensions are positive. A 640x480
                    // config rescales every snapshot, while a width of 0 sends the snapshot at its
                    // own size.
                    val sized = if (config != null && config.width > 0 && config.height > 0) {
                        Bitmap.createScaledBitmap(snapshot, config.width, config.height, true)
                    } else {
                        snapshot
                    }
                    val jpeg = encodePreviewJpeg(sized)
                    // This copy is kept as the capture fallback when startCountdownCapture cannot
                    // take a fresh snapshot.
                    latestPreviewJpeg.set(jpeg)
                    // Only the send moves to the IO scope. Snapshot, scaling and encoding run in
                    // this effect's coroutine.
                    frameSendScope.launch {
                        sendPreviewFrame(screenAlive, frameSendingEnabled, frameSending, jpeg, firstFrameSent, pageOpenedAt)
                    }
                }
            }
            // The loop waits even when no frame was sent, so a busy gate or disabled sending does
            // not turn the loop into a spin.
            delay(interval)
        }
    }

    // Sending is disabled before popBackStack, so the loop stops producing frames right away,
    // before disposal. The trailing Unit gives the lambda the () -> Unit type that BackHandler and
    // clickable expect.
    val leave = {
        frameSendingEnabled.set(false)
        controller.popBackStack()
        Unit
    }
    BackHandler(onBack = leave)

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The factory stores the created view in state. That state is a key of the camera-binding
        // effect, so binding starts once the view exists.
        AndroidView(
            factory = { PreviewView(it).also { view -> previewView.value = view } },
            modifier = Modifier.fillMaxSize()
        )
        // Shows whatever previewBitmap holds; startCountdownCapture sets it to the photo just
        // captured.
        previewBitmap.value?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.align(Alignment.BottomStart).padding(16.dp, 120.dp).size(72.dp)
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_back),
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(28.dp).clickable(onClick = leave)
            )
            // The title appends the enum name of the current preview state.
            Text(
                text = "${stringResource(R.string.remote_camera)} · ${previewState.value.name}",
                color = Color.White,
                modifier = Modifier.padding(start = 12.dp)
            )
        }
        // The animations are keyed on seconds, so each new number restarts at alpha 0 and scale
        // 1.6. Alpha runs in a child coroutine so that both animate at the same time.
        countdown.value?.let { seconds ->
            val alpha = remember(seconds) { Animatable(0f) }
            val scale = remember(seconds) { Animatable(1.6f) }
            LaunchedEffect(seconds) {
                launch { animateCountdownAlpha(alpha) }
                animateCountdownScale(scale)
            }
            Text(
                text = seconds.toString(),
                color = Color.White,
                fontSize = 96.sp,
                modifier = Modifier.align(Alignment.Center).alpha(alpha.value).scale(scale.value)
            )
        }
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 40.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    painter = painterResource(
                        if (countdownButtonSeconds.value == 0) R.drawable.camera_icon_countdown_zero else R.drawable.camera_icon_countdown
                    ),
                    contentDescription = null,
                    tint = Color.Unspecified,
                    modifier = Modifier.size(48.dp).clickable {
                        // indexOf gives -1 for a value outside the list, which makes next 0. From
                        // 10 the index is 3, so next is 4, 4 % 4 is 0, and the choice wraps to 0;
                        // from 5 it goes to 10.
                        val next = COUNTDOWN_CHOICES.indexOf(countdownButtonSeconds.value) + 1
                        countdownButtonSeconds.value = COUNTDOWN_CHOICES[next % COUNTDOWN_CHOICES.size]
                    }
                )
                Text(text = "${countdownButtonSeconds.value}s", color = Color.White)
            }
            Icon(
                painter = painterResource(R.drawable.camera_icon_take_click),
                contentDescription = null,
                tint = Color.Unspecified,
                modifier = Modifier.size(72.dp).clickable {
                    // The seconds are read at tap time. The device sync is launched on its own, so
                    // the local countdown starts without waiting for the device.
                    val seconds = countdownButtonSeconds.value
                    // The device shows the same countdown as the phone.
                    scope.launch { LeManager.syncPhotoCountdown(seconds) }
                    startCountdownCapture(
                        scope, countdown, captureInFlight, latestPreviewJpeg, context, previewView, previewBitmap, seconds
                    )
                }
            )
            Icon(
                painter = painterResource(R.drawable.camera_icon_switch_def),
                contentDescription = null,
                tint = Color.Unspecified,
                modifier = Modifier.size(48.dp).clickable {
                    // The local lens flips right away, which rebinds through the lensFacing key of
                    // the camera effect. switchCamera then runs in a coroutine.
                    switchLocalCamera(lensFacing)
                    scope.launch { switchCamera(context) }
                }
            )
        }
    }
}

/** Lets SDK callbacks land nowhere once the screen is gone. */
internal class RemoteCameraNoopPhotoPreviewDelegate : PhotoPreviewDelegate

/**
 * Unbinds every use case from the process camera provider once the provider is ready on the main
 * executor. A failure inside the listener is dropped by the inner runCatching; only a failure in
 * getInstance is logged.
 */
internal fun unbindRemoteCameraUseCases(context: Context) {
    runCatching {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            runCatching { providerFuture.get().unbindAll() }
        }, ContextCompat.getMainExecutor(context))
    }.onFailure { AppLogUtils.e("REMOTE_CAMERA", "unbind camera failed", it) }
}

/**
 * The angle is stored in tenths of a degree, so 905 prints as "rotation=90.5°".
 */
internal fun formatPhotoPreviewRotation(config: PhotoPreviewConfig): String =
    "rotation=${config.rotationAngleTenths / 10f}°"

/**
 * Answers a config approval: accepted only with camera permission and JPEG frames, otherwise
 * rejected. The same request (same time stamp) is answered once, whichever path brings it.
 */
internal suspend fun handleConfigApprovalRequest(
    pageOpenedAt: Long,
    handledConfigRequestAtMs: MutableState<Long>,
    previewStartHandled: MutableState<Boolean>,
    cameraPermissionGranted: MutableState<Boolean>,
    activePreviewConfig: MutableState<PhotoPreviewConfig?>,
    request: PhotoPreviewRequest.ConfigApprovalRequested,
    source: String,
) {
    if (handledConfigRequestAtMs.value == request.requestedAtMs) return
    // The request is marked handled before respond, so a failed answer is not tried again for the
    // same timestamp.
    handledConfigRequestAtMs.value = request.requestedAtMs
    // Acceptance needs both permission and the JPEG format. Permission is checked first for the
    // reason, so a missing permission reports "no camera permission" even when the format is also
    // wrong.
    val accept = cameraPermissionGranted.value && request.config.dataFormat == PhotoPreviewDataFormat.JPEG
    val decision = if (accept) {
        PhotoPreviewConfigDecision.Accept
    } else {
        PhotoPreviewConfigDecision.Reject(if (cameraPermissionGranted.value) "unsupported format" else "no camera permission")
    }
    AppLogUtils.d(
        "REMOTE_CAMERA",
        "config approval source=$source decision=$decision ${formatPhotoPreviewRotation(request.config)} +${System.currentTimeMillis() - pageOpenedAt}ms"
    )
    // The config and the preview-start flag are stored only when an accept is delivered
    // successfully; a reject or a failed delivery leaves them unchanged.
    request.respond(decision)
        .onSuccess {
            if (accept) {
                activePreviewConfig.value = request.config
                previewStartHandled.value = true
            }
        }
        .onFailure { AppLogUtils.e("REMOTE_CAMERA", "config approval answer failed", it) }
}

/**
 * Counts [seconds] down on screen, then saves the current preview frame (or the last JPEG sent) to
 * the gallery and shows it as the thumbnail. A capture already running ignores new requests.
 */
internal fun startCountdownCapture(
    scope: CoroutineScope,
    countdown: MutableState<Int?>,
    captureInFlight: MutableState<Boolean>,
    latestPreviewJpeg: AtomicReference<ByteArray?>,
    context: Context,
    previewView: MutableState<PreviewView?>,
    previewBitmap: MutableState<ImageBitmap?>,
    seconds: Int,
) {
    // The flag is set on the caller's thread before launching, so a second tap that comes before
    // the coroutine starts is still ignored.
    if (captureInFlight.value) return
    captureInFlight.value = true
    scope.launch {
        try {
            // For 3 seconds the screen shows 3, 2, 1, one second each. A value of 0 or less skips
            // the loop and captures at once.
            for (left in seconds downTo 1) {
                countdown.value = left
                delay(1000)
            }
            countdown.value = null
            // A fresh snapshot is preferred; the last JPEG the loop produced is used only when no
            // snapshot is available.
            val photo = remoteCameraFrameSource(previewView.value)?.let { encodePreviewJpeg(it) }
                ?: latestPreviewJpeg.get()
            if (photo == null) {
                // Returning here still runs the finally block, so the in-flight flag is cleared.
                Toast.makeText(context, context.getString(R.string.operation_failed), Toast.LENGTH_SHORT).show()
                return@launch
            }
            updateFrame(previewBitmap, photo)
            // The MediaStore write runs on IO, while the toasts stay in the launching scope.
            val saved = withContext(Dispatchers.IO) { savePhotoToGallery(context, photo) }
            Toast.makeText(
                context,
                context.getString(if (saved) R.string.operation_success else R.string.operation_failed),
                Toast.LENGTH_SHORT
            ).show()
        } finally {
            // The finally block also runs on cancellation, so leaving mid-countdown clears the
            // number and the guard.
            countdown.value = null
            captureInFlight.value = false
        }
    }
}

/**
 * Inserts a JPEG row under Pictures/RemoteCamera, named with the current millisecond. The result
 * is false when insert returns null, when no output stream opens, or when any step throws, which
 * is also logged.
 */
private fun savePhotoToGallery(context: Context, jpeg: ByteArray): Boolean = runCatching {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "remote_camera_${System.currentTimeMillis()}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/RemoteCamera")
    }
    val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: return@runCatching false
    context.contentResolver.openOutputStream(uri)?.use { it.write(jpeg) } != null
}.getOrElse {
    AppLogUtils.e("REMOTE_CAMERA", "save photo failed", it)
    false
}

/**
 * Any value other than LENS_FACING_BACK, the front lens included, becomes back.
 */
internal fun switchLocalCamera(lensFacing: MutableState<Int>) {
    lensFacing.value = if (lensFacing.value == CameraSelector.LENS_FACING_BACK) {
        CameraSelector.LENS_FACING_FRONT
    } else {
        CameraSelector.LENS_FACING_BACK
    }
}

/** Shows a JPEG frame; bytes that do not decode leave the current picture. */
internal fun updateFrame(previewBitmap: MutableState<ImageBitmap?>, frame: ByteArray) {
    // Decoding runs on the calling thread at full resolution; in startCountdownCapture that is the
    // scope's coroutine.
    BitmapFactory.decodeByteArray(frame, 0, frame.size)?.let { previewBitmap.value = it.asImageBitmap() }
}

/**
 * Quality runs from 0 to 100, with 80 as the default. The boolean result of compress is not
 * checked, so the bytes returned are whatever compress wrote to the stream.
 */
internal fun Bitmap.toJpegBytes(quality: Int = 80): ByteArray =
    java.io.ByteArrayOutputStream().use { out ->
        compress(Bitmap.CompressFormat.JPEG, quality, out)
        out.toByteArray()
    }
