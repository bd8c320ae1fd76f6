/*
 * Writes one debug line describing the benefit list layout: screen width, container width,
 * effective width, screen class and item count.
 */
package com.mivetec.hub.screen.user

import android.content.res.Configuration
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import com.mivetec.hub.log.AppLogUtils

private fun logBenefitList(
    configuration: Configuration,
    scope: BoxWithConstraintsScope,
    effectiveWidth: Float,
    screenClass: MemberBenefitScreenClass,
    benefitItems: List<MemberBenefitItem>
) {
    // maxWidth.value drops the Dp unit, so the dp suffix is added by hand.
    AppLogUtils.d(
        "MemberBenefitLayout",
        "benefitList screenWidthDp=${configuration.screenWidthDp} containerWidth=${scope.maxWidth.value}dp effectiveWidth=${effectiveWidth}dp screenClass=${screenClass} itemCount=${benefitItems.size}"
    )
}
