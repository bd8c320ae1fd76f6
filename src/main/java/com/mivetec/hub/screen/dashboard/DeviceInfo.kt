/*
 * Shows a screen of device details built from three sources: cloud product info, device info
 * stored in shared preferences, and live state from LeManager flows. Two effects reload the stored
 * and cloud data whenever their keys change. Each recomposition rebuilds the list of label/value
 * rows, taking for each row the first candidate that is not blank, "--" or "null", and leaving out
 * rows that have no usable value. The product name row becomes editable when the device reports
 * MODIFY_DEVICE_NAME support, and a true flag under DEVICE_NAME_UPDATED_KEY forces the stored info
 * to be read again.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.ixreno.core.LeManager
import com.mivetec.core.model.DeviceFeature
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.model.cloud.ProductInfo
import com.mivetec.hub.network.CloudServiceCompat
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.mivetec.hub.utils.DeviceInfo
import com.mivetec.hub.utils.SharedPreferencesUtils
import kotlinx.coroutines.flow.catch

/**
 * Saved-state key read from the current back stack entry. A value equal to true there triggers a
 * reload of the stored device info, and the flag is then reset to false so a later true triggers
 * again.
 */
const val DEVICE_NAME_UPDATED_KEY = "device_name_updated"

/**
 * Trims the input and returns null for null, empty, "--" or the literal text "null", so
 * placeholder values count as missing. For example, "  A1 " becomes "A1" and " -- " becomes null.
 */
private fun normalize(value: String?): String? {
    val text = value?.trim().orEmpty()
    return text.takeIf { it.isNotEmpty() && it != "--" && it != "null" }
}

/**
 * Scans in argument order and returns the first value that survives normalize, so earlier
 * arguments take priority. For example, (null, "--", "X") returns "X", and all-missing input
 * returns null.
 */
private fun firstNonBlank(vararg values: String?): String? {
    for (value in values) {
        val normalized = normalize(value)
        if (normalized != null) return normalized
    }
    return null
}

private fun reflectValue(receiver: Any?, names: List<String>): String? {
    if (receiver == null) return null
    for (name in names) {
        // 先按字段名（忽略大小写）查找，找到即返回
        runCatching {
            val field = receiver.javaClass.declaredFields.firstOrNull { field ->
                field.name.equals(name, ignoreCase = true)
            }
            if (field != null) {
                field.isAccessible = true
                return normalize(field.get(receiver)?.toString())
            }
        }

        // 再按无参方法名（忽略大小写）查找，找到即返回
        runCatching {
            val method = receiver.javaClass.methods.firstOrNull { method ->
                method.parameterCount == 0 && method.name.equals(name, ignoreCase = true)
            }
            if (method != null) {
                return normalize(method.invoke(receiver)?.toString())
            }
        }
    }
    return null
}

/**
 * Adds a row only when at least one candidate is usable. The row keeps the first usable candidate,
 * so callers list their sources from most to least preferred.
 */
private fun MutableList<DeviceInfoRow>.addIfPresent(
    labelRes: Int,
    vararg values: String?,
    editable: Boolean = false
) {
    firstNonBlank(*values)?.let { add(DeviceInfoRow(labelRes, it, editable)) }
}

@Composable
fun DeviceInfo(
    controller: NavController
) {
    // Captured here so the effect below can read shared preferences without holding a composable
    // call.
    val context = LocalContext.current

    // 从云端获取的产品信息（ProductInfo）
    var productInfo by remember { mutableStateOf<ProductInfo?>(null) }

    // Starts as null, and every row sourced from it is skipped until the first read completes.
    var deviceInfo: DeviceInfo? by remember { mutableStateOf(null) }

    val deviceState by LeManager.data.deviceState.collectAsStateWithLifecycle()
    val deviceConnectionState by LeManager.data.deviceInfo.collectAsStateWithLifecycle()
    val deviceType by LeManager.data.deviceType.collectAsStateWithLifecycle()
    val deviceCapabilities by LeManager.data.supported.collectAsStateWithLifecycle()
    // Any error from the bound-address flow becomes a null emission, and null is also the initial
    // value, so this state never throws into the UI.
    val boundAddress by LeManager.boundAddressFlow.catch<String?> { emit(null) }
        .collectAsStateWithLifecycle(null)
    val backStackEntry by controller.currentBackStackEntryAsState()
    // The check compares with true, so a missing key or any non-Boolean value counts as no
    // refresh.
    val deviceNeedsRefresh = backStackEntry
        ?.savedStateHandle
        ?.get<Any>(DEVICE_NAME_UPDATED_KEY) == true
    val canEditDeviceName = deviceCapabilities.supports(DeviceFeature.MODIFY_DEVICE_NAME)

    // 重新读取本地设备信息；若收到刷新信号则清除 flag
    // 使用 `dialId`、绑定地址与刷新信号作为 key
    LaunchedEffect(
        deviceState.dialId,
        boundAddress,
        deviceNeedsRefresh,
    ) {
        // The effect reruns when the dial id, the bound address or the refresh flag changes, so a
        // re-bind or a name edit picks up newly stored data.
        deviceInfo = SharedPreferencesUtils.getDeviceInfo(context)
        if (deviceNeedsRefresh) {
            // Resetting to false changes a key of this effect and relaunches it once more. That
            // rerun only rereads preferences, and because the flag is now false it does not reset
            // again, so the loop stops.
            backStackEntry?.savedStateHandle?.set(DEVICE_NAME_UPDATED_KEY, false)
        }
    }

    LaunchedEffect(
        deviceType,
        deviceState.dialId
    ) {
        // Only a successful response replaces productInfo. On failure the previous cloud data, or
        // null, stays in place and the rows fall back to local sources.
        CloudServiceCompat.getProductInfo(deviceType)
            .onSuccess { resp -> productInfo = resp.data }
    }
    val deviceModel = deviceConnectionState

    // Candidate order per row: product id prefers cloud pdClassCode, then the stored type, then
    // the live type. If pdClassCode is "" and the stored type is "--", the live deviceType is
    // shown.
    val rows = buildList {
        addIfPresent(
            R.string.product_id,
            productInfo?.pdClassCode,
            deviceInfo?.deviceType,
            deviceType
        )
        // The live product name wins over the stored name. The raw deviceType is the final
        // fallback, so this row shows whenever any type is known.
        addIfPresent(
            R.string.product_name,
            deviceModel.productName,
            deviceInfo?.deviceName,
            deviceType,
            editable = canEditDeviceName,
        )
        addIfPresent(
            R.string.device_serial,
            productInfo?.pdSubjectCode,
            deviceInfo?.dialId
        )
        // The address row comes only from stored info and is absent until the preferences hold
        // one.
        addIfPresent(R.string.box_mac_address, deviceInfo?.address)
    }

    // 界面：卡片样式（左侧标签、右侧值），并带 TopAppBar
    ColumnBackgroundDark(bottomBarShow = true, navActive = "my", navController = controller) {
        CenterAlignedTopAppBar(
            title = { Text(stringResource(R.string.device_current_device_info), fontWeight = FontWeight.SemiBold) },
            navigationIcon = {
                BackButtonLight(controller, MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f))
            },
            actions = {},
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            rows.forEach { row ->
                val cardModifier = Modifier
                MyCard(
                    modifier = cardModifier,
                    onTap = {
                        if (row.editable) {
                            controller.navigate("DEVICE_NAME_EDIT")
                        }
                    },
                    color = LocalExtendedColors.current.myCardBackground,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 0.dp)
                            .height(60.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight makes the label take the remaining width, which pushes the
                        // value and the optional icon to the right edge.
                        Text(
                            text = stringResource(row.labelRes),
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = MaterialTheme.typography.titleMedium.fontSize,
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 6.dp)
                        )
                        Text(
                            text = row.value,
                            color = LocalExtendedColors.current.cardArrowIconColor,
                            fontSize = MaterialTheme.typography.labelMedium.fontSize,
                            modifier = Modifier.padding(start = 12.dp)
                        )

                        // The icon marks the same rows that respond to taps, so the visual cue and
                        // the navigation stay in step.
                        if (row.editable) {
                            Spacer(modifier = Modifier.width(8.dp))
                            Icon(
                                painter = painterResource(id = R.drawable.ic_edit),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = LocalExtendedColors.current.cardArrowIconColor,
                            )
                        }
                    }
                }
            }
        }
    }
}
