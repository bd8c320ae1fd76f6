/*
 * Carries one product's descriptive fields as an immutable value: names, codes, logo parts, dial
 * and screen descriptors, and Android and iOS protocol numbers.
 */
package com.mivetec.hub.model.cloud

/**
 * Only pdIDAlias may be omitted or null; every other property must be supplied.
 */
data class ProductInfo(
    val dialCoordinate: String,
    val dialProportion: String,
    val pdClassCode: String,
    val pdDeviceName: String,
    val pdIDAlias: String? = null,
    val pdLogo: String,
    val pdLogoPartLeft: String,
    val pdLogoPartRight: String,
    val pdName: String,
    val pdProtocolAndroid: Int,
    val pdProtocolIos: Int,
    val pdResolution: String,
    val pdSubjectCode: String,
    val pdSubjectName: String,
    val pdTypeCode: String,
    val screenType: String,
    val watcherType: Int,
)
