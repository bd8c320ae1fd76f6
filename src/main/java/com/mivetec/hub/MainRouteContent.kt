/*
 * Holds one shared back-arrow composable lambda, so screens reuse a single instance instead of
 * creating a new lambda each time.
 */
package com.mivetec.hub

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

/**
 * 避免重复创建
 */
object MainRouteContent {
  public val backIcon: @Composable () -> Unit = { Icon(
            painter = painterResource(id = R.drawable.nav_icon_back_dark),
    contentDescription = null,
    tint = MaterialTheme.colorScheme.onBackground
  ) }
}
