/*
 * Renders one row of a language list as a selectable card and, on tap, switches the app language
 * locally and then syncs it to the connected device. The index picks a SystemLanguageLang from
 * items, and the shared currentLanguage state decides which card is highlighted, so a tap on any
 * card updates every card that reads it. Device sync runs as a coroutine in scope. It sends either
 * the chosen language or a fallback from the device's supported list, with a three-second limit,
 * logs the reply and then aligns LeManager.data.
 */
package com.mivetec.hub.screen.language

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.ixreno.core.LeManager
import com.mivetec.core.message.SetLanguageMessage
import com.mivetec.core.model.Language
import com.mivetec.core.usecase.SupportedModel
import com.mivetec.hub.MainActivity
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.utils.AppLocaleManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds everything one row needs so it can serve as lazy-list item content; supported is read only
 * when a tap happens, so later changes to the device's list are seen.
 */
class LanguageItemContent(private val items: List<SystemLanguageLang>, private val listCardColor: Color, private val selectedColor: Color, private val currentLanguage: MutableState<String>, private val context: Context, private val activity: Activity, private val opSuccessText: String, private val scope: CoroutineScope, private val supported: State<SupportedModel>, private val opFailedText: String) {
    /**
     * The item scope is not used; index must lie within items or the lookup throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val lang = items[index]
        // Reading currentLanguage.value during composition ties this card's highlight to the
        // shared state, so a tap elsewhere recomposes it.
        val isSelected = isSameAppLanguage(currentLanguage.value, lang.code)

        LanguageCard(
            lang.name,
            isSelected,
            listCardColor,
            selectedColor,
            {
                // The local switch runs first and unconditionally: state, persisted choice,
                // activity locale and the success toast all happen before any device reply and
                // regardless of it.
                currentLanguage.value = lang.code
                AppLocaleManager.setPersistedLanguage(context, lang.code)
                (activity as? MainActivity)?.updateAppLocale(lang.code)
                Toast.makeText(context.applicationContext, opSuccessText, Toast.LENGTH_SHORT).show()
                // Device sync runs in a coroutine so a slow device never blocks the click, and any
                // Exception thrown inside falls through to the outer catch.
                scope.launch {
                    try {
                        // Lookup runs against the device's supported list at tap time; null means
                        // the device lacks this code, which sends control to the fallback branch.
                        val supportedLanguage = findSupportedLanguageByCode(
                            supported.value.languages,
                            lang.code
                        )
                        if (supportedLanguage != null) {
                            // withTimeoutOrNull cancels the send after 3000 ms and yields null,
                            // which the next check treats as a timeout.
                            val result = withTimeoutOrNull(3_000L) {
                                sendSetLanguageMessage(supportedLanguage)
                            }
                            if (result == null) {
                                AppLogUtils.w(
                                    "SystemLanguage",
                                    "SetLanguageMessage timeout(3s): ${readLanguageCode(supportedLanguage)}"
                                )
                                Toast.makeText(
                                    context.applicationContext,
                                    "$opFailedText (device sync timeout)",
                                    Toast.LENGTH_SHORT
                                ).show()
                                // Leaving here skips the cache update, so LeManager.data keeps its
                                // previous language after a timeout.
                                return@launch
                            }
                            AppLogUtils.d(
                                "SystemLanguage",
                                "SetLanguageMessage result: $result"
                            )
                            try {
                                // Acceptance and rejection are both only logged; a rejected change
                                // shows no toast and still reaches the cache update below.
                                if (result.isSuccess) {
                                    AppLogUtils.d("SystemLanguage", "Device accepted language change")
                                }
                                result.exceptionOrNull()?.let { error ->
                                    AppLogUtils.d(
                                        "SystemLanguage",
                                        "Device rejected language change: ${error.message}"
                                    )
                                }
                            } catch (e: Throwable) {
                                AppLogUtils.d("SystemLanguage", "Result handling not supported: ${e.message}")
                            }
                            // Align cache.
                            LeManager.data.updateLanguage(supportedLanguage)
                            return@launch
                        } else {
                            AppLogUtils.d(
                                "SystemLanguage",
                                "User-selected ${lang.code} not supported by device, falling back to English or first supported."
                            )
                            // Fallback to English if supported, else first supported
                            var fallback = supported.value.languages.firstOrNull { normalizeLanguageCode(readLanguageCode(it)).startsWith("en", ignoreCase = true) }
                            // Fallback order is the first supported code whose normalized form
                            // starts with "en" in any case, such as "en-US", then the first entry.
                            // With an empty list, fallback stays null and nothing is sent or
                            // toasted after the log above.
                            fallback = fallback ?: supported.value.languages.firstOrNull()
                            fallback?.let { f ->
                                val result = withTimeoutOrNull(3_000L) {
                                    sendFallbackSetLanguageMessage(f)
                                }
                                if (result == null) {
                                    AppLogUtils.w(
                                        "SystemLanguage",
                                        "Fallback SetLanguageMessage timeout(3s): ${readLanguageCode(f)}"
                                    )
                                    Toast.makeText(
                                        context.applicationContext,
                                        "$opFailedText (device sync timeout)",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    // As in the main path, a timeout leaves the cache unchanged.
                                    return@launch
                                }
                                AppLogUtils.d(
                                    "SystemLanguage",
                                    "Fallback SetLanguageMessage result: $result"
                                )
                                try {
                                    if (result.isSuccess) {
                                        AppLogUtils.d(
                                            "SystemLanguage",
                                            "Device accepted fallback language change"
                                        )
                                    }
                                    // A rejection is only logged; the cache still moves to the
                                    // fallback, while currentLanguage keeps the user's own pick.
                                    result.exceptionOrNull()?.let { error ->
                                        AppLogUtils.d(
                                            "SystemLanguage",
                                            "Device rejected fallback language change: ${error.message}"
                                        )
                                    }
                                } catch (e: Throwable) {
                                    AppLogUtils.d("SystemLanguage", "Result handling not supported: ${e.message}")
                                }
                                // Align cache to the fallback language
                                LeManager.data.updateLanguage(f)
                            }
                        }
                    } catch (e: Exception) {
                        // Reached by exceptions from the lookup, the send or the cache update; the
                        // user then sees this failure toast after the earlier success toast.
                        AppLogUtils.e("SystemLanguage", "enqueueMessage failed (select): ${e.message}")
                        Toast.makeText(
                            context.applicationContext,
                            "$opFailedText (device sync failed)",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        )
    }
}

/** Sends the chosen language to the connected device. */
private suspend fun sendSetLanguageMessage(lang: Language) = LeManager.enqueueMessage(SetLanguageMessage(lang))

/** Sends the fallback language when the device lacks the chosen one. */
private suspend fun sendFallbackSetLanguageMessage(lang: Language) = LeManager.enqueueMessage(SetLanguageMessage(lang))
