/*
 * Debug screen that lets a user pick any file through the system content picker, tag it with an
 * upgrade type from a row of chips, and pass both to OtaDebugViewModel.testDial. The picker result
 * is stored as a Uri, and a readable name is resolved for it off the main thread. The chosen chip
 * index lives in separate state. The start button reads both state holders only when tapped, so
 * the file and the chip can be chosen in either order.
 */
package com.mivetec.hub.screen.test

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.mivetec.core.message.UpgradeFileType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun OtaDebugScreen(
    navController: NavController,
) {
    val vm: OtaDebugViewModel = viewModel()
    val scope = rememberCoroutineScope()
    val fileUri = remember { mutableStateOf<Uri?>(null) }
    val displayFileName = remember { mutableStateOf<String?>(null) }

    val options = remember {
        listOf(
            "表盘界面",
            "固件",
            "系统资源包",
            "锁屏界面/熄屏界面",
            "Flash直接写入",
            "背景界面",
            "单词本",
            "MP3",
            "小说",
            "播放器界面",
            "AI文生图的预览图",
        )
    }
    // -1 means no chip is chosen, so no chip shows as selected until one is tapped.
    val choice = remember { mutableIntStateOf(-1) }
    val context = LocalContext.current

    // Keyed on scope and context, so the picker callback is rebuilt only when they change. A null
    // uri, as when the picker is cancelled, keeps the earlier pick. The name lookup runs on
    // Dispatchers.IO because it may query a content provider.
    val onSelectFileResult = remember(scope, context) {
        fun(uri: Uri?) {
            if (uri != null) {
                scope.launch(Dispatchers.IO) {
                    fileUri.value = uri
                    displayFileName.value = context.getFileName(uri)
                }
            }
        }
    }
    val contract = ActivityResultContracts.GetContent()
    val launchResult = rememberLauncherForActivityResult(contract, onSelectFileResult)

    Scaffold { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            Arrangement.Top,
            Alignment.Start,
        ) {
            // Before any file is picked, the template prints null.
            Text("选择传输文件: ${displayFileName.value}")
            val launchGet = remember(launchResult) { fun() { launchResult.launch("*/*") } }
            Button(launchGet, content = OtaDebugScreenContent.chooseFileButtonText)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // A chip's position in options is later used as an index into
                // UpgradeFileType.entries, so this list's order must follow that enum's order.
                options.forEachIndexed { index, s ->
                    val selected = choice.intValue == index
                    val leadingIcon: @Composable () -> Unit = if (choice.intValue == index) {
                        OtaDebugScreenContent.selectedDoneIcon
                    } else {
                        OtaDebugScreenContent.unselectedIconSpacer
                    }
                    val selectChoice = remember(index) { fun() { choice.intValue = index } }
                    FilterChip(selected, selectChoice, { Text(s) }, leadingIcon = leadingIcon)
                }
            }
            val showSelected = remember(vm, context) {
                fun() {
                    val value = fileUri.value
                    if (value != null) {
                        // This runs only after a file has been picked. Before that, the button
                        // does nothing. The chosen chip is the file type; with none chosen it is
                        // firmware.
                        val type = UpgradeFileType.entries.getOrElse(choice.intValue) { UpgradeFileType.FIRMWARE }
                        vm.testDial(context, value, type)
                    }
                }
            }
            Button(showSelected, content = OtaDebugScreenContent.startButtonText)
        }

    }
}

fun Context.getFileName(uri: Uri): String? {
    var result: String? = null
    if (uri.scheme == "content") {
        val cursor = this.contentResolver.query(uri, null, null, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0) {
                    result = cursor.getString(index)
                }
            }
            // Closed whether or not a row was read, so the cursor does not leak when the query is
            // empty.
            cursor.close()
        }
    }
    if (result == null) {
        result = uri.lastPathSegment
    }
    return result
}
