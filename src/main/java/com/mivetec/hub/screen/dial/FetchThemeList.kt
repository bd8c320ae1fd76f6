/*
 * Thin suspend wrapper that asks Service for the theme list, passing the context, project code and
 * bdy through unchanged.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import com.mivetec.hub.network.ApiResponseBody
import com.mivetec.hub.network.Service

internal suspend fun fetchThemeList(
    context: Context,
    projectCode: String,
    bdy: String,
): ApiResponseBody<Any> = Service.getThemeList(context, projectCode, bdy)
