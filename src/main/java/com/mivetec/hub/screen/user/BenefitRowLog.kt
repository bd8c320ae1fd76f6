/*
 * Writes the benefit row's measured sizes to the debug log and warns when each item is estimated
 * narrower than 72dp. It lays out and changes nothing; it only writes debug and warning log lines.
 */
package com.mivetec.hub.screen.user

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.unit.dp

import com.mivetec.hub.log.AppLogUtils

/**
 * 权益行布局日志。
 *
 * @param screenWidthDp 屏幕宽度（dp）
 * @param boxWithConstraints 约束作用域
 * @param compact 是否紧凑模式
 * @param itemSpacing 间距
 * @param benefitItems 权益项目
 * @param estimatedItemWidth 预估宽度
 */
internal class BenefitRowLog(
    private val screenWidthDp: Int,
    private val boxWithConstraints: BoxWithConstraintsScope,
    private val compact: Boolean,
    private val itemSpacing: Float,
    private val benefitItems: List<Pair<Int, String>>,
    private val estimatedItemWidth: Float
) {
    /**
     * 输出权益行布局日志，预估宽度过小时给出警告。
     */
    fun log() {
        AppLogUtils.d(
            "UserScreenLayout",
            "benefitRow screenWidthDp=$screenWidthDp " +
                "cardMaxWidth=${boxWithConstraints.maxWidth.value}dp " +
                "compact=$compact itemSpacing=${itemSpacing}dp itemCount=${benefitItems.size} " +
                "estimatedItemWidth=${estimatedItemWidth}dp"
        )
        // Both sides are compared as Dp values; for example an estimate of 64 logs the warning,
        // while 72 does not.
        if (estimatedItemWidth.dp < 72.dp) {
            AppLogUtils.w("UserScreenLayout", "benefitRow item width may be too small: ${estimatedItemWidth}dp")
        }
    }
}
