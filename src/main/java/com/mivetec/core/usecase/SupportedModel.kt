/*
 * Holds a device's capability lists, with empty defaults until they are filled in. Both checks
 * allow everything while deviceFeaturesLoaded is false. Once it is true, only features in
 * deviceFeatures pass.
 */
package com.mivetec.core.usecase

import com.mivetec.core.model.DeviceFeature
import com.mivetec.core.model.DeviceFeatureStyleModel
import com.mivetec.core.model.EQ
import com.mivetec.core.model.Language
import com.mivetec.core.model.MenuStyle

/**
 * deviceFeaturesLoaded has to become true together with deviceFeatures. Otherwise even an empty
 * set still reads as supporting every feature, and supportsAny() with no arguments returns true.
 */
data class SupportedModel(
    val deviceFeatures: Set<DeviceFeature> = emptySet(),
    val deviceFeaturesLoaded: Boolean = false,
    val deviceFeatureStyles: DeviceFeatureStyleModel = DeviceFeatureStyleModel(),
    val languages: List<Language> = emptyList(),
    val eqList: List<EQ> = emptyList(),
    val localDials: List<Int> = emptyList(),
    val menuStyles: List<MenuStyle> = emptyList(),
    val backgrounds: List<Int> = emptyList(),
    val lockScreens: List<Int> = emptyList(),
) {
    /** True if [feature] is supported (or capabilities not yet loaded — permissive default). */
    fun supports(feature: DeviceFeature): Boolean =
        !deviceFeaturesLoaded || feature in deviceFeatures

    /** True if any of [features] is supported. */
    fun supportsAny(vararg features: DeviceFeature): Boolean =
        !deviceFeaturesLoaded || features.any { it in deviceFeatures }
}
