/*
 * Screen type carried by ScreenInfo.screen_type; nullable id defaults to 0, type_name to empty.
 */
package com.mivetec.hub.screen

data class ScreenType(
    val id: Int? = 0,
    val type_name: String? = "",
)
