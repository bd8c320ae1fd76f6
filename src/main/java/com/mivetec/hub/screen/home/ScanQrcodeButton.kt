/*
 * Shows a tinted scan icon button that requests camera permission on each tap and starts the
 * QRCodeScanner activity contract only once permission is granted. The scan result, which may be
 * null, goes straight to onScanResult. The launcher is created before the permission state because
 * the permission callback launches it.
 */
package com.mivetec.hub.screen.home

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberPermissionState
import com.mivetec.hub.R
import com.mivetec.hub.qrcode.QRCodeScanner

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun ScanQrCodeButton(color: Color, onScanResult: (String?) -> Unit) {
    val qrCodeScanLauncher: ActivityResultLauncher<Unit> = rememberLauncherForActivityResult(
        QRCodeScanner(),
        onResult = { result ->
            onScanResult(result)
        }
    )
    // When permission is refused, the callback does nothing, so onScanResult is never called for
    // that tap.
    val cameraPermissionState = rememberPermissionState(Manifest.permission.CAMERA) { isGranted ->
        if (isGranted) {
            qrCodeScanLauncher.launch(Unit)
        }
    }
    IconButton(onClick = {
        cameraPermissionState.launchPermissionRequest()
    }) {
        Icon(
            painter = painterResource(id = R.drawable.nav_icon_scan_dark),
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = color
        )

    }
}
