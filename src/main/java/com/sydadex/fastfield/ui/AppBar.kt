/*
 * Draws a centred top bar with a fixed title, a back arrow and one optional action button, all in
 * white on the navigation bar colour. The caller owns every behaviour: the back and action clicks
 * are handed straight through as lambdas, and the action starts disabled unless the caller enables
 * it.
 */
package com.sydadex.fastfield.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.tooling.preview.PreviewLightDark
import com.sydadex.fastfield.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppBar(
    title: String,
    onBackClick: () -> Unit,
    appBarActionEnabled: Boolean = false,
    appBarActionIcon: ImageVector? = null,
    appBarContentDescription: String? = null,
    onAppBarActionClick: () -> Unit
)
{
    CenterAlignedTopAppBar(
        title = {Text(title)},
        navigationIcon = {
            IconButton(onClick = { onBackClick() }) {
                // The arrow has no content description, so screen readers get no label for it.
                Icon(Icons.AutoMirrored.Filled.ArrowBack,  contentDescription = null)
            }
        },
        actions = {
            IconButton(
                onClick = onAppBarActionClick,
                enabled = appBarActionEnabled,
                colors = IconButtonColors(
                    containerColor = Color.Unspecified,
                    contentColor = Color.White,
                    disabledContainerColor = Color.Unspecified,
                    disabledContentColor = colorResource(R.color.darkDisabledGray),
                    )
            ) {
                // With no icon, the action button is still laid out and still takes clicks when
                // enabled, but shows nothing.
                if (appBarActionIcon != null) {
                    // An explicit white tint overrides the button's content colour, so the
                    // disabled gray is not applied to this icon.
                    Icon(
                        imageVector = appBarActionIcon,
                        tint = Color.White,
                        contentDescription = appBarContentDescription)
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = colorResource(R.color.navigation_bar),
            navigationIconContentColor = Color.White,
            titleContentColor = Color.White
        )
    )
}

@PreviewLightDark
@Composable
fun AppBarPreview()
{
    // The preview shows the action disabled with a cloud icon, in both light and dark themes.
    AppBar("App Bar Title", {}, false, ImageVector.vectorResource(R.drawable.cloud_download_outline), "", {})
}
