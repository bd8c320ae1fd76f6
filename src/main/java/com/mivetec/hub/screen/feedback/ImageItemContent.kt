/*
 * Draws one thumbnail in a lazy list of picked images, with a delete icon that removes that image
 * from the shared selection. Each call reads the URI at the given index. Removing it from the
 * snapshot list makes composables that read the selection recompose.
 */
package com.mivetec.hub.screen.feedback

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.mivetec.hub.R

internal class ImageItemContent(
    private val items: List<Uri>,
    private val selectedImageUris: SnapshotStateList<Uri>
) {
    /**
     * Shows a selected image with a button that removes it from the selection.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or the lookup throws.
        val it = items[index]
        // The 78 dp box leaves 9 dp around the centred 60 dp image, so the 18 dp icon at the top
        // end overlaps the thumbnail's corner.
        Box(
            modifier = Modifier.Companion.size(78.dp)
        ) {
            // Crop fills the square, and the corners are rounded at 12 percent of the size, about
            // 7.2 dp.
            AsyncImage(
                model = it,
                contentDescription = "",
                modifier = Modifier.Companion
                    .clip(RoundedCornerShape(12))
                    .align(Alignment.Companion.Center)
                    .size(60.dp),
                contentScale = ContentScale.Companion.Crop,
            )
            // Unspecified tint keeps the drawable's own colors. The click removes the captured
            // URI, only its first occurrence if it appears more than once.
            Icon(
                painter = painterResource(id = R.drawable.con_icon_photo_del),
                contentDescription = null,
                modifier = Modifier.Companion
                    .clickable(
                        onClick = {
                            selectedImageUris.remove(it)
                        },
                    )
                    .align(Alignment.Companion.TopEnd)
                    .size(18.dp),
                tint = Color.Companion.Unspecified
            )
        }
    }
}
