/*
 * Shows a dashboard card that previews at most three DialData entries fetched from
 * DialStoreViewModel and routes taps according to the connection state. On entering composition, a
 * LaunchedEffect starts a coroutine that calls getList with deviceType, -1, 1 and 3. It stores the
 * result in a remembered state, which feeds a three-column grid. The "view more" row and every
 * image follow one rule: while connectionState is anything other than Connected they call onClick,
 * otherwise they navigate. A selected badge marks the entry whose dialId matches the view model's
 * currentId, ignoring case.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil3.compose.AsyncImage
import com.mivetec.hub.R
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.screen.dial.DialStoreViewModel
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.mivetec.hub.utils.SharedPreferencesUtils
import kotlinx.coroutines.launch

@Composable
fun PictureCard(
    navController: NavController,
    deviceType: String,
    connectionState: MyConnection,
    onClick: () -> Unit,
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so it survives
    // recomposition and is shared with any other lookup of this type under that owner.
    val dashboardVM: DialStoreViewModel = viewModel()
    val context = LocalContext.current
    // Starts as an empty list rather than null, so the grid renders zero items until the fetch
    // returns. A null result from getList also falls back to zero items through the size check
    // below.
    val list = remember { mutableStateOf<List<DialData>?>(emptyList()) }
    // Collected only while the lifecycle is at least STARTED, so the selected badge updates when
    // the view model's currentId changes.
    val currentId by dashboardVM.currentId.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the fetch runs once per entry into composition and a later change of
    // deviceType does not fetch again.
    LaunchedEffect(Unit) {
        // 在协程中调用 API
        scope.launch {
            // Writing the state value triggers recomposition of the grid. The coroutine belongs to
            // the composition scope and is cancelled if PictureCard leaves composition before it
            // finishes.
            list.value = dashboardVM.getList(context, deviceType, -1, 1, 3)
        }
    }
    // onTap is empty, so tapping the card background does nothing; only the inner clickable
    // elements react.
    MyCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding( horizontal = 20.dp),
        onTap = { },
        color = LocalExtendedColors.current.myCardBackground,

        ) {

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title all leftover width, keeping the "view more" row at
                // its natural width on the right edge.
                Text(
                    stringResource(R.string.ai_dial),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = MaterialTheme.typography.titleSmall.fontSize,
                    fontWeight = FontWeight.Medium
                )
                // clickable comes before padding in the chain, so the 8dp padding lies inside the
                // touch area. sizeIn ensures the row is at least 48dp tall.
                Row(
                    modifier = Modifier
                        .sizeIn(minHeight = 48.dp)  // 48dp 作为组件的最小高度
                        .clickable {
                            // Disconnected, connecting or any other non-Connected state hands the
                            // tap to the caller instead of navigating.
                            if (connectionState != MyConnection.Connected) {
                                onClick()
                            } else {
                                navController.navigate("THEME_MARKET")
                            }
                        }
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        stringResource(R.string.view_more),
                        color = LocalExtendedColors.current.cardArrowIconColor,
                        fontSize = MaterialTheme.typography.labelMedium.fontSize
                    )
                    Icon(
                        painter = painterResource(R.drawable.ic_arrow_right_dub),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = LocalExtendedColors.current.cardArrowIconColor
                    )
                }
            }
            // 使用 LazyVerticalGrid 实现三个表盘展示
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),  // 一行显示三个表盘
                modifier = Modifier
                    .fillMaxWidth()
                    .height(92.dp),  // 设置网格高度
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 6.dp),  // 可选，设置内部填充
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The slot count is the full list size and the index check limits content to
                // three. For example, a list of five creates five slots, but slots 3 and 4 compose
                // nothing.
                items(list.value?.size ?: 0) { index ->
                    if (index < 3) {  // 只显示前三个表盘
                        // index is below the size used for items, so get is in range; data is null
                        // only when the list itself is null at this point.
                        val data = list.value?.get(index)
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 3.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                                // A null data gives a null model, so no image is loaded for that
                                // slot.
                                AsyncImage(
                                    model = data?.logo,
                                    contentDescription = "",
                                    modifier = Modifier
                                        .align(Alignment.Center)
                                        .clickable {
                                            if (connectionState != MyConnection.Connected) {
                                                onClick()
                                            } else {
                                                // When connected but data is null, the tap does
                                                // nothing.
                                                if (data != null) {
                                                    // The entry is written to shared preferences and
                                                    // then passed to two view model setters, all before
                                                    // navigate is called.
                                                    SharedPreferencesUtils.setPendingDialInfo(context,data)
                                                    dashboardVM.setPendingInfo(data)
                                                    dashboardVM.setPending(data)
                                                    navController.navigate(route = "THEME_INFO")
                                                }
                                            }
                                        }
                                        .fillMaxWidth()
                                        .aspectRatio(2f) // 宽高比 2:1
                                        .clip(RoundedCornerShape(12)),
                                    contentScale = ContentScale.Crop
                                )
                                // The ignoreCase overload of String?.equals returns true when both
                                // sides are null. So a null currentId with a missing dialId also
                                // shows the badge.
                                if (currentId.equals(data?.dialId, true)) {
                                    Icon(
                                        painter = painterResource(R.drawable.con_icon_selected),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .align(Alignment.TopEnd)
                                            .size(16.dp),
                                        tint = Color.Unspecified
                                    )
                                }
                            }

                            // Falls back to the unknown_name string when data is null. The text is
                            // kept to one unwrapped line and ellipsised when it overflows.
                            Text(
                                text = data?.name ?: stringResource(R.string.unknown_name),
                                color = LocalExtendedColors.current.cardArrowIconColor,
                                fontSize = MaterialTheme.typography.bodySmall.fontSize,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }


        }

    }

}
