/*
 * Composable lambdas stored as object properties give a connection dialog ready-made content for
 * its connecting, success and failed states. The loading lambda delegates to LoadingView. The two
 * image lambdas draw drawable resources with identical sizing. None takes parameters or shares
 * state, so they can be passed anywhere a no-argument composable is expected.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.mivetec.hub.R

@Suppress("ktlint:standard:function-naming")
object ConnectionDialogContent {
    internal val connectingLoadingView: @Composable () -> Unit =
        {
            LoadingView()
        }

    /**
     * With a null contentDescription the image is treated as decorative by accessibility services;
     * the height is fixed at 74 dp while wrapContentWidth lets the width follow the measured
     * image.
     */
    internal val connectSuccessImage: @Composable () -> Unit =
        {
            Image(
                painter = painterResource(R.drawable.ic_connect_success),
                contentDescription = null,
                modifier =
                    Modifier
                        .height(74.dp)
                        .wrapContentWidth(),
            )
        }

    internal val connectFailedImage: @Composable () -> Unit =
        {
            Image(
                painter = painterResource(R.drawable.ic_connect_failed),
                contentDescription = null,
                modifier =
                    Modifier
                        .height(74.dp)
                        .wrapContentWidth(),
            )
        }
}
