/*
 * Describes an offer by its kind, which defaults to install, plus optional CNY and USD prices that
 * are both null unless supplied.
 */
package com.mivetec.hub.screen.dial

data class DialMarketOffer(
    val kind: DialMarketOfferKind = DialMarketOfferKind.INSTALL,
    val cnyPrice: Double? = null,
    val usdPrice: Double? = null
)
