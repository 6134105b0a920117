/*
 * Renders one AI photo finding as a selectable card row, with a round checkbox on the left and a
 * text column on the right. The card keeps no selection state of its own. The caller passes
 * isSelected and receives the toggled value through onSelectionChanged, so the caller must feed
 * that value back for the checkbox to change. A non-blank plainTextResult replaces the badge,
 * title and description; otherwise the header shows a severity badge or a fallback glyph, then the
 * title. Corrective action and a confidence line follow in either layout.
 */
package com.sydadex.fastfield.ui.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sydadex.fastfield.R
import com.sydadex.fastfield.network.AiPhotoFinding

import sdk.pendo.io.pendoTag

/**
 * Severity badge fills, picked by SeverityBadge from the lowercased severity string.
 */
private val SeverityHigh = Color(0xFFDC2626)
private val SeverityMedium = Color(0xFFF97316)
private val SeverityLow = Color(0xFFEAB308)
/**
 * Confidence dot colors; the thresholds that choose among them sit in the when block inside
 * FindingCard.
 */
private val ConfidenceHigh = Color(0xFF22C55E)
private val ConfidenceMedium = Color(0xFFF97316)
private val ConfidenceLow = Color(0xFFDC2626)
private val SelectedCheckColor = Color(0xFF3B82F6)
private val CardBackground = Color.White
private val ClipboardGray = Color(0xFF9CA3AF)

/**
 * Each click asks for the opposite of the current isSelected; nothing toggles locally, so the
 * caller owns the selection.
 */
@Composable
fun FindingCard(
    finding: AiPhotoFinding,
    isSelected: Boolean,
    onSelectionChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // Clip comes before background so the white fill gets rounded corners, and clickable comes
    // before padding so the whole card, padding included, takes taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(CardBackground)
            .pendoTag("ai_finding_card_row")
            .clickable { onSelectionChanged(!isSelected) }
            .padding(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Selection circle
        Box(
            modifier = Modifier
                .padding(end = 10.dp)
                .height(24.dp),
            contentAlignment = Alignment.Center
        ) {
            // Held in a 24 dp tall box so the checkbox lines up with the 24 dp badge box in the
            // header row.
            RoundCheckbox(checked = isSelected)
        }

        // weight(1f) gives the text column all the width left after the checkbox.
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.weight(1f)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A null or blank plainTextResult falls through to the structured severity and
                // title layout.
                if (!finding.plainTextResult.isNullOrBlank()) {
                    Text(
                        text = finding.plainTextResult,
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else {
                    // Severity badge or clipboard icon
                    Box(
                        modifier = Modifier.height(24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // SeverityBadge draws nothing for values other than high, med, medium or
                        // low, so an unrecognized severity leaves this box empty rather than
                        // showing the fallback glyph.
                        if (!finding.severity.isNullOrBlank()) {
                            SeverityBadge(severity = finding.severity)
                        } else {
                            Text(
                                text = "\uD83D\uDCCB",
                                fontSize = 16.sp,
                                color = ClipboardGray
                            )
                        }
                    }

                    // Only null is checked, so an empty title still emits an empty bold Text.
                    if (finding.title != null) {
                        Text(
                            text = finding.title,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(top = 2.dp)
                        )
                    }
                }
            }

            // The description shares the plainTextResult test with the header, so a plain text
            // result hides it even when a description exists.
            if (finding.plainTextResult.isNullOrBlank() && finding.description != null) {
                Text(
                    text = finding.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Tinted with the theme primary color to set the action apart from the muted
            // description above it.
            if (!finding.correctiveAction.isNullOrBlank()) {
                Text(
                    text = finding.correctiveAction,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }

            // Confidence indicator
            if (finding.confidence != null) {
                // toInt truncates toward zero, so a confidence of 0.876 becomes 87 rather than 88.
                val confidencePercent = (finding.confidence * 100).toInt()
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(
                                when {
                                    // Bounds are inclusive: 0.8 is high, 0.5 is medium, and 0.49
                                    // falls to low.
                                    finding.confidence >= 0.8 -> ConfidenceHigh
                                    finding.confidence >= 0.5 -> ConfidenceMedium
                                    else -> ConfidenceLow
                                }
                            )
                    )
                    Text(
                        text = stringResource(R.string.confidence_percent, confidencePercent),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

/**
 * Draws a 24 dp circle filled with the selection color when checked, or a white circle with a gray
 * 2 dp ring when not; the border takes CircleShape itself so the ring follows the clip.
 */
@Composable
private fun RoundCheckbox(checked: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(24.dp)
            .clip(CircleShape)
            .then(
                if (checked) {
                    Modifier.background(SelectedCheckColor)
                } else {
                    Modifier
                        .background(Color.White)
                        .border(2.dp, Color(0xFFCCCCCC), CircleShape)
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // The glyph appears only in the checked state, so an unchecked circle stays empty.
        if (checked) {
            Text(
                text = "\u2713",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Matching ignores case, so "High" and "HIGH" both give the high label, and "med" and "medium"
 * share one label.
 */
@Composable
private fun SeverityBadge(severity: String) {
    // The else branch returns from the composable before any Text is emitted, which is how unknown
    // severities render nothing.
    val (bgColor, label) = when (severity.lowercase()) {
        "high" -> SeverityHigh to stringResource(R.string.high)
        "med", "medium" -> SeverityMedium to stringResource(R.string.med)
        "low" -> SeverityLow to stringResource(R.string.low)
        else -> return
    }

    // Background comes before padding so the rounded colored pill extends around the padded label.
    Text(
        text = label,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        color = Color.White,
        lineHeight = 13.sp,
        modifier = Modifier
            .background(bgColor, RoundedCornerShape(8.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp)
    )
}
