/*
 * Lets the user take or pick a photo, crop it to the watch screen's proportions, keep it in a
 * short history and install it on the connected device as a custom dial. CustomDialScreen holds
 * the shared Compose state (history list, selection, install flag, progress and job) and passes
 * those state objects into top-level helpers that change them. An album image goes through UCrop
 * and a camera shot through PictureSelector; both reach addSelectedImagePath, which puts the image
 * first in the history and saves the list to SharedPreferences. installCustomDial reads the
 * selected image, rotates it 90° clockwise, checks it against the device's dial size budget and
 * streams it through LeManager while a blocking dialog shows progress. The screen size used for
 * cropping and transfer comes from resolveCustomDialScreenSize and is recomputed whenever device
 * info or type changes.
 */
package com.mivetec.hub.screen.dial

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import coil3.compose.AsyncImage
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.engine.CropFileEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.ixreno.core.LeManager
import com.mivetec.core.model.DeviceInfoModel
import com.mivetec.core.model.OtaDeviceErrorException
import com.mivetec.core.model.OtaProtocolException
import com.mivetec.core.model.OtaTransferIncompleteException
import com.mivetec.core.model.OtaTransferTimeoutException
import com.mivetec.core.model.WallpaperInvalidParDataException
import com.mivetec.core.model.WallpaperPackageTooLargeException
import com.mivetec.core.model.WallpaperParConfig
import com.mivetec.core.model.WallpaperParConverterUnavailableException
import com.mivetec.core.model.WallpaperScreenSize
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.yalantis.ucrop.UCrop
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.ArrayList
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import android.graphics.Color as AndroidColor

/**
 * Finds the first WIDTHxHEIGHT pair in a device string, each side 2 to 4 digits, joined by x, X or
 * × with optional whitespace; "Band 240 × 296 Pro" gives groups 240 and 296.
 */
private val CUSTOM_DIAL_SIZE_PATTERN = Regex("""(\d{2,4})\s*[xX×]\s*(\d{2,4})""")
private const val CUSTOM_DIAL_HISTORY_PREFS = "custom_dial_history"
private const val CUSTOM_DIAL_HISTORY_KEY = "images"
private const val CUSTOM_DIAL_HISTORY_SEPARATOR = "\n"
/**
 * Maximum number of history entries, enforced when adding, loading, saving and rendering, so a
 * 13th image pushes the oldest one out.
 */
private const val CUSTOM_DIAL_HISTORY_LIMIT = 12
/**
 * Multiplier on the screen's pixel size for the largest crop UCrop may output; a 240x296 screen
 * allows up to 888 by 720 before rotation.
 */
private const val CUSTOM_DIAL_CROP_OUTPUT_SCALE = 3

/**
 * Root composable: keeps all screen state in remember blocks so it survives recomposition, wires
 * three activity-result launchers (crop, album pick, camera permission) and renders the preview,
 * install button, history and source sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomDialScreen(navController: NavController) {
    val context = LocalContext.current
    // Null when the context is not an Activity; the crop and camera helpers then show a toast
    // instead of launching anything.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    // History is read from preferences only on first composition; later edits go to this list and
    // are written back through saveCustomDialHistory.
    val images = remember { mutableStateListOf<String>().apply { addAll(loadCustomDialHistory(context)) } }
    // Starts on the most recent history entry, or null when the history is empty, which shows the
    // "+" placeholder.
    val selectedImage = remember { mutableStateOf<String?>(images.firstOrNull()) }
    val showSourceSheet = remember { mutableStateOf(false) }
    val isInstalling = remember { mutableStateOf(false) }
    val installProgress = remember { mutableStateOf<Float?>(null) }
    // Holds the running install coroutine so it can be handed to the install handlers.
    val installJob = remember { mutableStateOf<Job?>(null) }
    val deviceInfo by LeManager.data.deviceInfo.collectAsState()
    val deviceType by LeManager.data.deviceType.collectAsState()
    // Keyed on both flows so a reconnect or a device change re-derives the crop ratio and the
    // transfer size.
    val screenSize = remember(deviceInfo, deviceType) {
        resolveCustomDialScreenSize(deviceInfo, deviceType)
    }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Moves path to the front, removing any earlier copy so the list holds no duplicates, selects
    // it, trims from the tail down to the limit and saves; re-adding the third entry makes it the
    // first without changing the count.
    fun addSelectedImagePath(path: String?) {
        if (path.isNullOrBlank()) return
        images.remove(path)
        images.add(0, path)
        selectedImage.value = path
        while (images.size > CUSTOM_DIAL_HISTORY_LIMIT) {
            images.removeAt(images.lastIndex)
        }
        saveCustomDialHistory(context, images)
        AppLogUtils.d("CustomDial", "selected image path=$path")
    }

    val cropLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                // A missing result intent is replaced by an empty one, so getOutput returns null
                // and the failure toast shows instead of a crash path.
                val croppedUri = UCrop.getOutput(result.data ?: Intent())
                if (croppedUri != null) {
                    addSelectedImagePath(croppedUri.toString())
                } else {
                    Toast.makeText(context, "图片裁剪失败", Toast.LENGTH_SHORT).show()
                }
            }

            // Crop errors show UCrop's own message when it has one; any other result code, such as
            // a cancel, is ignored.
            UCrop.RESULT_ERROR -> {
                val error = UCrop.getError(result.data ?: Intent())
                Toast.makeText(
                    context,
                    error?.localizedMessage ?: "图片裁剪失败",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }
    // Album picks go straight to UCrop; a null uri from a dismissed picker returns early, so
    // cropping only starts for a real image.
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        launchCustomDialCrop(
            activity = activity,
            context = context,
            screenSize = screenSize,
            launcher = cropLauncher,
            sourceUri = uri,
        )
    }
    // Only launched when the camera permission is missing; on grant the camera opens at once, on
    // denial a toast is shown.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            launchCameraCapture(activity, context, screenSize, images, selectedImage)
        } else {
            Toast.makeText(context, "Camera permission denied", Toast.LENGTH_SHORT).show()
        }
    }

    ColumnBackgroundDark(
        bottomBarShow = false,
        navActive = "home",
        navController = navController,
    ) {
        CenterAlignedTopAppBar(
            title = { CustomDialTitle() },
            modifier = Modifier.statusBarsPadding(),
            navigationIcon = {
                BackButtonLight(
                    navController = navController,
                    tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f),
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))

            // Read once per recomposition so the background choice and the image or placeholder
            // branch below agree.
            val currentImage = selectedImage.value
            // Preview takes 62% of the column width with the screen's crop ratio as its aspect
            // ratio, so the image is shown as it will be cut; tapping it opens the source sheet.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.62f)
                    .aspectRatio(screenSize.cropAspectRatio)
                    .clip(RoundedCornerShape(14.dp))
                    .then(
                        if (currentImage == null) {
                            Modifier.background(MaterialTheme.colorScheme.surface.copy(alpha = 0.92f))
                        } else {
                            Modifier
                        },
                    )
                    .clickable { showSourceSheet.value = true },
                contentAlignment = Alignment.Center,
            ) {
                if (currentImage != null) {
                    AsyncImage(
                        model = currentImage,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text(
                        text = "+",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                        fontSize = 44.sp,
                        fontWeight = FontWeight.Light,
                    )
                }
            }

            Spacer(Modifier.height(18.dp))
            // Disabled while isInstalling is true; the click handler is built from the same state
            // objects the install code reads and writes.
            Button(
                onClick = CustomDialInstallAction(
                    context, scope, selectedImage, isInstalling, screenSize, installProgress, installJob
                ),
                modifier = Modifier
                    .width(136.dp)
                    .height(42.dp),
                enabled = !isInstalling.value,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF0878E7),
                    contentColor = Color.White,
                ),
                contentPadding = PaddingValues(0.dp),
            ) {
                CustomDialButtonLabel()
            }

            // The history section is left out entirely while the list is empty.
            if (images.isNotEmpty()) {
                Spacer(Modifier.height(26.dp))
                CustomDialHistorySection(
                    images = images,
                    selectedImage = selectedImage.value,
                    imageAspectRatio = screenSize.cropAspectRatio,
                    onSelectImage = SelectHistoryImageAction(selectedImage),
                    onDeleteImage = DeleteHistoryImageAction(images, selectedImage, context),
                )
            }
        }
    }

    // Each action hides the sheet before launching, so it is not left open behind the picker or
    // the camera.
    if (showSourceSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { showSourceSheet.value = false },
            sheetState = sheetState,
            shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
            containerColor = Color(0xFF1C1C1E),
            dragHandle = null,
        ) {
            CustomDialSourceAction(stringResource(R.string.dial_custom_camera)) {
                showSourceSheet.value = false
                launchCameraWithPermission(
                    context = context,
                    permissionLauncher = cameraPermissionLauncher,
                    activity = activity,
                    screenSize = screenSize,
                    images = images,
                    selectedImage = selectedImage,
                )
            }
            CustomDialSourceAction(stringResource(R.string.dial_custom_album)) {
                showSourceSheet.value = false
                launchAlbumPicker(pickLauncher)
            }
            // Thin black bar separating the two image sources from the cancel row.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .background(Color.Black),
            )
            CustomDialSourceAction(stringResource(R.string.cancel)) {
                showSourceSheet.value = false
            }
        }
    }

    // The dialog is shown for as long as isInstalling is true; a null progress is drawn as 0 until
    // the first update arrives.
    if (isInstalling.value) {
        CustomDialInstallProgressDialog(
            progress = installProgress.value ?: 0f,
        )
    }
}

@Composable
private fun CustomDialTitle() {
    Text(stringResource(R.string.dial_custom_title))
}

@Composable
private fun CustomDialButtonLabel() {
    Text(stringResource(R.string.dial_install))
}

/**
 * Restricts the system photo picker to images; the chosen uri goes to pickLauncher's callback.
 */
private fun launchAlbumPicker(
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/**
 * Opens the camera directly when CAMERA is already granted, otherwise asks for it and leaves
 * opening the camera to cameraPermissionLauncher's callback after a grant.
 */
private fun launchCameraWithPermission(
    context: Context,
    permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    activity: Activity?,
    screenSize: CustomDialScreenSize,
    images: SnapshotStateList<String>,
    selectedImage: MutableState<String?>,
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        launchCameraCapture(activity, context, screenSize, images, selectedImage)
    } else {
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }
}

/**
 * Camera capture goes through PictureSelector with its own crop engine sized from the screen, so
 * camera shots do not use the UCrop launcher that album images use; the chosen photo reaches the
 * history through handleCameraResult.
 */
private fun launchCameraCapture(
    activity: Activity?,
    context: Context,
    screenSize: CustomDialScreenSize,
    images: SnapshotStateList<String>,
    selectedImage: MutableState<String?>,
) {
    val safeActivity = activity ?: run {
        Toast.makeText(context, context.getString(R.string.unable_get_activity), Toast.LENGTH_SHORT).show()
        return
    }
    val resultCallback = object : OnResultCallbackListener<LocalMedia> {
        override fun onResult(result: ArrayList<LocalMedia>) {
            handleCameraResult(images, selectedImage, context, result)
        }

        // Cancelling capture leaves the history and the selection unchanged.
        override fun onCancel() = Unit
    }
    PictureSelector.create(safeActivity)
        .openCamera(SelectMimeType.ofImage())
        .setCropEngine(
            PictureSelectorUCropEngine(
                screenWidth = screenSize.width,
                screenHeight = screenSize.height,
            ) as CropFileEngine,
        )
        .forResultActivity(resultCallback)
}

/**
 * Only the first returned item is used; availablePath is preferred, media.path is the fallback
 * when it is null or blank, and an empty result or a blank path changes nothing.
 */
private fun handleCameraResult(
    images: SnapshotStateList<String>,
    selectedImage: MutableState<String?>,
    context: Context,
    result: ArrayList<LocalMedia>,
) {
    val media = result.firstOrNull() ?: return
    val path = media.availablePath.takeIf { !it.isNullOrBlank() } ?: media.path
    if (!path.isNullOrBlank()) {
        addSelectedImagePath(images, selectedImage, context, path)
    }
}

/**
 * Same ordering and trimming rules as the local helper in CustomDialScreen, but it takes the state
 * objects as parameters so callbacks outside the composable can use it.
 */
private fun addSelectedImagePath(
    images: SnapshotStateList<String>,
    selectedImage: MutableState<String?>,
    context: Context,
    path: String?,
) {
    if (path.isNullOrBlank()) return
    images.remove(path)
    images.add(0, path)
    selectedImage.value = path
    while (images.size > CUSTOM_DIAL_HISTORY_LIMIT) {
        images.removeAt(images.lastIndex)
    }
    saveCustomDialHistory(context, images)
    AppLogUtils.d("CustomDial", "selected image path=$path")
}

/**
 * Builds a UCrop intent with a locked aspect ratio and launches it through the crop launcher,
 * whose callback adds the output file to the history.
 */
private fun launchCustomDialCrop(
    activity: Activity?,
    context: Context,
    screenSize: CustomDialScreenSize,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    sourceUri: Uri,
) {
    val safeActivity = activity ?: run {
        Toast.makeText(context, context.getString(R.string.unable_get_activity), Toast.LENGTH_SHORT).show()
        return
    }
    // A timestamped name in the cache directory gives each crop its own file, so a new crop does
    // not overwrite an image that an older history entry points at.
    val destinationUri = Uri.fromFile(
        File(
            context.cacheDir,
            "custom_dial_crop_${System.currentTimeMillis()}.jpg",
        ),
    )
    // The crop is taken sideways (height by width) because the image is rotated 90° before install.
    val maxWidth = screenSize.height * CUSTOM_DIAL_CROP_OUTPUT_SCALE
    // For a 240x296 screen this allows 888 by 720 pixels, which becomes 720 by 888 after
    // rotateCustomDialImageClockwise90 runs during install.
    val maxHeight = screenSize.width * CUSTOM_DIAL_CROP_OUTPUT_SCALE
    // JPEG at quality 95, bottom controls hidden and free-style cropping off, so the user cannot
    // change the crop ratio.
    val options = UCrop.Options().apply {
        setCompressionFormat(Bitmap.CompressFormat.JPEG)
        setCompressionQuality(95)
        setHideBottomControls(true)
        setFreeStyleCropEnabled(false)
        setToolbarTitle("裁剪图片")
        setToolbarColor(AndroidColor.BLACK)
        setStatusBarColor(AndroidColor.BLACK)
        setToolbarWidgetColor(AndroidColor.WHITE)
        setDimmedLayerColor(AndroidColor.parseColor("#99000000"))
        setCropFrameColor(AndroidColor.WHITE)
        setCropGridColor(AndroidColor.parseColor("#80FFFFFF"))
        setRootViewBackgroundColor(AndroidColor.BLACK)
    }
    // The ratio is height to width, e.g. 296:240 for a 240x296 screen, matching the sideways crop
    // and the maximum size above.
    val intent = UCrop.of(sourceUri, destinationUri)
        .withAspectRatio(screenSize.height.toFloat(), screenSize.width.toFloat())
        .withMaxResultSize(maxWidth, maxHeight)
        .withOptions(options)
        .getIntent(safeActivity)
    launcher.launch(intent)
}

/**
 * Only changes the selection; unlike adding an image, it leaves the history order as it is.
 */
internal fun selectHistoryImage(
    selectedImage: MutableState<String?>,
    image: String,
) {
    selectedImage.value = image
}

/**
 * If the removed entry was selected, the selection falls back to the newest remaining entry, or
 * null once the list is empty; the list is then saved.
 */
internal fun deleteHistoryImage(
    images: SnapshotStateList<String>,
    selectedImage: MutableState<String?>,
    context: Context,
    image: String,
) {
    images.remove(image)
    if (selectedImage.value == image) {
        selectedImage.value = images.firstOrNull()
    }
    saveCustomDialHistory(context, images)
}

/**
 * Full-width, 56dp tall tappable row used for each choice in the source sheet.
 */
@Composable
private fun CustomDialSourceAction(
    text: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = Color.White, fontSize = 16.sp)
    }
}

/**
 * Shows a heading, a fading underline and a wrapping grid of thumbnails; take() caps rendering at
 * the history limit even if a longer list is passed.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CustomDialHistorySection(
    images: List<String>,
    selectedImage: String?,
    imageAspectRatio: Float,
    onSelectImage: (String) -> Unit,
    onDeleteImage: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.dial_custom_history),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = MaterialTheme.typography.titleSmall.fontSize,
            fontWeight = FontWeight.Bold,
        )
        Box(
            modifier = Modifier
                .padding(top = 4.dp)
                .width(168.dp)
                .height(2.dp)
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            MaterialTheme.colorScheme.primary,
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.22f),
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.0f),
                        ),
                    ),
                ),
        )
        Box(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.78f))
                .padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                images.take(CUSTOM_DIAL_HISTORY_LIMIT).forEach { image ->
                    CustomDialHistoryItem(
                        image = image,
                        selected = image == selectedImage,
                        aspectRatio = imageAspectRatio,
                        onSelect = { onSelectImage(image) },
                        onDelete = { onDeleteImage(image) },
                    )
                }
            }
        }
    }
}

/**
 * The thumbnail is 48dp tall and 48dp times the ratio wide (about 39dp for 0.81); the outer box is
 * 8dp larger each way, with 4dp top and end padding, leaving room for the delete badge over the
 * top-right corner.
 */
@Composable
private fun CustomDialHistoryItem(
    image: String,
    selected: Boolean,
    aspectRatio: Float,
    onSelect: () -> Unit,
    onDelete: () -> Unit,
) {
    val thumbHeight = 48.dp
    val thumbWidth = thumbHeight * aspectRatio
    Box(
        modifier = Modifier
            .size(width = thumbWidth + 8.dp, height = thumbHeight + 8.dp)
            .padding(top = 4.dp, end = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        AsyncImage(
            model = image,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .size(width = thumbWidth, height = thumbHeight)
                .clip(RoundedCornerShape(8.dp))
                .border(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) MaterialTheme.colorScheme.primary else LocalExtendedColors.current.cardArrowIconColor,
                    shape = RoundedCornerShape(8.dp),
                )
                .clickable(onClick = onSelect),
            contentScale = ContentScale.Crop,
        )
        // Round 18dp delete badge shifted 1dp right and 1dp up; tapping it runs onDelete for this
        // image.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 1.dp, y = (-1).dp)
                .size(18.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(Color(0xCC000000))
                .border(
                    width = 1.dp,
                    color = Color.White.copy(alpha = 0.65f),
                    shape = RoundedCornerShape(9.dp),
                )
                .clickable(onClick = onDelete),
            contentAlignment = Alignment.Center,
        ) {
            // Two strokes from corner to corner draw the X.
            Canvas(modifier = Modifier.size(8.dp)) {
                val strokeWidth = 1.6.dp.toPx()
                drawLine(
                    color = Color.White,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, size.height),
                    strokeWidth = strokeWidth,
                    cap = StrokeCap.Round,
                )
                drawLine(
                    color = Color.White,
                    start = Offset(size.width, 0f),
                    end = Offset(0f, size.height),
                    strokeWidth = strokeWidth,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

/**
 * Modal progress dialog that back and outside taps cannot close; it goes away only when the caller
 * stops composing it.
 */
@Composable
private fun CustomDialInstallProgressDialog(progress: Float) {
    // Clamped to 0..1 so fillMaxWidth gets a valid fraction; 1.2 draws a full bar and -0.1 an
    // empty one.
    val safeProgress = progress.coerceIn(0f, 1f)
    val backgroundColor = MaterialTheme.colorScheme.surface
    val textColor = MaterialTheme.colorScheme.onSurface
    val iconColor = MaterialTheme.colorScheme.primary
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 40.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(backgroundColor)
                .padding(horizontal = 42.dp, vertical = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CustomDialDownloadIcon(color = iconColor)
            Spacer(Modifier.height(22.dp))
            Text(
                text = "正在安装表盘",
                color = textColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(28.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.14f)),
            ) {
                // The inner bar's width is the progress fraction of the track, so 0.4 fills 40%.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(safeProgress)
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.55f)),
                )
            }
        }
    }
}

/**
 * Draws three overlapping circles and a rounded rectangle in the icon colour as one filled cloud
 * shape, then a white downward arrow on top; every coordinate is a fraction of the 146x86dp
 * canvas.
 */
@Composable
private fun CustomDialDownloadIcon(color: Color) {
    Canvas(modifier = Modifier.size(width = 146.dp, height = 86.dp)) {
        val w = size.width
        val h = size.height
        drawCircle(
            color = color,
            radius = h * 0.31f,
            center = Offset(w * 0.32f, h * 0.56f),
        )
        drawCircle(
            color = color,
            radius = h * 0.43f,
            center = Offset(w * 0.52f, h * 0.42f),
        )
        drawCircle(
            color = color,
            radius = h * 0.34f,
            center = Offset(w * 0.72f, h * 0.57f),
        )
        drawRoundRect(
            color = color,
            topLeft = Offset(w * 0.20f, h * 0.48f),
            size = Size(width = w * 0.64f, height = h * 0.36f),
            cornerRadius = CornerRadius(x = h * 0.18f, y = h * 0.18f),
        )
        // The shaft spans 43% to 57% of the width and 34% to 62% of the height, then widens to a
        // head from 30% to 70% whose tip is at 82% of the height.
        val arrow = Path().apply {
            moveTo(w * 0.43f, h * 0.34f)
            lineTo(w * 0.57f, h * 0.34f)
            lineTo(w * 0.57f, h * 0.62f)
            lineTo(w * 0.70f, h * 0.62f)
            lineTo(w * 0.50f, h * 0.82f)
            lineTo(w * 0.30f, h * 0.62f)
            lineTo(w * 0.43f, h * 0.62f)
            close()
        }
        drawPath(path = arrow, color = Color.White)
    }
}

/**
 * Tries the product name, then the device type for a WIDTHxHEIGHT pattern, then a known-model
 * match, and falls back to 240x296, so a size is always returned.
 */
private fun resolveCustomDialScreenSize(
    deviceInfo: DeviceInfoModel,
    deviceType: String?,
): CustomDialScreenSize {
    return parseCustomDialScreenSize(deviceInfo.productName)
        ?: parseCustomDialScreenSize(deviceType)
        ?: knownCustomDialScreenSize(deviceInfo, deviceType)
        ?: CustomDialScreenSize(240, 296)
}

private fun parseCustomDialScreenSize(value: String?): CustomDialScreenSize? {
    // A null value becomes an empty string, which has no match, so null input returns null.
    val match = CUSTOM_DIAL_SIZE_PATTERN.find(value.orEmpty()) ?: return null
    val width = match.groupValues[1].toIntOrNull() ?: return null
    val height = match.groupValues[2].toIntOrNull() ?: return null
    // The groups hold only digits, so neither side can be negative; this rejects zero, e.g.
    // "00x296" gives width 0 and null.
    return if (width <= 0 || height <= 0) {
        null
    } else {
        CustomDialScreenSize(width = width, height = height)
    }
}

/**
 * Joins the non-null identity fields with | in upper case and looks for the substring "569"; a
 * null product name, product id 569 and a null device type give "569" and a 240x296 size.
 */
private fun knownCustomDialScreenSize(
    deviceInfo: DeviceInfoModel,
    deviceType: String?,
): CustomDialScreenSize? {
    val identity = listOfNotNull(
        deviceInfo.productName,
        deviceInfo.productId?.toString(),
        deviceType,
    ).joinToString("|").uppercase(Locale.ROOT)
    return if ("569" in identity) {
        CustomDialScreenSize(width = 240, height = 296)
    } else {
        null
    }
}

/**
 * Checks the selection, reads and rotates the image and checks the size budget on the calling
 * thread, then starts the transfer in scope; each early exit shows a toast (except for the
 * isInstalling check) and changes no state.
 */
internal fun installCustomDial(
    context: Context,
    scope: CoroutineScope,
    selectedImage: MutableState<String?>,
    isInstalling: MutableState<Boolean>,
    screenSize: CustomDialScreenSize,
    installProgress: MutableState<Float?>,
    installJob: MutableState<Job?>,
) {
    val imagePath = selectedImage.value
    if (imagePath.isNullOrBlank()) {
        Toast.makeText(context, context.getString(R.string.dial_custom_select_first), Toast.LENGTH_SHORT).show()
        return
    }
    // Returns without a message when an install is already marked as running.
    if (isInstalling.value) return

    val imageBytes = readCustomDialImageBytes(context, imagePath) ?: run {
        Toast.makeText(context, "图片读取失败", Toast.LENGTH_SHORT).show()
        return
    }
    // Turns an 888x720 crop into 720x888 before it is sent; a decode or encode failure stops the
    // install here.
    val rotatedImageBytes = rotateCustomDialImageClockwise90(imageBytes) ?: run {
        Toast.makeText(context, "图片处理失败，请重新裁剪或更换图片", Toast.LENGTH_SHORT).show()
        return
    }
    val currentDeviceInfo = LeManager.data.deviceInfo.value
    // A missing or non-positive budget is treated as unknown capacity, so nothing is sent.
    val packageBudget = currentDeviceInfo.onlineDialMaxSize
    if (packageBudget == null || packageBudget <= 0L) {
        Toast.makeText(context, "未获取到设备表盘容量，请连接设备后重试", Toast.LENGTH_SHORT).show()
        return
    }
    // The raw JPEG must be strictly smaller than the budget: with a budget of 200000 bytes, a
    // 200000-byte image is rejected. The same budget is passed on as maxSize.
    if (rotatedImageBytes.size >= packageBudget) {
        Toast.makeText(context, "图片过大，请重新裁剪或更换图片", Toast.LENGTH_SHORT).show()
        return
    }

    val parConfig = wallpaperParConfigForPlatform(currentDeviceInfo.devicePlatform)
    // isInstalling and the progress reset are set inside the coroutine, and the Job is stored so
    // the completion and failure handlers can be given it.
    installJob.value = scope.launch {
        isInstalling.value = true
        installProgress.value = 0f
        // The transfer is a Flow: each emitted value goes to InstallProgressCollector,
        // onCompletion sees the end with or without a cause, and catch then receives any upstream
        // exception so it does not escape the coroutine.
        LeManager.transferWallpaperImage(
            imageData = rotatedImageBytes,
            screenSize = WallpaperScreenSize(
                width = screenSize.width,
                height = screenSize.height,
            ),
            config = parConfig,
            maxSize = packageBudget,
        )
            // Success resets the install state and shows the result; a failure is left to the
            // failure handler below (a PARAM_ERR after the full transfer still counts as success).
            .onCompletion { InstallSuccessHandler(context, isInstalling, installProgress, installJob)(this, it) }
            .catch { InstallFailureHandler(context, installProgress, isInstalling, installJob)(this, it) }
            .collect(InstallProgressCollector(installProgress))
    }
}

/**
 * Platform 256 turns the third flag (supportRotate) off; 257, any other value and null turn it on.
 * runAlpha and useFilter are on for every platform.
 */
private fun wallpaperParConfigForPlatform(devicePlatform: Int?): WallpaperParConfig =
    when (devicePlatform) {
        256 -> WallpaperParConfig(
            runAlpha = true,
            useFilter = true,
            supportRotate = false,
        )

        257 -> WallpaperParConfig(
            runAlpha = true,
            useFilter = true,
            supportRotate = true,
        )

        else -> WallpaperParConfig(
            runAlpha = true,
            useFilter = true,
            supportRotate = true,
        )
    }

/**
 * True only when progress is exactly 1f and the error code's text is PARAM_ERR; the same error at
 * 0.99 counts as a real failure.
 */
internal fun isCustomDialTransferredParamError(error: Throwable, progress: Float?): Boolean =
    progress == 1f &&
        error is OtaDeviceErrorException &&
        error.errorCode.toString() == "PARAM_ERR"

/**
 * Maps known conversion and transfer exceptions to user messages; when takes the first matching
 * branch, so order matters if these types are related, and any other error falls back to its own
 * message or a generic text.
 */
internal fun customDialInstallErrorMessage(error: Throwable): String =
    when (error) {
        is WallpaperPackageTooLargeException -> "表盘包过大，请更换图片后重试"
        is WallpaperInvalidParDataException -> "图片数据无效，请重新裁剪后重试"
        is WallpaperParConverterUnavailableException -> "表盘转换不可用，请稍后重试"
        is OtaDeviceErrorException -> "设备拒绝写入：${error.errorCode}"
        is OtaTransferTimeoutException -> "传输超时，请靠近设备后重试"
        is OtaTransferIncompleteException -> "传输未完成，请重试"
        is OtaProtocolException -> "传输协议异常，请重试"
        else -> error.message ?: "自定义表盘下发失败"
    }

/**
 * A missing key gives an empty list; stored text is split on newlines, blanks and duplicates are
 * dropped and at most 12 entries are kept, so "a\n\na\nb" loads as [a, b].
 */
private fun loadCustomDialHistory(context: Context): List<String> {
    val prefs = context.getSharedPreferences(CUSTOM_DIAL_HISTORY_PREFS, Context.MODE_PRIVATE)
    val raw = prefs.getString(CUSTOM_DIAL_HISTORY_KEY, null) ?: return emptyList()
    return raw
        .split(CUSTOM_DIAL_HISTORY_SEPARATOR)
        .filter { it.isNotBlank() }
        .distinct()
        .take(CUSTOM_DIAL_HISTORY_LIMIT)
}

/**
 * Writes the same cleaned form the loader reads, one entry per line; apply() updates the in-memory
 * preferences at once and writes to disk in the background.
 */
private fun saveCustomDialHistory(
    context: Context,
    images: List<String>,
) {
    context.getSharedPreferences(CUSTOM_DIAL_HISTORY_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(
            CUSTOM_DIAL_HISTORY_KEY,
            images
                .filter { it.isNotBlank() }
                .distinct()
                .take(CUSTOM_DIAL_HISTORY_LIMIT)
                .joinToString(CUSTOM_DIAL_HISTORY_SEPARATOR),
        )
        .apply()
}

private fun readCustomDialImageBytes(
    context: Context,
    imagePath: String,
): ByteArray? =
    runCatching {
        val uri = Uri.parse(imagePath)
        if (uri.scheme.isNullOrBlank()) {
            File(imagePath).takeIf { it.exists() && it.isFile }?.readBytes()
        } else {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }
    }.getOrNull()

/**
 * Decodes, rotates 90° clockwise with filtering, re-encodes as JPEG at quality 95 and frees both
 * bitmaps; undecodable bytes make the function return null directly, and any exception becomes
 * null through runCatching.
 */
private fun rotateCustomDialImageClockwise90(
    imageBytes: ByteArray,
): ByteArray? =
    runCatching {
        val source = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: return null
        val matrix = Matrix().apply { postRotate(90f) }
        val rotated = Bitmap.createBitmap(
            source,
            0,
            0,
            source.width,
            source.height,
            matrix,
            true,
        )
        ByteArrayOutputStream().use { output ->
            rotated.compress(Bitmap.CompressFormat.JPEG, 95, output)
            output.toByteArray()
        }.also {
            // createBitmap can hand back the source object itself, so the rotated bitmap is
            // recycled only when it is a separate object, which avoids recycling the same bitmap
            // twice.
            if (rotated !== source) rotated.recycle()
            source.recycle()
        }
    }.getOrNull()
