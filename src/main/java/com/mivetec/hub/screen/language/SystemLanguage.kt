/*
 * Sends the app's chosen language to a connected device through LeManager's message queue, then
 * records the sent Language in LeManager.data. applyLanguageChange is the entry point; for a
 * follow-system code it hands off to followSystemLanguage, which reads the OS locale and matches
 * it against the languages in the SupportedModel state. When there is no match, an English entry
 * or else the first entry is used. Each send is capped at 3000 ms; a timeout or a thrown exception
 * shows a short toast built from the caller's failure text and skips the LeManager.data update.
 */
package com.mivetec.hub.screen.language

import android.content.Context
import android.content.res.Resources
import android.widget.Toast
import androidx.compose.runtime.State
import com.ixreno.core.LeManager
import com.mivetec.core.message.SetLanguageMessage
import com.mivetec.core.model.Language
import com.mivetec.core.usecase.SupportedModel
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.utils.AppLocaleManager
import kotlinx.coroutines.withTimeoutOrNull

private suspend fun followSystemLanguage(
    context: Context,
    opFailedText: String,
    supported: State<SupportedModel>
) {
    // Resources.getSystem() reads the OS configuration rather than the app's, so an app-level
    // locale override does not change this tag; locales[0] is the user's top-preference locale.
    val systemTag = Resources.getSystem().configuration.locales[0].toLanguageTag()
    val normalized = normalizeAppLanguageCode(systemTag)
    AppLogUtils.d("SystemLanguage", "Follow-system selected. systemTag=$systemTag normalized=$normalized")
    // A null here sends control to the fallback branch rather than aborting.
    val selectedLang: Language? = findSupportedLanguageByCode(supported.value.languages, normalized)
    try {
        if (selectedLang != null) {
            AppLogUtils.d("SystemLanguage", "Matched device language: ${readLanguageCode(selectedLang)}")
            // withTimeoutOrNull yields null when 3000 ms pass, or when enqueueMessage itself
            // yields null; either way the early return leaves LeManager.data untouched.
            val result = withTimeoutOrNull(3000L) { LeManager.enqueueMessage(SetLanguageMessage(selectedLang)) }
            if (result == null) {
                AppLogUtils.w("SystemLanguage", "SetLanguageMessage timeout(3s): ${readLanguageCode(selectedLang)}")
                Toast.makeText(context.applicationContext, "$opFailedText (device sync timeout)", Toast.LENGTH_SHORT).show()
                return
            }
            AppLogUtils.d("SystemLanguage", "SetLanguageMessage result: $result")
            // Any throw while inspecting the result is logged and swallowed, so the language is
            // still recorded below.
            runCatching {
                if (result.isSuccess) AppLogUtils.d("SystemLanguage", "Device accepted language change")
                result.exceptionOrNull()?.let { AppLogUtils.d("SystemLanguage", "Device rejected language change: ${it.message}") }
            }.onFailure { AppLogUtils.d("SystemLanguage", "Result handling not supported: ${it.message}") }
            // Reached whether the device accepted or rejected the change; only a timeout or an
            // exception skips it.
            LeManager.data.updateLanguage(selectedLang)
        } else {
            AppLogUtils.d("SystemLanguage", "No matching device language for $normalized. Falling back to English or first supported.")
            // Example: supported [de, en-US, fr] picks en-US; [de, fr] picks de; an empty list
            // gives null and nothing is sent.
            val fallbackLang = supported.value.languages.firstOrNull {
                normalizeLanguageCode(readLanguageCode(it)).startsWith("en", ignoreCase = true)
            } ?: supported.value.languages.firstOrNull()
            if (fallbackLang == null) {
                AppLogUtils.d("SystemLanguage", "Device reports no supported languages")
            } else {
                AppLogUtils.d("SystemLanguage", "Fallback language selected: ${readLanguageCode(fallbackLang)}")
                val result = withTimeoutOrNull(3000L) { LeManager.enqueueMessage(SetLanguageMessage(fallbackLang)) }
                if (result == null) {
                    AppLogUtils.w("SystemLanguage", "Fallback SetLanguageMessage timeout(3s): ${readLanguageCode(fallbackLang)}")
                    Toast.makeText(context.applicationContext, "$opFailedText (device sync timeout)", Toast.LENGTH_SHORT).show()
                    return
                }
                AppLogUtils.d("SystemLanguage", "Fallback SetLanguageMessage result: $result")
                runCatching {
                    if (result.isSuccess) AppLogUtils.d("SystemLanguage", "Device accepted fallback language change")
                    result.exceptionOrNull()?.let { AppLogUtils.d("SystemLanguage", "Device rejected fallback language change: ${it.message}") }
                }.onFailure { AppLogUtils.d("SystemLanguage", "Result handling not supported: ${it.message}") }
                LeManager.data.updateLanguage(fallbackLang)
            }
        }
    } catch (e: Exception) {
        // Catches exceptions thrown by enqueueMessage or updateLanguage in either branch; the
        // timeout itself never reaches here because withTimeoutOrNull turns it into null.
        AppLogUtils.e("SystemLanguage", "enqueueMessage failed (follow-system): ${e.message}")
        Toast.makeText(context.applicationContext, "$opFailedText (device sync failed)", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Pushes the app language just chosen to the connected device. "default" (follow system) goes
 * through [followSystemLanguage]; any other code is matched against the device's languages, with
 * English or the first supported one as the fallback. With no device languages known (no device)
 * nothing is sent. Returns false only when the device did not answer within 3 s or the send
 * failed, so the caller can restore the previous app language.
 */
internal suspend fun applyLanguageChange(
    context: Context,
    savedLanguageCode: String,
    failureToast: String,
    supportedState: State<SupportedModel>
): Boolean {
    if (AppLocaleManager.isFollowSystem(savedLanguageCode)) {
        followSystemLanguage(context, failureToast, supportedState)
        // Always true, because followSystemLanguage returns nothing and shows its own failure
        // toast, so the caller never reverts on this path.
        return true
    }
    val languages = supportedState.value.languages
    val target = findSupportedLanguageByCode(languages, savedLanguageCode)
        ?: languages.firstOrNull { normalizeLanguageCode(readLanguageCode(it)).startsWith("en", ignoreCase = true) }
        ?: languages.firstOrNull()
        ?: return true
    return try {
        val result = withTimeoutOrNull(3000L) { LeManager.enqueueMessage(SetLanguageMessage(target)) }
        if (result == null) {
            AppLogUtils.w("SystemLanguage", "SetLanguageMessage timeout(3s): ${readLanguageCode(target)}")
            Toast.makeText(context.applicationContext, "$failureToast (device sync timeout)", Toast.LENGTH_SHORT).show()
            false
        } else {
            // Any non-null result is treated as success here, even one carrying a device
            // rejection; it is not inspected on this path.
            LeManager.data.updateLanguage(target)
            true
        }
    } catch (e: Exception) {
        AppLogUtils.e("SystemLanguage", "enqueueMessage failed (select): ${e.message}")
        Toast.makeText(context.applicationContext, "$failureToast (device sync failed)", Toast.LENGTH_SHORT).show()
        false
    }
}
