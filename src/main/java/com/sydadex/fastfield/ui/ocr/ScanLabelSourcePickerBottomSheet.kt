/*
 * Shows a bottom sheet where the user picks the source of a label image: camera, photo library or
 * a legacy scanner. The fragment hosts a ComposeView that renders ScanLabelSourcePickerContent and
 * passes one lambda per choice. Each choice calls sendAction, which posts the matching action
 * string as a fragment result and then closes the sheet. Cancel only dismisses, so no result is
 * posted. The layout switches between two sets of sizes, one for landscape and one for every other
 * orientation, and SourceOptionCard draws the two equal-width option tiles.
 */
package com.sydadex.fastfield.ui.ocr

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.sydadex.fastfield.ui.theme.FastFieldTheme
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sydadex.fastfield.R

/**
 * Bottom sheet asking where the label image comes from. The choice goes back to the host as the
 * fragment result "scan_label_source_picker_request" with its "action"; cancel sends nothing.
 */
class ScanLabelSourcePickerBottomSheet : BottomSheetDialogFragment() {

    /**
     * Returns a ComposeView instead of inflating XML, so the whole sheet body is the Compose tree
     * built below.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // With this strategy the composition is disposed together with the fragment's view
            // lifecycle, so it is released when the sheet's view is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                FastFieldTheme {
                    // Only the three source choices go through sendAction. Cancel calls dismiss
                    // directly, so the host cannot tell a cancel apart from a swipe-away.
                    ScanLabelSourcePickerContent(
                        onCamera = { sendAction(ScanLabelSourcePickerRouting.ACTION_CAMERA) },
                        onPhotoLibrary = { sendAction(ScanLabelSourcePickerRouting.ACTION_PHOTO_LIBRARY) },
                        onLegacyScanner = { sendAction(ScanLabelSourcePickerRouting.ACTION_LEGACY_SCANNER) },
                        onCancel = { dismiss() }
                    )
                }
            }
        }
    }

    /**
     * The result is set before dismiss so it is already stored under the request key when the
     * sheet is removed. The fragment result API keeps the latest unconsumed result per key, so a
     * second tap before the host reads the first would replace it.
     */
    private fun sendAction(action: String) {
        setFragmentResult(ScanLabelSourcePickerRouting.REQUEST_KEY, bundleOf(ScanLabelSourcePickerRouting.RESULT_ACTION to action))
        dismiss()
    }
}

/**
 * Stateless content: every user choice leaves through a callback, so this composable can be
 * previewed or reused outside the fragment.
 */
@Composable
fun ScanLabelSourcePickerContent(
    onCamera: () -> Unit,
    onPhotoLibrary: () -> Unit,
    onLegacyScanner: () -> Unit,
    onCancel: () -> Unit
) {
    // Reading the current configuration here makes the content recompose when the orientation
    // changes. All the paired values below are then chosen from it again.
    val config = LocalConfiguration.current
    val textHighEmphasis = colorResource(id = R.color.textHighEmphasis)
    val textMediumEmphasis = colorResource(id = R.color.textMediumEmphasis)
    val accent = colorResource(id = R.color.login_button_default)
    val lighterGray = colorResource(id = R.color.lighterGray)
    val barelyGray = colorResource(id = R.color.barelyGray)
    // Only ORIENTATION_LANDSCAPE selects the compact set. Portrait and undefined orientations both
    // get the larger values.
    val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE
    // In landscape the column takes 70% of the available width. For example, on a 1000dp-wide
    // sheet the 24dp side paddings leave 952dp, and 952 × 0.7 = 666.4dp.
    val contentFraction = if (isLandscape) 0.70f else 1f
    // The landscape cap then clamps that 666.4dp to 620dp. In portrait, Dp.Unspecified means
    // widthIn sets no upper limit.
    val maxContentWidth = if (isLandscape) 620.dp else Dp.Unspecified
    val outerHorizontalPadding = if (isLandscape) 24.dp else 16.dp
    val outerVerticalPadding = if (isLandscape) 6.dp else 8.dp
    val titleBottomPadding = if (isLandscape) 12.dp else 20.dp
    val rowBottomPadding = if (isLandscape) 12.dp else 16.dp
    val cardGap = if (isLandscape) 8.dp else 12.dp
    val cardHorizontalPadding = if (isLandscape) 10.dp else 12.dp
    val cardVerticalPadding = if (isLandscape) 14.dp else 20.dp
    val cardIconSize = if (isLandscape) 24.dp else 32.dp
    val titleStyle = if (isLandscape) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium
    val bodyStyle = if (isLandscape) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium
    val cancelStyle = if (isLandscape) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge

    // The box scrolls vertically so the content stays reachable when a landscape screen is too
    // short to fit it. Because the padding comes after verticalScroll, it lies inside the scrolled
    // content.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = outerHorizontalPadding, vertical = outerVerticalPadding),
        contentAlignment = Alignment.Center
    ) {
        // The fraction is applied first and widthIn then limits the result. Centering in both the
        // Box and the Column keeps the narrowed column in the middle.
        Column(
            modifier = Modifier
                .fillMaxWidth(contentFraction)
                .widthIn(max = maxContentWidth),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(id = R.string.scan_label_title),
                style = titleStyle,
                color = textHighEmphasis,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = titleBottomPadding)
            )

            // The two option cards share this row. The bottom padding separates them from the
            // Cancel button.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = rowBottomPadding),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Each card has weight 1f, so both get equal widths. Half of cardGap on each inner
                // side adds up to the full gap between them: 6 + 6 = 12dp in portrait and 4 + 4 =
                // 8dp in landscape. The padding sits before the card's clip and background, so the
                // gap stays transparent.
                SourceOptionCard(
                    iconRes = R.drawable.document_scanner,
                    title = stringResource(id = R.string.scan_label_camera),
                    subtitle = stringResource(id = R.string.scan_label_camera_subtitle),
                    iconTint = accent,
                    titleColor = textHighEmphasis,
                    subtitleColor = textMediumEmphasis,
                    borderColor = lighterGray,
                    backgroundColor = barelyGray,
                    iconSize = cardIconSize,
                    verticalPadding = cardVerticalPadding,
                    horizontalPadding = cardHorizontalPadding,
                    compact = isLandscape,
                    onClick = onCamera,
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = cardGap / 2)
                )
                SourceOptionCard(
                    iconRes = R.drawable.photo_library,
                    title = stringResource(id = R.string.scan_label_photo_library),
                    subtitle = stringResource(id = R.string.scan_label_photo_library_subtitle),
                    iconTint = accent,
                    titleColor = textHighEmphasis,
                    subtitleColor = textMediumEmphasis,
                    borderColor = lighterGray,
                    backgroundColor = barelyGray,
                    iconSize = cardIconSize,
                    verticalPadding = cardVerticalPadding,
                    horizontalPadding = cardHorizontalPadding,
                    compact = isLandscape,
                    onClick = onPhotoLibrary,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = cardGap / 2)
                )
            }

            // Cancel is outlined with a transparent fill. In landscape its content padding drops
            // to 8dp vertically and 0dp horizontally, which makes it shorter.
            OutlinedButton(
                onClick = onCancel,
                modifier = Modifier.fillMaxWidth(),
                border = BorderStroke(1.dp, lighterGray),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color.Transparent,
                    contentColor = textHighEmphasis
                ),
                contentPadding = if (isLandscape) PaddingValues(horizontal = 0.dp, vertical = 8.dp) else ButtonDefaults.ContentPadding
            ) {
                Text(
                    text = stringResource(id = R.string.cancel),
                    style = cancelStyle
                )
            }

            // The legacy scanner is offered only as a low-emphasis text button below Cancel, with
            // its text in the medium-emphasis color.
            TextButton(
                onClick = onLegacyScanner,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = if (isLandscape) PaddingValues(horizontal = 0.dp, vertical = 8.dp) else ButtonDefaults.ContentPadding
            ) {
                Text(
                    text = stringResource(id = R.string.scan_label_use_legacy_scanner),
                    color = textMediumEmphasis,
                    style = bodyStyle
                )
            }

            // The trailing space keeps the last button clear of the sheet's bottom edge: 4dp in
            // landscape and 8dp otherwise.
            Spacer(
                modifier = Modifier.height(if (isLandscape) 4.dp else 8.dp)
            )
        }
    }
}

/**
 * Draws one tappable tile with an icon, a title and a subtitle. All colors and sizes come from the
 * caller, and compact only switches the text styles and the icon gap.
 */
@Composable
private fun SourceOptionCard(
    iconRes: Int,
    title: String,
    subtitle: String,
    iconTint: Color,
    titleColor: Color,
    subtitleColor: Color,
    borderColor: Color,
    backgroundColor: Color,
    iconSize: Dp,
    verticalPadding: Dp,
    horizontalPadding: Dp,
    compact: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Modifier order matters here. Clip comes before background so the fill gets rounded corners,
    // and the border reuses the same 12dp shape. Clickable comes after clip so the ripple stays
    // inside the corners. Padding comes last, so the whole padded tile responds to taps.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(backgroundColor)
            .border(
                width = 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(12.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon has no content description. The title text below it already names the option
        // for accessibility services.
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = iconTint
        )
        // The gap between icon and title shrinks from 8dp to 6dp in compact mode.
        Spacer(modifier = Modifier.height(if (compact) 6.dp else 8.dp))
        Text(
            text = title,
            style = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
            color = titleColor,
            textAlign = TextAlign.Center
        )
        // In compact mode the subtitle drops to labelMedium, one step below the bodySmall title,
        // so the two lines stay visually ranked.
        Text(
            text = subtitle,
            style = if (compact) MaterialTheme.typography.labelMedium else MaterialTheme.typography.bodySmall,
            color = subtitleColor,
            textAlign = TextAlign.Center
        )
    }
}
