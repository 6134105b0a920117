/*
 * Draws the two bars of the AI photo insights flow, which share one light-gray background and the
 * same padding. Everything the header shows comes from its parameters. Offline overrides selection
 * for both the icon and the subtitle. The trailing control is picked by a fixed priority:
 * analyzing first, then offline or no photos, then selection mode, then idle. The caller owns the
 * selection state and changes it through the click callbacks. The selection bar always offers
 * Cancel and offers Analyze only once at least one photo is chosen.
 */
package com.sydadex.fastfield.ui.insights

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sydadex.fastfield.R

import sdk.pendo.io.pendoTag

/**
 * Fully opaque ARGB value, used by both rows so that the header and the selection bar match.
 */
private val HeaderBackground = Color(0xFFF8F9FA) // Light gray, as the photo banners

/**
 * "AI Photo Insights" header above the multi-photo list: starts photo selection for analysis, or
 * while selecting shows the selected count with "select all".
 */
@Composable
fun AiInsightsHeader(
    selectionMode: Boolean,
    isAnalyzing: Boolean,
    isOffline: Boolean,
    selectedCount: Int,
    totalCount: Int,
    onSelectPhotosClick: () -> Unit,
    onSelectAllClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(HeaderBackground)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The wifi-off icon replaces the sparkles whenever isOffline is true, whatever the
        // selection or analysis state. The icon is decorative, so it has no content description.
        Image(
            painter = painterResource(if (isOffline) R.drawable.ic_wifi_off else R.drawable.ic_sparkles_gradient),
            contentDescription = null,
            modifier = Modifier.size(22.dp)
        )
        Spacer(Modifier.size(8.dp))
        // weight(1f) gives the text column all the width left after the icon and the trailing
        // control, which pushes that control to the right edge even though the row is arranged
        // from the start.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.ai_photo_insights),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold
            )
            // Offline wins over selection mode, so being offline while selecting shows the offline
            // note, not the count. Outside both states there is no subtitle, and its Text is not
            // emitted at all.
            val subtitle = when {
                isOffline -> stringResource(R.string.not_available_offline_short)
                // Both counts are passed to the format resource in order. For example, three of
                // ten photos selected passes 3 and 10.
                selectionMode -> stringResource(R.string.ai_insights_selected_count, selectedCount, totalCount)
                else -> null
            }
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
        }
        when {
            // The branches are checked in order, so the spinner shows while analyzing even when
            // offline or with zero photos, and it replaces any button.
            isAnalyzing -> CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
            // Offline, or with no photos, nothing is emitted and the trailing slot stays empty.
            isOffline || totalCount == 0 -> Unit
            // Select all shows in selection mode whatever selectedCount is, even when every photo
            // is already selected. The else branch below is reached only when the header is idle,
            // online and has at least one photo.
            selectionMode -> TextButton(
                onClick = onSelectAllClick,
                modifier = Modifier.pendoTag("ai_insights_select_all_button")
            ) {
                Text(text = stringResource(R.string.ai_insights_select_all))
            }
            else -> GradientPillButton(
                text = stringResource(R.string.ai_insights_select_photos),
                onClick = onSelectPhotosClick,
                pendoTag = "ai_insights_select_photos_button",
                showTrailingChevron = false
            )
        }
    }
}

/**
 * Bottom bar shown while photos are being selected: cancel, or analyze the selected photos.
 */
@Composable
fun AiInsightsSelectionBar(
    selectedCount: Int,
    onCancel: () -> Unit,
    onAnalyze: () -> Unit,
    modifier: Modifier = Modifier
) {
    // SpaceBetween keeps Cancel at the left edge and, when it is present, Analyze at the right.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(HeaderBackground)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        TextButton(
            onClick = onCancel,
            modifier = Modifier.pendoTag("ai_insights_selection_cancel_button")
        ) {
            Text(text = stringResource(R.string.cancel_uc))
        }
        // Analyze is hidden for zero (or any non-positive count), so onAnalyze can only be
        // triggered with at least one photo selected.
        if (selectedCount > 0) {
            GradientPillButton(
                text = stringResource(R.string.ai_insights_analyze_count, selectedCount),
                onClick = onAnalyze,
                pendoTag = "ai_insights_analyze_selected_button",
                showTrailingChevron = false
            )
        }
    }
}
