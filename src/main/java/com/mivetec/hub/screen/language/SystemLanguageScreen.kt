/*
 * Shows a language picker whose first entry is a follow-system option, followed by one entry per
 * code in the supported_language_codes resource array. A tap saves the code through
 * AppLocaleManager and applies it to MainActivity, then calls applyLanguageChange, which also
 * receives the device's supported-language state from LeManager. The selected entry is kept in one
 * saveable state value. Codes from resources, storage and the device are compared through
 * normalizeLanguageCode and normalizeAppLanguageCode. findSupportedLanguageByCode matches app
 * codes to device entries in looser and looser passes. Device entries are read by field name
 * through reflection.
 */
package com.mivetec.hub.screen.language

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.ixreno.core.LeManager
import com.mivetec.hub.BackButton
import com.mivetec.hub.MainActivity
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.ui.theme.HubMemberTextStyles
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.mivetec.hub.utils.AppLocaleManager
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun SystemLanguage(navController: NavController) {
    // Local row model; code "default" means follow the system, and name is the text shown on the
    // card.
    data class Lang(val code: String, val name: String)

    val context = LocalContext.current
    val activity = context as? Activity
    val coroutineScope = rememberCoroutineScope()
    val followSystemLanguage = stringResource(R.string.follow_system_language)
    // rememberSaveable gives the value restored after recreation, but the effect below overwrites
    // it once with what is persisted, so storage wins over saved UI state.
    val currentLanguage = rememberSaveable { mutableStateOf(resolveInitialLanguage(context)) }
    // 重新读取已保存的语言，同步列表选中态
    LaunchedEffect(Unit) {
        currentLanguage.value = resolveInitialLanguage(context)
    }
    val supportedLanguageCodes = stringArrayResource(R.array.supported_language_codes)
    // Rebuilt on each recomposition; Lang is a data class, so an equal list does not restart the
    // scroll effect keyed on it.
    val languages = buildList {
        add(Lang(code = "default", name = followSystemLanguage))
        supportedLanguageCodes.forEach { code ->
            add(Lang(code = code, name = languageAutonymForCode(code)))
        }
    }
    val listState = rememberLazyListState()

    // 订阅 SDK supported 状态（响应式）
    val supportedState = LeManager.data.supported.collectAsStateWithLifecycle()

    // 调试：打印 SDK 支持的语言列表
    LaunchedEffect(supportedState.value) {
        try {
            val model = supportedState.value
            AppLogUtils.d("SystemLanguage", "Device supports ${model.languages.size} languages:")
            model.languages.forEachIndexed { idx, lang ->
                val code = readLanguageCode(lang)
                // 优先读取 autonym，为空时回退到 name
                val autonym = runCatching {
                    // getDeclaredField looks only at fields declared on the entry's own class, not
                    // inherited ones; a missing or null autonym falls back to the name field, then
                    // to an empty string.
                    lang.javaClass.getDeclaredField("autonym").apply { isAccessible = true }.get(lang)?.toString().orEmpty()
                }.getOrNull()?.takeIf { it.isNotBlank() }
                    ?: runCatching {
                        lang.javaClass.getDeclaredField("name").apply { isAccessible = true }.get(lang)?.toString().orEmpty()
                    }.getOrNull().orEmpty()
                AppLogUtils.d("SystemLanguage", "  [$idx] code=$code autonym=$autonym")
            }
        } catch (t: Throwable) {
            AppLogUtils.d("SystemLanguage", "Failed to enumerate supported.languages: ${t.message}")
        }
    }
    // 保存语言选择的Toast导入
    val savingToast = stringResource(R.string.operation_success)
    val saveFailadToast = stringResource(R.string.operation_failed)
    val followSystemHint = stringResource(R.string.follow_system_language_hint)
    // 主题色
    val cardBackgroundColor = if (ExtendedTheme.isDarkTheme()) {
        LocalExtendedColors.current.myCardBackground
    } else {
        Color.White
    }
    val selectedColor = MaterialTheme.colorScheme.primary
    // 👉 自动滚动到选中项
    LaunchedEffect(currentLanguage.value, languages) {
        // The codes pass through isSameAppLanguage, so a saved "zh_CN" still selects the
        // "zh-Hans-CN" row; if nothing matches, the list stays where it is.
        val index = languages.indexOfFirst {
            isSameAppLanguage(currentLanguage.value, it.code)
        }
        if (index >= 0) {
            listState.animateScrollToItem(index)
        }
    }

    ColumnBackgroundDark(enableOuterScroll = false, navController = navController) {
        // 顶部导航栏
        CenterAlignedTopAppBar(
            title = { },
            navigationIcon = {
                BackButton(navController = navController)
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
                navigationIconContentColor = MaterialTheme.colorScheme.background,
                titleContentColor = MaterialTheme.colorScheme.background,
                actionIconContentColor = MaterialTheme.colorScheme.background
            )
        )

        // content
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp),
            state = listState,
            contentPadding = PaddingValues(vertical = 20.dp)
        ) {
            item(key = "follow_system") {
                LanguageCard(
                    title = stringResource(R.string.follow_system_language),
                    selected = isSameAppLanguage(currentLanguage.value, "default"),
                    cardColor = cardBackgroundColor,
                    selectedColor = selectedColor
                ) {
                    // Follow-system moves the tick at once, before the device answers, and is not
                    // rolled back on failure, unlike the per-language rows below.
                    currentLanguage.value = "default"
                    AppLocaleManager.setPersistedLanguage(context, "default")
                    (activity as? MainActivity)?.updateAppLocale("default")
                    // The success toast appears right away, before applyLanguageChange returns;
                    // failure reporting goes through the failureToast argument.
                    Toast.makeText(context.applicationContext, savingToast, Toast.LENGTH_SHORT).show()
                    coroutineScope.launch {
                        applyLanguageChange(
                            context = context,
                            savedLanguageCode = "default",
                            failureToast = saveFailadToast,
                            supportedState = supportedState
                        )
                    }
                }
                Text(
                    text = followSystemHint,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Codes in the resource array must be unique, because LazyColumn rejects duplicate
            // item keys.
            val manualLanguages = languages.filter { it.code != "default" }
            items(manualLanguages.size, key = { manualLanguages[it].code }) { index ->
                val languageItem = manualLanguages[index]
                val isSelected = isSameAppLanguage(currentLanguage.value, languageItem.code)

                LanguageCard(
                    title = languageItem.name,
                    selected = isSelected,
                    cardColor = cardBackgroundColor,
                    selectedColor = selectedColor
                ) {
                    // Taken before the new code is persisted, so a failed device change can
                    // restore both storage and the activity locale.
                    val previous = currentLanguage.value
                    AppLocaleManager.setPersistedLanguage(context, languageItem.code)
                    (activity as? MainActivity)?.updateAppLocale(languageItem.code)
                    Toast.makeText(context.applicationContext, savingToast, Toast.LENGTH_SHORT).show()
                    // Runs in the composition's coroutine scope, which is cancelled when this
                    // screen leaves composition.
                    coroutineScope.launch {
                        val success = applyLanguageChange(
                            context = context,
                            savedLanguageCode = languageItem.code,
                            failureToast = saveFailadToast,
                            supportedState = supportedState
                        )
                        // The tick only moves once the device confirms (or no device is there to
                        // ask).
                        if (success) {
                            currentLanguage.value = languageItem.code
                        } else if (!success) {
                            AppLocaleManager.setPersistedLanguage(context, previous)
                            (activity as? MainActivity)?.updateAppLocale(previous)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one tappable rounded card with the title on the left and a tint-coloured tick on the right
 * only when selected. The outer bottom padding comes before background and clickable, so the 12dp
 * gap between cards is neither coloured nor tappable, while the inner padding is part of the tap
 * area.
 */
@Composable
internal fun LanguageCard(
    title: String,
    selected: Boolean,
    cardColor: Color,
    selectedColor: Color,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .padding(bottom = 12.dp)
            .fillMaxWidth()
            .background(
                color = cardColor,
                shape = RoundedCornerShape(16.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onBackground,
            style = HubMemberTextStyles.bodyMuted14
        )

        if (selected) {
            Icon(
                painter = painterResource(R.drawable.ic_checked),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = selectedColor
            )
        }
    }
}

/**
 * Any value that AppLocaleManager treats as follow-system becomes "default"; every other value is
 * normalized, so a stored "zh_rTW" comes back as "zh-TW".
 */
private fun resolveInitialLanguage(context: Context): String {
    val persisted = AppLocaleManager.getPersistedLanguage(context)
    val codeToShow = if (AppLocaleManager.isFollowSystem(persisted)) {
        "default"
    } else {
        persisted
    }
    return normalizeAppLanguageCode(codeToShow)
}

/**
 * Maps aliases to the one spelling the list uses. For example, "zh_CN" becomes "zh-CN" and then
 * "zh-Hans-CN", "zh-hant" becomes "zh-TW", and an empty string becomes "default"; other codes keep
 * their case after normalizeLanguageCode.
 */
internal fun normalizeAppLanguageCode(raw: String): String {
    val base = normalizeLanguageCode(raw)
    return when (base.lowercase()) {
        "", "default" -> "default"
        "zh-cn", "zh-hans-cn", "zh-hans" -> "zh-Hans-CN"
        "zh-tw", "zh-hant-tw", "zh-hant" -> "zh-TW"
        else -> base
    }
}

/**
 * Case is ignored after both sides are normalized, so "zh-hans" and "zh_CN" compare equal.
 */
internal fun isSameAppLanguage(current: String, target: String): Boolean {
    return normalizeAppLanguageCode(current)
        .equals(normalizeAppLanguageCode(target), ignoreCase = true)
}

/**
 * 从 SDK 支持的语言列表中按 target code 找到对应的语言对象（兼容不同命名格式）
 */
internal fun <T> findSupportedLanguageByCode(
    supportedLanguages: List<T>,
    targetCode: String
): T? {
    // Follow-system has no device entry, so the caller gets null rather than a guess.
    if (AppLocaleManager.isFollowSystem(targetCode)) {
        return null
    }

    val normalizedTarget = normalizeLanguageCode(targetCode)
    // First pass is an exact match after separator normalization, ignoring case.
    supportedLanguages.firstOrNull { lang ->
        normalizeLanguageCode(readLanguageCode(lang)).equals(normalizedTarget, ignoreCase = true)
    }?.let { return it }

    // Second pass ignores separators; target "zh-TW" becomes "zhtw" and matches a device code such
    // as "zhTW" or "zh_TW".
    val targetCompact = normalizedTarget
        .replace("-", "")
        .replace("_", "")
        .lowercase()
    if (targetCompact.isNotBlank()) {
        supportedLanguages.firstOrNull { lang ->
            val code = normalizeLanguageCode(readLanguageCode(lang))
                .replace("-", "")
                .replace("_", "")
            code.equals(targetCompact, ignoreCase = true)
        }?.let { return it }
    }

    // Third pass applies only to Traditional Chinese targets: it takes the first entry whose code
    // contains "tw" or "hant", or whose autonym contains one of the listed characters.
    if (normalizedTarget.contains("tw", ignoreCase = true)
        || normalizedTarget.contains("hant", ignoreCase = true)
        || normalizedTarget.contains("traditional", ignoreCase = true)
    ) {
        supportedLanguages.firstOrNull { lang ->
            val code = readLanguageCode(lang).lowercase()
            if (code.contains("tw") || code.contains("hant")) {
                true
            } else {
                val text = runCatching {
                    val field = lang?.javaClass?.getDeclaredField("autonym")
                    field?.isAccessible = true
                    field?.get(lang)?.toString().orEmpty()
                }.getOrNull().orEmpty()
                text.contains("繁体") || text.contains("臺") || text.contains("台")
            }
        }?.let { return it }
    }

    // Last pass matches on the language part alone; "zh-TW" falls back to a device entry coded
    // "zh", and a target that begins with "-" has a blank base, so it returns null.
    val baseLang = normalizedTarget.substringBefore('-')
    if (baseLang.isBlank()) {
        return null
    }

    return supportedLanguages.firstOrNull { lang ->
        normalizeLanguageCode(readLanguageCode(lang)).equals(baseLang, ignoreCase = true)
    }
}

/**
 * Tries the fields in the listed order and returns the first one whose toString is not blank, so a
 * non-blank code field wins over name. Missing fields or access errors are skipped, and an empty
 * string means none of them gave text.
 */
internal fun readLanguageCode(language: Any?): String {
    if (language == null) return ""
    val fieldNames = listOf("code", "languageTag", "tag", "locale", "name")
    for (fieldName in fieldNames) {
        val value = runCatching {
            language.javaClass.getDeclaredField(fieldName).apply { isAccessible = true }.get(language)
        }.getOrNull()
        val text = value?.toString().orEmpty()
        if (text.isNotBlank()) return text
    }
    return ""
}

internal fun normalizeLanguageCode(raw: String): String {
    // Turns Android resource-qualifier spellings into tag form; "zh_rCN" becomes "zh-rCN" and then
    // "zh-CN".
    return raw.replace("_", "-")
        .replace("-r", "-", ignoreCase = true)
        .trim()
}

/**
 * Gives the language's name written in that same language by using its tag as both the subject and
 * the display locale. "zh-CN" is first widened to "zh-Hans-CN", and the normalized code is shown
 * when Locale returns a blank name.
 */
private fun languageAutonymForCode(code: String): String {
    val normalized = normalizeLanguageCode(code)
    val fallback = normalized
    val localeCode = when (normalized.lowercase()) {
        "zh-cn" -> "zh-Hans-CN"
        "zh-tw", "zh-hant-tw", "zh-hant" -> "zh-Hant-TW"
        else -> normalized
    }

    return Locale.forLanguageTag(localeCode)
        .getDisplayName(Locale.forLanguageTag(localeCode))
        .ifBlank { fallback }
}

/**
 * Applies the locale through AppLocaleManager, then also refreshes the activity only when the
 * given context is itself a MainActivity.
 */
fun updateLanguage(context: Context, languageCode: String) {
    AppLocaleManager.applyLocale(context, languageCode)
    (context as? MainActivity)?.updateAppLocale(languageCode)
}
