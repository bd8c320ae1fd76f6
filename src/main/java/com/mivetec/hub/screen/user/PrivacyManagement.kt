/*
 * Renders a privacy-management screen inside ColumnBackgroundDark: a top bar with a back button, a
 * circular primary-colored surface, then four tappable cards that each navigate to their own route
 * through the given NavController. Two cards use PrivacyLinkRow for a text-and-arrow row. The
 * other two build the same 60dp row inline with a leading 28dp icon. All four cards share one
 * background color, chosen from the current theme.
 */
package com.mivetec.hub.screen.user

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.mivetec.hub.BackButton
import com.mivetec.hub.R
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.ui.theme.LocalExtendedColors

@Composable
fun PrivacyManagement(
    navController: NavController
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // These two labels are read up front for the inline rows below, while the PrivacyLinkRow cards
    // resolve their labels in place; both happen during composition, so either way follows the
    // current locale.
    val PrivacyManagement = stringResource(R.string.privacy_management)
    val aboutThirdPartySdks = stringResource(R.string.about_third_party_sdks)
    val userinfoCollects = stringResource(R.string.userinfo_collects)

    // Recomputed on each recomposition: a dark theme takes the extended myCardBackground, any
    // other theme plain white, so all four cards switch together when the theme changes.
    val myCardBackground =
        if (ExtendedTheme.isDarkTheme()) {
            LocalExtendedColors.current.myCardBackground
        } else {
            Color.White
        }

    ColumnBackgroundDark(
        navController = navController
    ) {
        // The first positional argument of topAppBarColors is the container color, so Transparent
        // lets the ColumnBackgroundDark background show behind the title and back button.
        CenterAlignedTopAppBar(
            title = {
                Text(
                    text = PrivacyManagement,
                    fontSize = 14.sp
                )
            },
            navigationIcon = {
                BackButton(navController)
            },
            actions = {},
            colors = TopAppBarDefaults.topAppBarColors(
                Color.Transparent
            )
        )

        // spacedBy(12.dp) also puts gaps around the Spacers, so the space between the circle and
        // the first card is 12 + 20 + 12 = 44dp, and each card is 12dp from the next.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(40.dp))
            Surface(
                modifier = Modifier.size(80.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primary
            ) {

            }
            Spacer(Modifier.height(20.dp))

            // Keyed on navController, the lambda keeps the same instance across recompositions and
            // is rebuilt only when a different controller is passed in; each route string must
            // name a destination in the navigation graph, since navigate throws for an unknown
            // route.
            val onAgreementClick = remember(navController) {
                {
                    navController.navigate("USER_AGREEMENT")
                }
            }

            // A bare Modifier adds no extra layout, so the card takes its size from the row inside
            // it.
            MyCard(modifier = Modifier, onTap = onAgreementClick, color = myCardBackground) {
                PrivacyLinkRow(stringResource(R.string.user_agreement))
            }

            val onPrivacyClick = remember(navController) {
                {
                    navController.navigate("PRIVACY_POLICY")
                }
            }
            // Same remembered-callback pattern as the agreement card, differing only in route and
            // label.
            MyCard(modifier = Modifier, onTap = onPrivacyClick, color = myCardBackground) {
                PrivacyLinkRow(stringResource(R.string.privacy_policy))
            }

            val onThirdSdkClick = remember(navController) {
                {
                    navController.navigate("THIRD_PART_SDKS")
                }
            }
            MyCard(modifier = Modifier, onTap = onThirdSdkClick, color = myCardBackground) {
                // Matches PrivacyLinkRow's 16dp side padding and 60dp height, so these rows line
                // up with the link rows, but adds a leading icon.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .height(60.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Color.Unspecified draws the drawable in its own colors instead of tinting
                    // it.
                    Icon(
                        painter = painterResource(R.drawable.ic_third_sdk),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = Color.Unspecified
                    )

                    // weight(1f) gives the text the width left after both icons, which pins the
                    // arrow to the right edge, and the 10dp start padding keeps it off the icon.
                    Text(
                        text = aboutThirdPartySdks,
                        modifier = Modifier.weight(1f).padding(start = 10.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 14.sp
                    )

                    Icon(
                        painter = painterResource(R.drawable.ic_arrow_right),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = LocalExtendedColors.current.cardArrowIconColor
                    )
                }
            }

            // Same remembered-callback pattern; the route is passed to navigate exactly as written
            // here.
            val onCollectionsClick = remember(navController) {
                {
                    navController.navigate("USER_COLLECTIONS")
                }
            }
            MyCard(modifier = Modifier, onTap = onCollectionsClick, color = myCardBackground) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .height(60.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_userinfo_coolect),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = Color.Unspecified
                    )

                    Text(
                        text = userinfoCollects,
                        modifier = Modifier.weight(1f).padding(start = 10.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 14.sp
                    )

                    Icon(
                        painter = painterResource(R.drawable.ic_arrow_right),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = LocalExtendedColors.current.cardArrowIconColor
                    )
                }
            }
        }
    }
}

/** A card's row: the page's name and the arrow, 60dp high like the other rows of this page. */
@Composable
private fun PrivacyLinkRow(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(60.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no leading icon the text starts at the row's 16dp padding, and weight(1f) still
        // pushes the arrow to the right edge.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 14.sp
        )
        // The arrow uses the same extended cardArrowIconColor as the inline rows, so all four
        // cards show matching arrows.
        Icon(
            painter = painterResource(R.drawable.ic_arrow_right),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = LocalExtendedColors.current.cardArrowIconColor
        )
    }
}
