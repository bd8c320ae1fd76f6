/*
 * Collects a user's feedback and submits it to the server, with up to three picked images and,
 * optionally, a zip of recent app log files. FeedbackScreen holds the form state and decides when
 * to ask for login, when to ask about logs, and when to submit. doSubmitFeedback runs the upload
 * sequence in the screen's coroutine scope. It uploads each image in turn, then uploads the log
 * zip built by uploadLogFiles if requested, then posts one JSON body that holds the returned URLs.
 * Every failing step shows a toast and stops the submission. The helpers around it turn loosely
 * typed response data into plain strings.
 */
package com.mivetec.hub.screen.feedback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.BackButton
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import com.mivetec.hub.ui.conpenont.AppActionDialog
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.LoadingDialogRow
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.utils.AppPath
import com.mivetec.hub.utils.LoginHelper
import com.mivetec.hub.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream


/**
 * Compose screen that owns every piece of form state, so the state lasts only while this
 * composable stays in the composition. The `submitting` flag is shared with doSubmitFeedback
 * through the onSubmitting callback and drives both the button's enabled state and the loading
 * dialog.
 */
@Composable
fun FeedbackScreen(navController: NavController) {
    val context = LocalContext.current
    // The cast throws ClassCastException when the composition's context is not an Activity, so the
    // screen must be hosted directly in an Activity.
    val activity = context as Activity
    var feedbackText by remember { mutableStateOf("") }
    var contactText by remember { mutableStateOf("") }
    // Snapshot-state list, so adding a picked image recomposes the LazyRow that shows the
    // thumbnails.
    val imageUris = remember { mutableStateListOf<Uri>() }
    var shareLog by remember { mutableStateOf(false) }
    var showSuccessDialog by remember { mutableStateOf(false) }
    val toastRequired = stringResource(R.string.feedback_toast_required)
    val toastMaxImages = stringResource(R.string.feedback_toast_max_images)
    val logUploadFailed = stringResource(R.string.feedback_log_upload_failed)
    val scope = rememberCoroutineScope()

    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(),
            onResult = { uri ->
                uri?.let {
                    // Caps the selection at three: picks arrive while the size is 0, 1 and 2, and
                    // a fourth pick only shows the max-images toast; a cancelled picker returns
                    // null and changes nothing.
                    if (imageUris.size < 3) imageUris.add(it)
                    else Toast.makeText(context, toastMaxImages, Toast.LENGTH_LONG).show()
                }
            })
    val operationFailed = stringResource(R.string.operation_failed)

    val operationSuccess = stringResource(R.string.operation_success)

    // Empty until the LaunchedEffect below fills it; the submit handler treats an empty token as
    // not logged in.
    var token by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }

    // Keyed on Unit, so the stored token is read once when the screen first composes, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        token = UserStore.getToken(context)
    }

    val isDarkTheme = ExtendedTheme.isDarkTheme()
    // The dark theme uses the surface colour at 80% alpha and the light theme uses white; the same
    // colour backs both the feedback box and the contact field.
    val dynamicLessonFieldColor =
        if (isDarkTheme) {
            MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)
        } else {
            Color.White
        }
    ColumnBackgroundDark(
        navController = navController,
    ) {
        CenterAlignedTopAppBar(
            title = FeedbackScreenContent.feedbackTitleText,
            navigationIcon = {
                BackButton(navController)
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 反馈标题
            Row(
                modifier = Modifier.padding(top = 32.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.feedback_section_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Medium,
                    fontSize = MaterialTheme.typography.titleMedium.fontSize
                )
                Text(
                    text = "*",
                    color = Color.Red,
                    fontWeight = FontWeight.Medium,
                    fontSize = 16.sp
                )
            }
            // 反馈输入框
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(dynamicLessonFieldColor, RoundedCornerShape(16.dp))
            ) {
                OutlinedTextField(
                    value = feedbackText, onValueChange = { feedbackText = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 120.dp),
                    placeholder = FeedbackScreenContent.feedbackPlaceholderText,
                    maxLines = 6,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                    ),
                )
                // Shows only the current length against 300; for example, 42 typed characters read
                // as "42/300".
                Text(
                    text = "${feedbackText.length}/300",
                    modifier = Modifier
                        .align(Alignment.End)
                        .padding(end = 12.dp, bottom = 8.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 10.sp
                )
            }

            // 上传图片标题
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.feedback_upload_images),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.W500,
                fontSize = MaterialTheme.typography.titleMedium.fontSize
            )

            // 图片上传区域
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The first LazyRow item is always the upload tile; tapping it opens the system
                // photo picker limited to images, and the result goes to the launcher's callback
                // above.
                item {
                    Box(
                        modifier = Modifier.size(78.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // 上传图标
                        Icon(
                            painter = painterResource(R.drawable.con_icon_photo_upload),
                            contentDescription = null,
                            modifier = Modifier
                                .size(60.dp)
                                .clickable {
                                    launcher.launch(
                                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                    )
                                },
                            tint = Color.Unspecified,
                        )
                    }
                }
                // Adds one item per picked Uri after the upload tile, passing the shared list
                // together with the item's index.
                itemsIndexed(imageUris) { index, _ ->
                    ImageItemContent(imageUris, imageUris)(this, index)
                }
            }

            // 联系方式
            Text(
                text = stringResource(R.string.feedback_contact_title),
                modifier = Modifier.padding(start = 0.dp, top = 16.dp, end = 0.dp, bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
                fontSize = 16.sp
            )
            OutlinedTextField(
                value = contactText, onValueChange = { contactText = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = FeedbackScreenContent.contactPlaceholderText,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                maxLines = 1,
                shape = RoundedCornerShape(24),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = dynamicLessonFieldColor,
                    unfocusedContainerColor = dynamicLessonFieldColor,
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent,
                ),
            )

            // 提交按钮
            Spacer(modifier = Modifier.height(16.dp))
            // Checks run in order: a submit already in flight is ignored; a missing token starts
            // login instead; blank text shows the required toast. Only when all of these pass does
            // the log-sharing question dialog open, and the actual submit starts from that dialog.
            Button(
                onClick = {
                    if (submitting) return@Button

                    if (token.isEmpty()) {
                        // Hands off to the login flow and returns without submitting, so the user
                        // has to tap submit again afterwards.
                        LoginHelper.login(
                            activity,
                            context,
                            scope,
                            navController,
                        )
                        return@Button
                    }
                    if (feedbackText.isBlank()) {
                        return@Button Toast.makeText(
                            context,
                            toastRequired,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Ask whether to attach the log files before submitting
                    showSuccessDialog = true
                },
                modifier = Modifier
                    .padding(top = 48.dp)
                    .align(Alignment.CenterHorizontally)
                    .fillMaxWidth(0.8f)
                    .height(48.dp),
                enabled = !feedbackText.isBlank() && !submitting,
                shape = RoundedCornerShape(12.dp),
                // 按钮文本
                content = FeedbackScreenContent.submitButtonText
            )

            // Visible while `submitting` is true; dismissing it or tapping its content sets the
            // flag back to false.
            LoadingDialogRow(
                onDismissRequest = { submitting = false },
                onContentClick = { submitting = false },
                isLoading = submitting,
                content = stringResource(R.string.loading_in_progress)
            )
        }
        if (showSuccessDialog) {
            // Both buttons close the dialog and submit, and they differ only in withLog. Confirm
            // attaches logs and cancel sends without them, while a plain dismiss closes the dialog
            // without submitting. `imageUris.toList()` passes a copy, so changes to the on-screen
            // list do not affect an upload that is already running.
            AppActionDialog(
                true,
                title = stringResource(R.string.feedback_share_log_title),
                message = stringResource(R.string.feedback_share_log),
                confirmText = stringResource(R.string.confirm),
                cancelText = stringResource(R.string.cancel),
                showCancel = true,
                onDismissRequest = { showSuccessDialog = false },
                onConfirmClick = {
                    showSuccessDialog = false
                    shareLog = true
                    doSubmitFeedback(
                        context,
                        activity,
                        scope,
                        navController,
                        feedbackText = feedbackText,
                        contact = contactText,
                        imageUris = imageUris.toList(),
                        withLog = true,
                        operationFailed = operationFailed,
                        operationSuccess = operationSuccess,
                        logUploadFailedText = logUploadFailed,
                        onSubmitting = { submitting = it },
                    )
                },
                onCancelClick = {
                    showSuccessDialog = false
                    shareLog = false
                    doSubmitFeedback(
                        context,
                        activity,
                        scope,
                        navController,
                        feedbackText = feedbackText,
                        contact = contactText,
                        imageUris = imageUris.toList(),
                        withLog = false,
                        operationFailed = operationFailed,
                        operationSuccess = operationSuccess,
                        logUploadFailedText = logUploadFailed,
                        onSubmitting = { submitting = it },
                    )
                })
        }

    }
}

/**
 * Turns the create-feedback response data into a feedback number string, returning "" when the
 * data is null or the number cannot be found. A String is taken as the number itself, and a Map is
 * read under "feedback_no".
 */
private fun parseFeedbackNo(data: Any?): String {
    if (data == null) return ""
    if (data is String) return data
    if (data is Map<*, *>) {
        return data["feedback_no"]?.toString().orEmpty()
    }

    // Handles any other object by serialising it with Gson and reading it back as a Map; any
    // failure in that round trip gives "".
    return runCatching {
        val json = Gson().toJson(data)
        @Suppress("UNCHECKED_CAST")
        val map = Gson().fromJson(json, Map::class.java) as Map<String, Any?>
        map["feedback_no"]?.toString().orEmpty()
    }.getOrElse { "" }
}

/**
 * Extracts the uploaded file's URL from the response data. A String is used as is and a Map is
 * read under "url". Other objects go through a Gson round trip into UploadImageResp, and a failed
 * parse gives null.
 */
private fun parseUploadImageUrl(data: Any?): String? {
    if (data == null) return null
    if (data is String) return data
    if (data is Map<*, *>) return data["url"]?.toString()

    return runCatching {
        val json = Gson().toJson(data)
        val obj = Gson().fromJson(json, UploadImageResp::class.java)
        obj.url
    }.getOrNull()
}

/**
 * Reads a picked image fully into memory and pairs the bytes with a generated file name and a MIME
 * type; it returns null only when reading the stream fails.
 */
private fun buildFeedbackImageBinaryPayload(
    context: Context,
    uri: Uri
): FeedbackImageBinaryPayload? {
    val cr = context.contentResolver
    // Falls back to image/jpeg when the resolver reports no type, and to the "jpg" extension when
    // the type has no known extension.
    val mimeType = cr.getType(uri) ?: "image/jpeg"
    val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "jpg"
    // A random UUID keeps the names unique across uploads, for example image/png gives
    // "feedback_<uuid>.png".
    val fileName = "feedback_" + UUID.randomUUID() + "." + ext
    // An exception from openInputStream, or a null stream, becomes null and makes the whole
    // function return null.
    val bytes = runCatching {
        cr.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull() ?: return null
    return FeedbackImageBinaryPayload(fileName = fileName, mimeType = mimeType, bytes = bytes)
}

/**
 * Builds the device description that is sent as the nested "device_info" object; Build fields that
 * are null become "", and a failed package lookup gives an empty app version.
 */
private fun buildDeviceInfoJson(context: Context): Map<String, Any?> {
    val appVersion = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    } catch (e: Exception) {
        ""
    }
    return hashMapOf<String, Any?>(
        "brand" to (Build.BRAND ?: ""),
        "manufacturer" to (Build.MANUFACTURER ?: ""),
        "model" to (Build.MODEL ?: ""),
        "device" to (Build.DEVICE ?: ""),
        "product" to (Build.PRODUCT ?: ""),
        "sdk_int" to Build.VERSION.SDK_INT,
        "android_version" to (Build.VERSION.RELEASE ?: ""),
        "language" to Locale.getDefault().language,
        "country" to Locale.getDefault().country,
        "app_version" to appVersion,
    )
}

/**
 * Runs the whole submission in the caller's scope. The order is images first, then the optional
 * log zip, then the create call. Any failure before the create call aborts with a toast and sends
 * no feedback record.
 */
private fun doSubmitFeedback(
    context: Context,
    activity: Activity,
    scope: kotlinx.coroutines.CoroutineScope,
    navController: NavController,
    feedbackText: String,
    contact: String,
    imageUris: List<Uri>,
    withLog: Boolean,
    operationFailed: String,
    operationSuccess: String,
    logUploadFailedText: String,
    onSubmitting: (Boolean) -> Unit,
) {
    // The finally block below resets `submitting` on every exit, including the early
    // `return@launch` paths and thrown exceptions.
    scope.launch {
        onSubmitting(true)
        try {
            val uploadedImageUrls = mutableListOf<String>()
            // Images upload one at a time in picking order, so the URLs in "images" keep the order
            // the user chose.
            for (uri in imageUris) {
                val payload = buildFeedbackImageBinaryPayload(context, uri)
                if (payload == null) {
                    Toast.makeText(context, operationFailed, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                val upload = Service.uploadImage(
                    context = context,
                    imageType = 2,
                    fileName = payload.fileName,
                    mimeType = payload.mimeType,
                    bytes = payload.bytes,
                )
                // A non-200 code aborts the submission and shows the server message, or the
                // generic failure text when that message is blank.
                if (upload.code != 200) {
                    Toast.makeText(context, upload.msg.ifBlank { operationFailed }, Toast.LENGTH_SHORT).show()
                    return@launch
                }

                val url = parseUploadImageUrl(upload.data)
                if (url.isNullOrBlank()) {
                    Toast.makeText(context, operationFailed, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                uploadedImageUrls.add(url)
            }

            // Stays empty when logs are not requested; when they are, a null from uploadLogFiles
            // aborts the submission instead of sending the feedback without logs.
            var logUrl = ""
            if (withLog) {
                val url = uploadLogFiles(context)
                if (url == null) {
                    Toast.makeText(context, logUploadFailedText, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                logUrl = url
            }

            // Computed here the same way as in buildDeviceInfoJson, so the version appears both at
            // the top level and inside device_info.
            val appVersion = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
            } catch (e: Exception) {
                ""
            }

            // The body always carries content, type, os, app_version, contact and images; "images"
            // is an empty array when nothing was picked.
            val createPayload = hashMapOf<String, Any?>(
                "content" to feedbackText,
                "type" to 1,
                "os" to 1,
                "app_version" to appVersion,
                "contact" to contact,
                "images" to uploadedImageUrls,
            )
            // The "log_url" key is added only when a log URL was obtained, so feedback sent
            // without logs has no such key.
            if (logUrl.isNotBlank()) {
                createPayload["log_url"] = logUrl
            }
            // Gson serialises this nested map as a JSON object inside the request body.
            createPayload["device_info"] = buildDeviceInfoJson(context)

            val createRaw = Gson().toJson(createPayload)
            val createapi = Service.feedBack(
                context = context,
                jsonBody = createRaw,
            )

            // On success the screen navigates to the success route with the parsed number, which
            // can be an empty string; any other code shows the server message and stays on the
            // form.
            if (createapi.code == 200) {
                val feedbackNo = parseFeedbackNo(createapi.data)
                withContext(Dispatchers.Main) {
                    navigateToFeedbackSuccess(navController, feedbackNo)
                }
            } else {
                Toast.makeText(context, createapi.msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Any exception from the uploads or the create call lands here and shows its localized
            // message, falling back to the generic failure text.
            Toast.makeText(
                context,
                e.localizedMessage ?: operationFailed,
                Toast.LENGTH_SHORT
            ).show()
        } finally {
            // Clears the in-flight flag, which enables the submit button again and hides the
            // loading dialog.
            onSubmitting(false)
        }
    }
}

/**
 * Zips the recently modified log files and uploads them, returning the URL from the server. The
 * work runs on the IO dispatcher. Every failure point returns null: missing directory, no usable
 * files, empty zip, non-200 code or an exception. A response that cannot be parsed can also give
 * null.
 */
private suspend fun uploadLogFiles(context: Context): String? {
    return withContext(Dispatchers.IO) {
        try {
            val logDir = AppPath.getAppLogDir()
            val dir = File(logDir)
            AppLogUtils.d("Feedback", "logDir=${dir.absolutePath}, exists=${dir.exists()}")
            // A missing log directory counts as a failure, and the caller reports it as a failed
            // log upload.
            if (!dir.exists()) return@withContext null
            val allFiles = dir.listFiles()
            val allNames = allFiles?.map { "${it.name}(${it.length()})" }
            AppLogUtils.d("Feedback", "allFiles count=${allFiles?.size ?: 0}, names=$allNames")
            // Keeps only regular files with data; listFiles does not descend, so subdirectories
            // and their contents are never included.
            val files = allFiles?.filter { it.isFile && it.length() > 0L }
            if (files.isNullOrEmpty()) {
                AppLogUtils.w("Feedback", "no valid log files found")
                return@withContext null
            }
            // The cutoff is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms before now, and only files
            // modified after it are kept.
            val sevenDaysAgo = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
            val recentFiles = files.filter { it.lastModified() > sevenDaysAgo }
            AppLogUtils.d("Feedback", "recentFiles count=${recentFiles.size}")
            if (recentFiles.isEmpty()) return@withContext null

            // Files are stored flat under their own names. `bos.toByteArray()` runs after the
            // inner `use` has closed the ZipOutputStream, which writes the archive's closing
            // directory, so the bytes form a complete zip.
            val zipBytes = ByteArrayOutputStream().use { bos ->
                ZipOutputStream(bos).use { zos ->
                    for (file in recentFiles) {
                        val entry = ZipEntry(file.name)
                        zos.putNextEntry(entry)
                        FileInputStream(file).use { fis ->
                            fis.copyTo(zos)
                        }
                        zos.closeEntry()
                    }
                }
                bos.toByteArray()
            }
            AppLogUtils.d("Feedback", "zipBytes size=${zipBytes.size}")

            // Returns null without calling the server when the archive produced no bytes.
            if (zipBytes.isEmpty()) return@withContext null

            // The current time in milliseconds gives each archive a distinct name, such as
            // "log_<millis>.zip".
            val fileName = "log_${System.currentTimeMillis()}.zip"
            val upload = Service.uploadLogFile(
                context = context,
                fileName = fileName,
                bytes = zipBytes,
            )
            AppLogUtils.d(
                "Feedback",
                "uploadLogFile response: code=${upload.code}, msg=${upload.msg}, data=${upload.data}"
            )

            // Any code other than 200 is reported to the caller as a failed log upload.
            if (upload.code != 200) return@withContext null

            // Reads the URL the same way parseUploadImageUrl does: a String directly, a Map under
            // "url", anything else through a Gson round trip into UploadImageResp.
            val logUrl = when (val d = upload.data) {
                is String -> d
                is Map<*, *> -> d["url"]?.toString()
                else -> runCatching { Gson().fromJson(Gson().toJson(d), UploadImageResp::class.java).url }.getOrNull()
            }
            AppLogUtils.d("Feedback", "parsed logUrl=$logUrl")
            logUrl
        } catch (e: Exception) {
            AppLogUtils.e("Feedback", "uploadLogFiles failed: ${e.message}")
            null
        }
    }
}

/**
 * Opens a chooser for sending the feedback by email with the given images attached. The body comes
 * from a format string filled with the content and the contact, and the subject comes from a
 * string resource.
 */
fun Context.sendEmail(
    content: String,
    contact: String,
    uris: ArrayList<Uri>
) {
    val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
        data = Uri.parse("mailto:contact@example.com")
        putExtra(
            Intent.EXTRA_EMAIL,
            arrayOf("contact@example.com", "contact@example.com")
        )
        putExtra(
            Intent.EXTRA_TEXT,
            this@sendEmail.getString(R.string.feedback_email_body_format, content, contact)
        )
        putExtra(
            Intent.EXTRA_SUBJECT,
            this@sendEmail.getString(R.string.feedback_email_subject)
        )
        // Attaches the given content URIs as the message's streams, so the receiving app reads
        // each attached image through its URI.
        putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        type = "image/*"
        type = "message/rfc822"
    }

    // Wrapping the intent in a chooser lets the user pick which installed app handles it.
    startActivity(Intent.createChooser(intent, getString(R.string.feedback_email_chooser)))
}
