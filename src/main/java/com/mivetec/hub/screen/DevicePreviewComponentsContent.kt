/*
 * Keeps one empty column body that every caller shares instead of recreating it.
 */
package com.mivetec.hub.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object DevicePreviewComponentsContent {
    // 空的列内容
    internal val emptyBottomContent: @Composable ColumnScope.() -> Unit = {}
}
