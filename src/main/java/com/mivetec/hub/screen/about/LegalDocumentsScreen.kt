/*
 * Shows a legal-documents menu: a top bar with a back button and three identical tappable cards
 * that navigate to the "PRIVACY", "THIRD_PARTY_SDKS" and "PRIVACY_CHECKLIST" routes through the
 * passed NavController. The card background and arrow tint are read from the theme once at the top
 * of the composable and shared by all three cards. Each card is a fixed-height row holding a label
 * on the left and a small arrow icon pinned to the right.
 */
package com.mivetec.hub.screen.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mivetec.hub.BackButton
import com.mivetec.hub.R
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.ui.theme.LocalExtendedColors

@Composable
fun LegalDocumentsScreen(navController: NavController) {
    // In dark theme the cards take the extended myCardBackground colour, and in light theme they
    // are plain white; all three cards use this one value.
    val cardBackgroundColor = if (ExtendedTheme.isDarkTheme()) {
        LocalExtendedColors.current.myCardBackground
    } else {
        Color.White
    }
    // This is read once and reused as the tint of every arrow icon below, so all three arrows
    // always match.
    val cardArrowColor = LocalExtendedColors.current.cardArrowIconColor

    ColumnBackgroundDark(navController = navController) {
        // The container colour is transparent so whatever ColumnBackgroundDark draws shows behind
        // the bar. The title reuses the about_privacy_policy string, the same string as the first
        // card's label.
        CenterAlignedTopAppBar(
            title = {
                Text(
                    text = stringResource(R.string.about_privacy_policy),
                    fontWeight = FontWeight.Bold
                )
            },
            navigationIcon = { BackButton(navController = navController) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
        // spacedBy(12.dp) puts 12dp only between neighbouring cards, not above the first or below
        // the last. The 20dp side padding is the only inset from the screen edge, since each card
        // fills the remaining width.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // remember keyed on navController keeps the same click lambda across recompositions,
            // so MyCard gets a stable onClick; a new lambda is made only when the controller
            // changes. The route string must match a destination in the controller's graph, or
            // navigate throws.
            // The privacy policy text itself, above the two lists it comes with.
            MyCard(
                modifier = Modifier.fillMaxWidth(),
                onTap = remember(navController) { { navController.navigate("PRIVACY") } },
                shape = RoundedCornerShape(14.dp),
                color = cardBackgroundColor
            ) {
                // The 62dp height is set on the row, so it fixes the card's height. The 16dp
                // horizontal padding keeps the label and the arrow off the card's rounded edges.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .height(62.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the label all the width left after the 16dp icon, which
                    // pushes the arrow against the right padding. The row stays 62dp tall even
                    // when a long label needs more room.
                    Text(
                        text = stringResource(R.string.about_privacy_policy),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    // A null contentDescription marks the arrow as decorative, so accessibility
                    // services announce only the label text.
                    Icon(
                        painter = painterResource(R.drawable.ic_arrow_right),
                        contentDescription = null,
                        tint = cardArrowColor,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }

            // This card keeps the first card's layout exactly; the only differences are its label
            // and the "THIRD_PARTY_SDKS" route, which must also exist in the navigation graph.
            MyCard(
                modifier = Modifier.fillMaxWidth(),
                onTap = remember(navController) { { navController.navigate("THIRD_PARTY_SDKS") } },
                shape = RoundedCornerShape(14.dp),
                color = cardBackgroundColor
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .height(62.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This label comes from about_third_party_sdks; the rest of its styling
                    // matches the first card's label.
                    Text(
                        text = stringResource(R.string.about_third_party_sdks),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    Icon(
                        painter = painterResource(R.drawable.ic_arrow_right),
                        contentDescription = null,
                        tint = cardArrowColor,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }

            // The three cards differ only in route and label string, so changing the shape, colour
            // or height means editing each copy.
            MyCard(
                modifier = Modifier.fillMaxWidth(),
                onTap = remember(navController) { { navController.navigate("PRIVACY_CHECKLIST") } },
                shape = RoundedCornerShape(14.dp),
                color = cardBackgroundColor
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .height(62.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This label uses the about_privacy_checklist string, with the same weight and
                    // style as the labels above.
                    Text(
                        text = stringResource(R.string.about_privacy_checklist),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    // Like the other arrows, this icon is 16dp, uses the shared tint and has no
                    // description.
                    Icon(
                        painter = painterResource(R.drawable.ic_arrow_right),
                        contentDescription = null,
                        tint = cardArrowColor,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }

        }
    }
}
