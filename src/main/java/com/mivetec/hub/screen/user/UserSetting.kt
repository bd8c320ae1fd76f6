/*
 * Builds the user settings screen as a column of tappable cards over a shared background
 * container. The account card appears only when a token is stored, and the language and theme
 * cards open their own routes through the NavController. The theme card shows the current mode,
 * read from a flow that triggers recomposition whenever the stored value changes. The cache card
 * shows the cache size, measured once on entry and again after each tap clears it. The token and
 * the first cache size come from one-shot effects, so the first frames show their defaults: no
 * account card and a size of 0.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.data.ThemeMode
import com.mivetec.hub.data.themeModeFlow
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.HubMemberTextStyles
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.mivetec.hub.utils.clearCache
import com.mivetec.hub.utils.formatCacheSize
import com.mivetec.hub.utils.getCacheSize

/**
 * Takes the NavController only to hand it to the container and the back button, and to navigate to
 * the account, language and theme routes when their cards are tapped.
 */
@Composable
fun UserSetting(navController: NavController) {
    // This one context is used for the theme flow, UserStore, the cache helpers and the Toast, so
    // every read and write works against the same app storage.
    val context = LocalContext.current
    // Until the flow emits, the mode is taken as SYSTEM, so the theme card can show the
    // follow-system label for a frame before it switches to the stored mode.
    val themeMode by context.themeModeFlow().collectAsState(initial = ThemeMode.SYSTEM)
    val notificationSettingLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
    }
    val prefs = remember {
        context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
    }
    // 常量定义
    val horizontalPadding = 16.dp
    // All four rows share this height and horizontalPadding, so the cards line up; changing either
    // one changes every row.
    val rowHeight = 60.dp
    var clearCache by remember { mutableStateOf(false) }
    var user by remember { mutableStateOf<User?>(null) }
    var token by remember { mutableStateOf("") }
    // Keyed on Unit, so it runs once when the screen enters composition and not on recomposition.
    // Until it sets token, token is an empty string and the account card stays hidden.
    LaunchedEffect(Unit) {
        user = UserStore.getUser(context)
        token = UserStore.getToken(context)
    }
    // Resolved here because stringResource can only be called during composition, and the
    // clear-cache onTap lambda runs outside it but still needs the message for the Toast.
    val clearCacheSuccess = stringResource(R.string.operation_success)
    var notificationsEnabled by remember { mutableStateOf(false) }
    var cacheSize by remember { mutableLongStateOf(0L) }
    // Starts as the formatted text for 0 bytes, so the row shows a zero size until the effect
    // below measures the real one.
    var cacheSizeFormat by remember { mutableStateOf(formatCacheSize(0L)) }
    // Also keyed on Unit, so it measures the cache once per entry. If getCacheSize throws, both
    // size states keep their 0 defaults and the row shows the formatted zero.
    LaunchedEffect(Unit) {
        try {
            val size = getCacheSize(context)
            cacheSize = size
            cacheSizeFormat = formatCacheSize(size)
        } catch (e: Exception) {
            // 忽略异常
        }
    }

    // The when covers SYSTEM, LIGHT and DARK, and each resolves to a string resource, so the label
    // follows both the stored mode and the current locale.
    val themeModeText = when (themeMode) {
        ThemeMode.SYSTEM -> stringResource(R.string.follow_system_mode)
        ThemeMode.LIGHT -> stringResource(R.string.light_mode)
        ThemeMode.DARK -> stringResource(R.string.dark_mode)
    }
    // The whole screen sits inside this container, which is given the "my" nav tag and the same
    // NavController used by the cards.
    ColumnBackgroundDark(navActive = "my", navController = navController) {
        val topAppBarColors =
            TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        // The container is transparent so the background behind it shows through, and only the
        // navigation icon has content. The back button is tinted with onBackground at 80% alpha.
        CenterAlignedTopAppBar(
            title = {

            },
            navigationIcon = {
                BackButtonLight(
                    navController,
                    MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                )
            },
            actions = {
            },
            colors = topAppBarColors
        )
        // Cards are stacked with 12dp between them and a 16dp outer margin, centred horizontally.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The token is the only gate, so the account entry appears as soon as the effect reads
            // a non-empty token, and tapping it navigates to USER_ACCOUNT.
            if (token.isNotEmpty()) {
                MyCard(
                    modifier = Modifier,
                    onTap = {
                        navController.navigate(route = "USER_ACCOUNT")
                    },
                    color = LocalExtendedColors.current.myCardBackground
                ) {
                    // Every card row uses this layout: a 28dp untinted icon, a weighted label, an
                    // optional value text, then a 16dp arrow, all centred vertically.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = horizontalPadding) // 内容内边距
                            .height(rowHeight),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Color.Unspecified leaves the drawable's own colours untouched. The
                        // trailing arrow instead takes cardArrowIconColor.
                        Icon(
                            painter = painterResource(id = R.drawable.ic_accountsafe),
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = Color.Unspecified,
                        )
                        // weight(1f) makes the label take all the width the fixed-size items
                        // leave, which pushes any value text and the arrow to the end of the row.
                        Text(
                            text = stringResource(id = R.string.account_and_security),
                            modifier = Modifier
                                .weight(1f) // 占用剩余空间
                                .padding(start = 12.dp),
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 14.sp,
                        )
                        Icon(
                            painter = painterResource(id = R.drawable.ic_arrow_right),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = LocalExtendedColors.current.cardArrowIconColor,
                        )
                    }
                }
            }
            // 语言设置
            MyCard(
                modifier = Modifier,
                onTap = {
                    navController.navigate(route = "SYSTEM_LANGUAGE")
                },
                color = LocalExtendedColors.current.myCardBackground
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = horizontalPadding) // 内容内边距
                        .height(rowHeight),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_language),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = Color.Unspecified,
                    )
                    // This label uses HubMemberTextStyles.bodyMuted14, while the account and cache
                    // labels set fontSize 14.sp directly, so these rows can look different if that
                    // style sets more than the size.
                    Text(
                        text = stringResource(id = R.string.language_settings),
                        modifier = Modifier
                            .weight(1f) // 占用剩余空间
                            .padding(start = 12.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                        style = HubMemberTextStyles.bodyMuted14,
                    )
                    Icon(
                        painter = painterResource(id = R.drawable.ic_arrow_right),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = LocalExtendedColors.current.cardArrowIconColor,
                    )
                }
            }
            //模式设置
            MyCard(
                modifier = Modifier,
                onTap = {
                    navController.navigate(route = "SYSTEM_MODE")
                },
                color = LocalExtendedColors.current.myCardBackground
            ) {
                // Tapping this card navigates to SYSTEM_MODE. The row matches the language row but
                // adds the current mode text before the arrow.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = horizontalPadding) // 内容内边距
                        .height(rowHeight),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_theme_mode),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = Color.Unspecified,
                    )
                    Text(
                        text = stringResource(id = R.string.mode_settings),
                        modifier = Modifier
                            .weight(1f) // 占用剩余空间
                            .padding(start = 12.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                        style = HubMemberTextStyles.bodyMuted14,
                    )
                    // themeModeText comes from collected flow state, so a mode chosen on the
                    // SYSTEM_MODE screen shows here once the flow emits, without any manual
                    // refresh.
                    Text(
                        text = themeModeText,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = MaterialTheme.typography.labelMedium.fontSize
                    )
                    Icon(
                        painter = painterResource(id = R.drawable.ic_arrow_right),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = LocalExtendedColors.current.cardArrowIconColor,
                    )
                }
            }
            //清除缓存
            MyCard(
                modifier = Modifier,
                onTap = {
                    com.mivetec.hub.utils.clearCache(context)
                    var size: Long = 0
                    try {
                        // The cache is measured again right after clearCache, so the label shows
                        // what is actually left rather than an assumed zero. A failed measurement
                        // leaves size at 0, and the Toast still follows because the exception is
                        // caught here.
                        size = getCacheSize(context)
                    } catch (e: Exception) {
                        // 忽略异常
                    }
                    cacheSize = size
                    cacheSizeFormat = formatCacheSize(size)
                    Toast.makeText(context, clearCacheSuccess, Toast.LENGTH_SHORT).show()
                    clearCache = true
                },
                color = LocalExtendedColors.current.myCardBackground
            ) {
                // Tapping this card runs the clear-cache steps in onTap rather than navigating
                // anywhere. The row uses the shared layout with a size text before the arrow.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = horizontalPadding) // 内容内边距
                        .height(rowHeight),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_clear_storage),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = Color.Unspecified,
                    )
                    Text(
                        text = stringResource(id = R.string.about_clear_cache),
                        modifier = Modifier
                            .weight(1f) // 占用剩余空间
                            .padding(start = 12.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 14.sp,
                    )
                    // cacheSizeFormat is written both by the entry effect and by each tap, so this
                    // text changes as soon as either of them finishes measuring.
                    Text(
                        text = cacheSizeFormat,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = MaterialTheme.typography.labelMedium.fontSize
                    )
                    // This arrow matches the other rows, even though tapping this card clears the
                    // cache in place instead of opening a screen.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_arrow_right),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = LocalExtendedColors.current.cardArrowIconColor,
                    )
                }
            }
        }
    }
}
