package com.mivetec.hub.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$DevicePreviewComponentsKt` {
    // 空的列内容
    internal val `lambda$409025587`: @Composable ColumnScope.() -> Unit = {}
}
