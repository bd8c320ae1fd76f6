/*
 * Wraps the app's HTTP endpoints as suspend functions, each fixing a method and a path and
 * forwarding to execute, which resolves the URL and calls ApiClient.request; the two upload
 * functions call ApiClient.requestMultipart directly instead. Callers supply optional raw JSON
 * bodies and header maps, and every public function returns ApiClient's ApiResponseBody as
 * received. Watch face, my-theme and member-pay calls also log their request path and the response
 * code, msg and data under separate tags, and three of them dump the response as pretty JSON split
 * into numbered chunks. Two theme calls add a lang query value taken from the device locale. Apart
 * from constants, the only shared value is the lazily built log Gson, so the functions need no
 * particular call order.
 */
package com.mivetec.hub.network

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.mivetec.hub.log.AppLogUtils
import java.util.Locale

object Service {
    /**
     * Log tag for the watch face calls: categories, list, all, detail, favorite, unfavorite,
     * recommend and the mine listing.
     */
    private const val WATCHFACE_API_TAG = "WatchfaceAPI"
    /**
     * Tag for the plan, order-create, PayPal-capture and order-detail logs, and for every chunk
     * written by logMemberPayPrettyJson.
     */
    private const val MEMBER_PAY_TAG = "MemberPayAPI"
    /**
     * Used only by getMyTheme and logMyThemePrettyJson, so my-theme traffic can be filtered apart
     * from the other watch face logs.
     */
    private const val MY_THEME_API_TAG = "MyThemeAPI"
    /** 日志用的格式化 Gson（缩进输出、保留 null 字段） */
    private val gsonPrettyLog: Gson by lazy {
        // Created on first use by the three responses that get a pretty dump (getMyTheme,
        // createOrder, getOrderDetail); keeping nulls means a null data still appears as a data
        // key.
        GsonBuilder().setPrettyPrinting().serializeNulls().create()
    }

    /**
     * Writes the JSON under MEMBER_PAY_TAG in slices of at most 3800 characters, one log call per
     * slice.
     */
    private fun logMemberPayPrettyJson(headline: String, json: String) {
        // Text of up to and including 3800 characters goes out in a single call with no part
        // label.
        if (json.length <= 3800) {
            AppLogUtils.d(MEMBER_PAY_TAG, headline, "\n", json)
            return
        }
        // Ceiling division gives the number of parts: 8000 characters yield (8000 + 3799) / 3800 =
        // 3, and 3801 characters yield 2.
        val total = (json.length + 3800 - 1) / 3800
        var i = 0
        var part = 0
        // Each pass logs the slice from i up to end and moves i to end; for 8000 characters the
        // slices are 0 to 3800, 3800 to 7600 and 7600 to 8000, labelled part 1/3 to part 3/3.
        while (i < json.length) {
            val end = minOf(i + 3800, json.length)
            part++
            AppLogUtils.d(MEMBER_PAY_TAG, headline, " [part $part/$total]\n", json.substring(i, end))
            i = end
        }
    }

    /**
     * Same chunking as logMemberPayPrettyJson, differing only in the MY_THEME_API_TAG tag; a
     * change to the 3800 limit has to be made in both.
     */
    private fun logMyThemePrettyJson(headline: String, json: String) {
        if (json.length <= 3800) {
            AppLogUtils.d(MY_THEME_API_TAG, headline, "\n", json)
            return
        }
        val total = (json.length + 3800 - 1) / 3800
        var i = 0
        var part = 0
        while (i < json.length) {
            val end = minOf(i + 3800, json.length)
            part++
            AppLogUtils.d(MY_THEME_API_TAG, headline, " [part $part/$total]\n", json.substring(i, end))
            i = end
        }
    }

    /**
     * Reduces the device's first configured locale to the two values the theme endpoints receive:
     * zh for any Chinese locale and en for everything else.
     */
    private fun resolveLang(context: Context): String {
        // A missing locale or a blank language both fall back to en, and lowercasing with
        // Locale.ROOT keeps the result independent of the device's own casing rules.
        val lang = context.resources.configuration.locales[0]
            ?.language
            ?.lowercase(Locale.ROOT)
            ?.ifBlank { "en" }
            ?: "en"
        // Only the prefix is checked, so zh from zh-CN or zh-TW gives zh, while fr or ja gives en.
        return if (lang.startsWith("zh")) "zh" else "en"
    }

    /**
     * Single path for all JSON endpoints: it builds the full URL and passes method, body, context
     * and headers to ApiClient.request, returning its result untouched.
     */
    private suspend fun execute(
        method: String,
        path: String,
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null,
    ): ApiResponseBody<Any> {
        // Anything starting with http, which includes https, is taken as an absolute URL;
        // otherwise the path is appended to BASE_URL, so /api/v1/feedback becomes BASE_URL
        // followed by /api/v1/feedback, with no separator added.
        val url = if (path.startsWith("http")) {
            path
        } else {
            "${ApiClient.BASE_URL}$path"
        }
        // A null headers map becomes an empty one, so callers of the public functions may leave
        // headers out entirely.
        return ApiClient.request(
            method = method,
            url = url,
            jsonBody = jsonBody,
            context = context,
            headers = headers ?: emptyMap(),
        )
    }

    suspend fun getPhoneCode(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        // This alias, repeated in most wrappers below, hands the caller's map on without adding
        // any header of its own.
        val requestHeaders = headers
        return execute(
            method = "POST",
            path = "/api/v1/auth/send-code",
            context = context,
            jsonBody = jsonBody,
            headers = requestHeaders
        )
    }

    suspend fun userLoginCommon(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "POST",
            path = "/api/v1/auth/login",
            context = context,
            jsonBody = jsonBody,
            headers = requestHeaders
        )
    }

    suspend fun userRegisterCommon(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "POST",
            path = "/api/v1/auth/register",
            context = context,
            jsonBody = jsonBody,
            headers = requestHeaders
        )
    }

    suspend fun userResetPasswordCommon(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "POST",
            path = "/api/v1/auth/reset-password",
            context = context,
            jsonBody = jsonBody,
            headers = requestHeaders
        )
    }

    suspend fun getUserProfile(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "GET",
            path = "/api/v1/user/profile",
            context = context,
            jsonBody = jsonBody,
            headers = requestHeaders
        )
    }

    suspend fun userUserProfileUpdate(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "PUT",
            path = "/api/v1/user/profile",
            context = context,
            jsonBody = jsonBody,
            headers = requestHeaders
        )
    }

    suspend fun userUserDeactivate(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "POST",
            path = "/api/v1/user/deactivate",
            context = context,
            jsonBody = jsonBody,
            headers = requestHeaders
        )
    }

    suspend fun userThirdOauthLogin(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "POST",
            path = "/api/v1/oauth/login",
            context = context,
            jsonBody = jsonBody,
            headers = requestHeaders
        )
    }

    suspend fun userPhoneOauthLogin(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "POST",
            path = "/api/v1/auth/oneclick-login",
            context = context,
            jsonBody = jsonBody,
            headers = requestHeaders
        )
    }

    suspend fun userSetPassword(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "POST",
            path = "/api/v1/user/set-password",
            context = context,
            jsonBody = jsonBody,
            headers = requestHeaders
        )
    }

    suspend fun userBindPhone(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "POST",
            path = "/api/v1/oauth/bindphone",
            context = context,
            jsonBody = jsonBody,
            headers = requestHeaders
        )
    }

    suspend fun deviceBind(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "POST",
            path = "/api/v1/device/bind",
            context = context,
            jsonBody = jsonBody,
            headers = requestHeaders
        )
    }

    suspend fun userUserOauthBindList(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "PUT",
            path = "/api/v1/oauth/bindlist",
            context = context,
            jsonBody = jsonBody,
            headers = requestHeaders
        )
    }

    suspend fun firmwareCheck(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "POST",
            path = "/api/v1/firmware/check",
            context = context,
            jsonBody = jsonBody,
            headers = requestHeaders
        )
    }

    suspend fun getDeviceResolutions(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "GET",
            path = "/api/v1/device/resolutions",
            context = context,
            jsonBody = jsonBody,
            headers = requestHeaders
        )
    }

    /**
     * projectCode is inserted as the last path segment exactly as given, and any body is dropped
     * by passing null.
     */
    suspend fun getProjectImage(
        context: Context,
        projectCode: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "GET",
            path = "/api/v1/project/public/$projectCode",
            context = context,
            jsonBody = null,
            headers = requestHeaders
        )
    }

    /**
     * The CRC id becomes the last path segment; like getProjectImage, this GET always passes a
     * null body.
     */
    suspend fun getCrcImage(
        context: Context,
        crcId: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "GET",
            path = "/api/v1/watchface/crc/$crcId",
            context = context,
            jsonBody = null,
            headers = requestHeaders
        )
    }

    /**
     * Both identifiers travel as query parameters on one GET instead of in a body.
     */
    suspend fun getScreenInfo(
        context: Context,
        crcId: String,
        projectCode: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "GET",
            path = "/api/v1/watchface/screen-info?crc_id=$crcId&project_code=$projectCode",
            context = context,
            jsonBody = null,
            headers = requestHeaders
        )
    }

    /**
     * project_code goes in the query string, while jsonBody, if given, is sent as the POST body.
     */
    suspend fun setMarkDownload(
        context: Context,
        projectCode: String,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "POST",
            path = "/api/v1/watchface/download?project_code=$projectCode",
            context = context,
            jsonBody = jsonBody,
            headers = requestHeaders
        )
    }

    suspend fun getThemeCategories(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        // Adds lang from resolveLang, so the server receives either zh or en depending on the
        // device locale.
        val path = "/api/v1/watchface/categories?lang=${resolveLang(context)}"
        AppLogUtils.d(WATCHFACE_API_TAG, "getThemeCategories request: path=$path, jsonBody=$jsonBody")
        val response = execute(
            method = "GET",
            path = path,
            context = context,
            jsonBody = jsonBody,
            headers = headers
        )
        // Logged after the call returns and before the response is handed back; data appears in
        // its toString form.
        AppLogUtils.d(
            WATCHFACE_API_TAG,
            "getThemeCategories response: code=${response.code}, msg=${response.msg}, data=${response.data}"
        )
        return response
    }

    suspend fun getThemeList(
        context: Context,
        projectCode: String? = "",
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        // projectCode defaults to an empty string, which gives project_code= with no value when
        // the caller omits it.
        val path = "/api/v1/watchface/list?project_code=$projectCode"
        AppLogUtils.d(WATCHFACE_API_TAG, "getThemeList request: path=$path, jsonBody=$jsonBody")
        val response = execute(
            method = "GET",
            path = path,
            context = context,
            jsonBody = jsonBody,
            headers = headers
        )
        AppLogUtils.d(
            WATCHFACE_API_TAG,
            "getThemeList response: code=${response.code}, msg=${response.msg}, data=${response.data}"
        )
        return response
    }

    /**
     * The theme market's main page: every category with its first items, and the banners. The
     * paging fields in jsonBody (page, page_size) become query parameters.
     */
    suspend fun getThemeAll(
        context: Context,
        projectCode: String? = "",
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        // Built like getThemeList: only project_code is added to the query here, and jsonBody is
        // passed to execute as it is.
        val path = "/api/v1/watchface/all?project_code=$projectCode"
        AppLogUtils.d(WATCHFACE_API_TAG, "getThemeAll request: path=$path, jsonBody=$jsonBody")
        val response = execute(
            method = "GET",
            path = path,
            context = context,
            jsonBody = jsonBody,
            headers = headers
        )
        AppLogUtils.d(
            WATCHFACE_API_TAG,
            "getThemeAll response: code=${response.code}, msg=${response.msg}, data=${response.data}"
        )
        return response
    }

    suspend fun getThemeDetail(
        context: Context,
        watchFaceId: String,
        projectCode: String,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        // Combines a path segment with two query values; id 42 and project P1 on a Chinese-locale
        // device give /api/v1/watchface/detail/42?project_code=P1&lang=zh.
        val path = "/api/v1/watchface/detail/$watchFaceId?project_code=$projectCode&lang=${resolveLang(context)}"
        AppLogUtils.d(WATCHFACE_API_TAG, "getThemeDetail request: path=$path")
        val response = execute(
            method = "GET",
            path = path,
            context = context,
            jsonBody = null,
            headers = headers
        )
        AppLogUtils.d(
            WATCHFACE_API_TAG,
            "getThemeDetail response: code=${response.code}, msg=${response.msg}, data=${response.data}"
        )
        return response
    }

    suspend fun favoriteTheme(
        context: Context,
        watchFaceId: String,
        projectCode: String,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        // favoriteTheme and unfavoriteTheme build this exact same path, so only the HTTP method,
        // POST here and DELETE there, separates adding from removing a favorite.
        val path = "/api/v1/watchface/favorite/$watchFaceId?project_code=$projectCode"
        AppLogUtils.d(WATCHFACE_API_TAG, "favoriteTheme request: path=$path")
        val response = execute(
            method = "POST",
            path = path,
            context = context,
            jsonBody = null,
            headers = headers
        )
        AppLogUtils.d(
            WATCHFACE_API_TAG,
            "favoriteTheme response: code=${response.code}, msg=${response.msg}, data=${response.data}"
        )
        return response
    }

    suspend fun unfavoriteTheme(
        context: Context,
        watchFaceId: String,
        projectCode: String,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val path = "/api/v1/watchface/favorite/$watchFaceId?project_code=$projectCode"
        AppLogUtils.d(WATCHFACE_API_TAG, "unfavoriteTheme request: path=$path")
        val response = execute(
            method = "DELETE",
            path = path,
            context = context,
            jsonBody = null,
            headers = headers
        )
        AppLogUtils.d(
            WATCHFACE_API_TAG,
            "unfavoriteTheme response: code=${response.code}, msg=${response.msg}, data=${response.data}"
        )
        return response
    }

    suspend fun getThemeRecommend(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        // Unlike the other theme listing calls, no project_code or lang is added to this path.
        val path = "/api/v1/watchface/recommend"
        AppLogUtils.d(WATCHFACE_API_TAG, "getThemeRecommend request: path=$path, jsonBody=$jsonBody")
        val response = execute(
            method = "GET",
            path = path,
            context = context,
            jsonBody = jsonBody,
            headers = headers
        )
        AppLogUtils.d(
            WATCHFACE_API_TAG,
            "getThemeRecommend response: code=${response.code}, msg=${response.msg}, data=${response.data}"
        )
        return response
    }

    suspend fun getMyTheme(
        context: Context,
        projectCode: String,
        type: Int? = null,
        page: Int = 1,
        pageSize: Int = 20,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        // The type filter is appended only when given: type 2 with the default paging yields
        // ...&page=1&page_size=20&type=2, while null leaves the path ending at page_size=20.
        val typeParam = type?.let { "&type=$it" } ?: ""
        val path = "/api/v1/watchface/mine?project_code=$projectCode&page=$page&page_size=$pageSize$typeParam"
        AppLogUtils.d(WATCHFACE_API_TAG, "getMyTheme request: path=$path")
        // The same path is logged under both tags so it appears in the general watch face log and
        // in the separate my-theme log.
        AppLogUtils.d(MY_THEME_API_TAG, "request path=$path")
        val response = execute(
            method = "GET",
            path = path,
            context = context,
            jsonBody = null,
            headers = headers
        )
        AppLogUtils.d(
            WATCHFACE_API_TAG,
            "getMyTheme response: code=${response.code}, msg=${response.msg}, data=${response.data}"
        )
        AppLogUtils.d(
            MY_THEME_API_TAG,
            "response one-line: code=${response.code}, msg=${response.msg}, data=${response.data}"
        )
        // Serialization runs inside runCatching, so a data value Gson cannot handle only produces
        // an error log and the response is still returned.
        runCatching {
            // linkedMapOf keeps the keys in code, msg, data order in the printed JSON.
            val map = linkedMapOf(
                "code" to response.code,
                "msg" to response.msg,
                "data" to response.data
            )
            logMyThemePrettyJson("response JSON (pretty)", gsonPrettyLog.toJson(map))
        }.onFailure { e ->
            AppLogUtils.e(MY_THEME_API_TAG, "serialize response failed", e)
        }
        return response
    }

    suspend fun getThemeAcquire(
        context: Context,
        watchFaceId: String,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "GET",
            path = "/api/v1/watchface/acquire/$watchFaceId",
            context = context,
            jsonBody = jsonBody,
            headers = requestHeaders
        )
    }


    /**
     * Sends the bytes as a multipart part named file, with image_type as the only extra form
     * field, written as its decimal string, so 3 is sent as "3".
     */
    suspend fun uploadImage(
        context: Context,
        imageType: Int,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        // Multipart uploads bypass execute, so they prepend the base URL themselves.
        return ApiClient.requestMultipart(
            url = "${ApiClient.BASE_URL}/api/v1/upload/image",
            context = context,
            formFields = mapOf("image_type" to imageType.toString()),
            fileFieldName = "file",
            fileName = fileName,
            mimeType = mimeType,
            bytes = bytes,
            headers = requestHeaders
        )
    }

    suspend fun feedBack(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "POST",
            path = "/api/v1/feedback",
            context = context,
            jsonBody = jsonBody,
            headers = requestHeaders
        )
    }

    /**
     * Sends no body; the path and the response code, msg and data are logged under MEMBER_PAY_TAG.
     */
    suspend fun getMembershipPlans(
        context: Context,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val path = "/api/v1/membership/plans"
        AppLogUtils.d(MEMBER_PAY_TAG, "getMembershipPlans request: path=$path")
        val response = execute(
            method = "GET",
            path = path,
            context = context,
            jsonBody = null,
            headers = headers
        )
        AppLogUtils.d(
            MEMBER_PAY_TAG,
            "getMembershipPlans response: code=${response.code}, msg=${response.msg}, data=${response.data}"
        )
        return response
    }

    suspend fun membershipRedeem(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "POST",
            path = "/api/v1/membership/redeem",
            context = context,
            jsonBody = jsonBody,
            headers = requestHeaders
        )
    }

    /**
     * Paging is sent only in the query string; the defaults give ?page=1&page_size=20.
     */
    suspend fun getOrderList(
        context: Context,
        page: Int = 1,
        pageSize: Int = 20,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val requestHeaders = headers
        return execute(
            method = "GET",
            path = "/api/v1/order/list?page=$page&page_size=$pageSize",
            context = context,
            jsonBody = null,
            headers = requestHeaders
        )
    }

    suspend fun createOrder(
        context: Context,
        jsonBody: String? = null,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        val path = "/api/v1/order/create"
        // The outgoing body is logged before the call; the response is then logged as one line and
        // as pretty JSON split by logMemberPayPrettyJson.
        AppLogUtils.d(MEMBER_PAY_TAG, "createOrder request: path=$path, body=$jsonBody")
        val response = execute(
            method = "POST",
            path = path,
            context = context,
            jsonBody = jsonBody,
            headers = headers
        )
        AppLogUtils.d(
            MEMBER_PAY_TAG,
            "createOrder response: code=${response.code}, msg=${response.msg}, data=${response.data}"
        )
        // As in getMyTheme, a failure while serializing for the log is recorded and swallowed, so
        // the order response still reaches the caller.
        runCatching {
            val map = linkedMapOf(
                "code" to response.code,
                "msg" to response.msg,
                "data" to response.data
            )
            logMemberPayPrettyJson("createOrder response JSON (pretty)", gsonPrettyLog.toJson(map))
        }.onFailure { e ->
            AppLogUtils.e(MEMBER_PAY_TAG, "createOrder: serialize response for log failed", e)
        }
        return response
    }

    suspend fun capturePayPalOrder(
        context: Context,
        orderNo: String,
        paypalOrderId: String,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        // The body is built here from the two ids with a default Gson, giving compact JSON with
        // order_no and paypal_order_id keys instead of a caller-supplied string.
        val body = GsonBuilder().create().toJson(
            mapOf(
                "order_no" to orderNo,
                "paypal_order_id" to paypalOrderId,
            )
        )
        val path = "/api/v1/payment/paypal/capture"
        AppLogUtils.d(
            MEMBER_PAY_TAG,
            "capturePayPalOrder request: path=$path orderNo=$orderNo paypalOrderId=${paypalOrderId.take(48)}"
        )
        val response = execute(
            method = "POST",
            path = path,
            context = context,
            jsonBody = body,
            headers = headers
        )
        AppLogUtils.d(
            MEMBER_PAY_TAG,
            "capturePayPalOrder response: code=${response.code}, msg=${response.msg}, data=${response.data}"
        )
        return response
    }

    suspend fun getOrderDetail(
        context: Context,
        orderNo: String,
        headers: Map<String, String>? = null
    ): ApiResponseBody<Any> {
        // Uri.encode percent-encodes the order number so it stays a single path segment: A B/1
        // becomes A%20B%2F1.
        val encoded = Uri.encode(orderNo)
        val path = "/api/v1/order/detail/$encoded"
        // Both the encoded path and the raw order number are logged, so any change made by
        // encoding can be seen side by side.
        AppLogUtils.d(MEMBER_PAY_TAG, "getOrderDetail request: path=$path orderNoRaw=$orderNo")
        val response = execute(
            method = "GET",
            path = path,
            context = context,
            jsonBody = null,
            headers = headers
        )
        AppLogUtils.d(
            MEMBER_PAY_TAG,
            "getOrderDetail response (one-line): code=${response.code} msg=${response.msg} data=${response.data}"
        )
        runCatching {
            val map = linkedMapOf(
                "code" to response.code,
                "msg" to response.msg,
                "data" to response.data
            )
            logMemberPayPrettyJson("getOrderDetail response JSON (pretty)", gsonPrettyLog.toJson(map))
        }.onFailure { e ->
            AppLogUtils.e(MEMBER_PAY_TAG, "getOrderDetail: serialize response for log failed", e)
        }
        return response
    }

    /**
     * Reuses the image upload endpoint with image_type fixed to 0 and the application/zip MIME
     * type, bypasses execute and passes no headers argument to requestMultipart.
     */
    suspend fun uploadLogFile(
        context: Context,
        fileName: String,
        bytes: ByteArray,
    ): ApiResponseBody<Any> =
        ApiClient.requestMultipart(
            url = "${ApiClient.BASE_URL}/api/v1/upload/image",
            context = context,
            formFields = mapOf("image_type" to "0"),
            fileFieldName = "file",
            fileName = fileName,
            mimeType = "application/zip",
            bytes = bytes,
        )
}
