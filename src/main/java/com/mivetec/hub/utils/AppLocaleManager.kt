/*
 * Saves a chosen language tag in private shared preferences and builds a Context whose
 * configuration uses the matching locale. wrapContext reads the saved tag, while applyLocale can
 * save a new tag first. Both then go through createLocalizedContext, which also changes the
 * process-wide default Locale as a side effect. A blank tag or "default" means the app follows the
 * system locale.
 */
package com.mivetec.hub.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import java.util.Locale

object AppLocaleManager {

    private const val PREF_NAME = "app_locale_pref"
    private const val KEY_LANGUAGE_TAG = "selected_language_tag"

    fun getPersistedLanguage(context: Context): String {
        // Returns an empty string when nothing has been saved, and isFollowSystem treats that as
        // following the system.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE_TAG, "") ?: ""
    }

    fun setPersistedLanguage(context: Context, languageTag: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE_TAG, languageTag)
            .apply()
    }

    fun wrapContext(context: Context): Context {
        return createLocalizedContext(context, getPersistedLanguage(context))
    }

    fun applyLocale(context: Context, languageTag: String, persist: Boolean = true): Context {
        if (persist) {
            setPersistedLanguage(context, languageTag)
        }
        return createLocalizedContext(context, languageTag)
    }

    fun isFollowSystem(languageTag: String): Boolean {
        return languageTag.isBlank() || languageTag == "default"
    }

    private fun resolveLocale(languageTag: String): Locale {
        return if (isFollowSystem(languageTag)) {
            // Reads the system-wide configuration rather than this app's, so an earlier override
            // is not picked up again.
            Resources.getSystem().configuration.locales[0]
        } else {
            Locale.forLanguageTag(languageTag)
        }
    }

    private fun createLocalizedContext(context: Context, languageTag: String): Context {
        val locale = resolveLocale(languageTag)
        Locale.setDefault(locale)

        // Copies the current configuration so only the locale changes and the source context keeps
        // its own resources.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocales(LocaleList(locale))
        configuration.setLocale(locale)

        return context.createConfigurationContext(configuration)
    }
}
