/*
 * Shows a static guide for cancelling auto-renewal: a transparent centered top bar with a back
 * button, then three localized paragraphs stacked in a padded column. No state is kept; the title
 * and the empty actions slot come from the shared lambdas in AutoRenewalGuideScreenContent.
 */
package com.mivetec.hub.screen.user

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mivetec.hub.BackButton
import com.mivetec.hub.R
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark

/** 自动续费取消指引：标题栏与三段说明文字。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AutoRenewalGuideScreen(navController: NavController) {
    ColumnBackgroundDark(navController = navController) {
        // The transparent container lets whatever is drawn behind the bar show through it.
        CenterAlignedTopAppBar(
            title = AutoRenewalGuideScreenContent.autoRenewGuideTitleText,
            navigationIcon = { BackButton(navController) },
            actions = AutoRenewalGuideScreenContent.autoRenewGuideTopBarActions,
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
        )
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Paragraphs appear in list order. Adding a fourth only takes another resource id
            // here, and spacedBy puts 16.dp between each pair.
            listOf(
                R.string.auto_renew_guide_paragraph_1,
                R.string.auto_renew_guide_paragraph_2,
                R.string.auto_renew_guide_paragraph_3,
            ).forEach { res ->
                Text(
                    text = stringResource(res),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
