/*
 * The three offer kinds that choose the action label's text.
 */
package com.mivetec.hub.screen.dial

enum class DialMarketOfferKind {
    PAID,
    FREE,
    INSTALL,
}
