/*
 * Shows a titled web page inside a WebView and limits what that WebView may load. WebScreen draws
 * a top bar whose back button pops the navigation stack, then places WebContainer below it.
 * WebContainer builds the WebView, applies fixed settings through applySecureSettings and checks
 * the entry URL and every link navigation with isTrustedUrl. A rejected entry URL is replaced by
 * about:blank, and JavaScript is enabled only when the caller asks for it and the URL passes the
 * check.
 */
package com.mivetec.hub.screen.about

import android.content.Context
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.ui.conpenont.ColumnWithBackground
import java.util.Locale

private const val WEB_SCREEN_TAG = "WebScreen"
/**
 * Hosts are matched exactly after lowercasing, so a subdomain such as a.vendor.example does not
 * match.
 */
private val TRUSTED_WEB_HOSTS = setOf(
    "vendor.example",
    "www.vendor.example"
)

/**
 * The host of the one cloud setting (hub.cloud.baseUrl) when it is set: the legal pages are then
 * served from there, so that host is trusted too. Null when unset.
 */
private fun configuredCloudHost(): String? =
    System.getProperty("hub.cloud.baseUrl")?.takeIf { it.isNotBlank() }
        ?.let { runCatching { Uri.parse(it).host?.lowercase(Locale.ROOT) }.getOrNull() }

// Only http(s) URLs on trusted hosts and bundled asset files are allowed.
internal fun isTrustedUrl(url: String): Boolean {
    // A parse failure counts as a rejection.
    val parsed = runCatching { Uri.parse(url) }.getOrNull() ?: return false
    return when (parsed.scheme?.lowercase(Locale.ROOT)) {
        "https", "http" -> parsed.host?.lowercase(Locale.ROOT)?.let { it in TRUSTED_WEB_HOSTS || it == configuredCloudHost() } == true
        "file" -> url.startsWith("file:///android_asset/")
        else -> false
    }
}

/**
 * Every setting is written on each call, so the factory path and the update path leave the WebView
 * in the same state; only JavaScript depends on the arguments.
 */
private fun applySecureSettings(
    settings: WebSettings,
    enableJavaScript: Boolean
) {
    settings.javaScriptEnabled = enableJavaScript
    settings.javaScriptCanOpenWindowsAutomatically = false
    settings.cacheMode = WebSettings.LOAD_NO_CACHE
    settings.domStorageEnabled = false
    settings.allowFileAccess = false
    settings.allowContentAccess = false
    settings.setSupportMultipleWindows(false)
    settings.allowFileAccessFromFileURLs = false
    settings.allowUniversalAccessFromFileURLs = false
    settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    // safeBrowsingEnabled only exists from API 26, hence the version guard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        settings.safeBrowsingEnabled = true
    }
}

@Composable
fun WebScreen(
    navController: NavController,
    name: String,
    url: String
) {
    ColumnWithBackground {
        CenterAlignedTopAppBar(
            title = { Text(name) },
            navigationIcon = {
                val goBack: () -> Unit = remember(navController) {
                    {
                        navController.popBackStack()
                    }
                }
                IconButton(onClick = goBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent
            )
        )

        WebContainer(
            modifier = Modifier.fillMaxSize(),
            url = url
        )
    }
}

@Composable
fun WebContainer(
    modifier: Modifier,
    url: String,
    javaScriptEnabled: Boolean = false
) {
    // Both lambdas are keyed on url and javaScriptEnabled. The factory runs once to create the
    // view, and update runs after creation and again when a new lambda instance arrives.
    AndroidView(
        factory = remember(url, javaScriptEnabled) {
            { context: Context ->
                WebView(context).apply {
                    val trustedUrl = isTrustedUrl(url)
                    applySecureSettings(
                        settings = settings,
                        enableJavaScript = javaScriptEnabled && trustedUrl
                    )

                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?
                        ): Boolean {
                            // A null request becomes an empty string, which has no scheme and is
                            // rejected.
                            val target = request?.url?.toString().orEmpty()
                            val allowed = isTrustedUrl(target)
                            if (!allowed) {
                                AppLogUtils.w(WEB_SCREEN_TAG, "Blocked untrusted navigation: $target")
                            }
                            return !allowed
                        }
                    }
                    if (trustedUrl) {
                        loadUrl(url)
                    } else {
                        AppLogUtils.w(WEB_SCREEN_TAG, "Blocked untrusted entry url: $url")
                        // Loading about:blank means no content comes from a rejected entry URL.
                        loadUrl("about:blank")
                    }
                }
            }
        },
        modifier = modifier.fillMaxSize(),
        update = remember(url, javaScriptEnabled) {
            { webView: WebView ->
                val trustedUrl = isTrustedUrl(url)
                applySecureSettings(
                    settings = webView.settings,
                    enableJavaScript = javaScriptEnabled && trustedUrl
                )
                if (trustedUrl) {
                    webView.loadUrl(url)
                } else {
                    AppLogUtils.w(WEB_SCREEN_TAG, "Blocked untrusted entry url on update: $url")
                    // This also clears whatever page was shown before the url changed to a
                    // rejected one.
                    webView.loadUrl("about:blank")
                }
            }
        }
    )
}
