/*
 * Renders a status banner for a photo's AI analysis: a header row of icon, title, status line and
 * trailing action, with a thin accent bar under it. The caller supplies the status, counts,
 * offline flag and failure reason, and the banner itself keeps no state. When isOffline is true, a
 * fixed offline header replaces the whole status-driven header, so neither callback can be
 * reached. Otherwise two separate `when` blocks on the same status pick the subtitle text and the
 * trailing control, so the two must be kept in step when a status or reason is added. The bottom
 * bar depends only on status, not on isOffline.
 */
package com.sydadex.fastfield.ui.insights

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sydadex.fastfield.R
import com.sydadex.fastfield.viewmodels.AiPhotoInsightsManager

import sdk.pendo.io.pendoTag

/**
 * Gradient colors used for the bottom border, progress indicators and accents.
 */
private val GradientStart = Color(0xFF6366F1) // Indigo
/**
 * Paired with GradientStart as the second stop of the bottom gradient line, and used at 20% alpha
 * as the progress bar's track colour.
 */
private val GradientEnd = Color(0xFF8B5CF6)   // Violet
/**
 * Painted behind the whole column, so it sits under both the header row and the bottom bar.
 */
private val BannerBackground = Color(0xFFF8F9FA) // Light gray

/**
 * "AI Photo Insights" banner showing the analysis status of a photo and the
 * matching action (analyze, view findings or retry).
 */
@Composable
fun AiInsightsBanner(
    modifier: Modifier = Modifier,
    status: AiPhotoInsightsManager.PhotoStatus?,
    findingsCount: Int,
    addedToNotesCount: Int = 0,
    isOffline: Boolean = false,
    failureReason: AiPhotoInsightsManager.FailureReason? = null,
    onAnalyze: () -> Unit,
    onViewFindings: () -> Unit
) {
    // The caller's modifier comes first in the chain, so any padding it adds lies outside the
    // light background rather than inside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(BannerBackground)
    ) {
        // Header row
        if (isOffline) {
            // This branch shows no status text and no button, so while offline the analyze, retry
            // and view actions are all unreachable whatever the status is.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The same offline icon is drawn at both ends of the row, and its null content
                // description means screen readers skip it.
                Image(
                    painter = painterResource(R.drawable.ic_wifi_off),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp)
                )
                Spacer(Modifier.size(8.dp))
                // Weight 1f gives this text column all the width left over after the fixed-size
                // icons, which pushes the trailing icon to the end edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.ai_photo_insights),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = stringResource(R.string.not_available_offline_short),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
                // Without a weighted sibling taking the spare width, this icon would sit next to
                // the text instead of at the row's end.
                Image(
                    painter = painterResource(R.drawable.ic_wifi_off),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp)
                )
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_sparkles_gradient),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp)
                )
                Spacer(Modifier.size(8.dp))
                // As in the offline row, the weighted column pushes the trailing action control to
                // the end edge and lets long subtitles wrap instead of squeezing the button.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.ai_photo_insights),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold
                    )
                    // This `when` is an expression, so it must cover every case; a null status is
                    // treated the same as PENDING and prompts the user to start a check.
                    val statusText = when (status) {
                        null, AiPhotoInsightsManager.PhotoStatus.PENDING ->
                            stringResource(R.string.tap_to_check_for_issues)
                        AiPhotoInsightsManager.PhotoStatus.ANALYZING ->
                            stringResource(R.string.this_may_take_a_moment)
                        AiPhotoInsightsManager.PhotoStatus.INSIGHTS_READY ->
                            stringResource(R.string.ai_generated_tap_to_view)
                        AiPhotoInsightsManager.PhotoStatus.FAILED ->
                            when (failureReason) {
                                // For a quota failure, two strings are joined with a newline,
                                // giving a two-line subtitle with no retry hint to match the
                                // missing retry button further down.
                                AiPhotoInsightsManager.FailureReason.QUOTA_EXCEEDED ->
                                    "${stringResource(R.string.analysis_failed)}\n${stringResource(R.string.account_monthly_usage_limit_reached)}"
                                else ->
                                    stringResource(R.string.analysis_failed_tap_to_retry)
                            }
                    }
                    Text(
                        text = statusText,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
                // This `when` is a statement, so it picks the trailing control for each status; it
                // must stay consistent with the subtitle chosen above.
                when (status) {
                    null, AiPhotoInsightsManager.PhotoStatus.PENDING -> {
                        GradientPillButton(
                            text = stringResource(R.string.analyze),
                            onClick = onAnalyze,
                            pendoTag = "ai_insights_analyze_button"
                        )
                    }
                    // Only a spinner and a label are shown here, with no clickable element, so a
                    // second analysis cannot be started from the banner while one is running.
                    AiPhotoInsightsManager.PhotoStatus.ANALYZING -> {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = GradientStart
                            )
                            Text(
                                text = stringResource(R.string.analyzing),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    AiPhotoInsightsManager.PhotoStatus.INSIGHTS_READY -> {
                        // The choice depends only on the added count. For example, 2 added out of
                        // 5 findings shows "✓ " plus added_count_indicator formatted with (2, 5),
                        // while 0 added shows the gradient pill labelled with findings_count
                        // formatted with 5.
                        if (addedToNotesCount > 0) {
                            // Already-added state: a text button with a checkmark and the
                            // added count. Clicking it opens the findings.
                            TextButton(
                                onClick = onViewFindings,
                                modifier = Modifier.pendoTag("ai_insights_view_findings_button")
                            ) {
                                // The check mark is joined to the localised text in code, so it
                                // appears in every language regardless of the string resource.
                                Text(
                                    text = "✓ " + stringResource(
                                        R.string.added_count_indicator, addedToNotesCount, findingsCount
                                    ),
                                    color = Color(0xFF22C55E), // Green
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        } else {
                            // Both variants call onViewFindings and carry the same analytics tag,
                            // so analytics records them as one action.
                            GradientPillButton(
                                text = stringResource(R.string.findings_count, findingsCount),
                                onClick = onViewFindings,
                                pendoTag = "ai_insights_view_findings_button",
                                showLeadingIcon = false
                            )
                        }
                    }
                    // If the failure was a quota overrun, nothing is drawn here, and the row ends
                    // with the text column alone.
                    AiPhotoInsightsManager.PhotoStatus.FAILED -> {
                        // Retry option for failures; hidden when the quota is exceeded.
                        if (failureReason != AiPhotoInsightsManager.FailureReason.QUOTA_EXCEEDED) {
                            // Retry reuses onAnalyze and the analyze tag, so a retry cannot be
                            // told apart from a first analysis by either the callback or the tag.
                            GradientPillButton(
                                text = stringResource(R.string.analyze),
                                onClick = onAnalyze,
                                pendoTag = "ai_insights_analyze_button"
                            )
                        }
                    }
                }
            }
        }

        // Gradient (or progress) bar at the bottom of the banner.
        if (status == AiPhotoInsightsManager.PhotoStatus.ANALYZING) {
            // No progress value is passed, so the bar is indeterminate. It is 3dp tall against the
            // gradient line's 2dp, so the banner grows by 1dp while analysis runs. It also shows
            // when offline if the status is ANALYZING.
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp),
                color = GradientStart,
                trackColor = GradientEnd.copy(alpha = 0.2f),
                strokeCap = StrokeCap.Round
            )
        } else {
            // Every other status, including null and any offline state that is not ANALYZING, gets
            // this static 2dp indigo-to-violet line.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(
                        Brush.horizontalGradient(
                            colors = listOf(GradientStart, GradientEnd)
                        )
                    )
            )
        }
    }
}
