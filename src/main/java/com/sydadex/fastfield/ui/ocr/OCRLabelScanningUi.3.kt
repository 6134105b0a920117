package com.sydadex.fastfield.ui.ocr

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sydadex.fastfield.R
import com.sydadex.fastfield.model.ocr.OCRScanResultAction
import com.sydadex.fastfield.model.ocr.OCRScanState

// Overlay menu that lists the scan mappings of the current template and offers the
// template actions. Tapping outside the menu dismisses it.
@Composable
fun OCRTemplateMenuOverlay(
    state: OCRScanState,
    onAction: (OCRScanResultAction) -> Unit,
    buttonOffsetY: Dp,
) {
    // Full-screen transparent layer behind the menu. Any tap that reaches it sends
    // OnDismissTemplateMenu, and indication = null stops a ripple from flashing across the whole
    // screen. The interaction source is remembered so it survives recomposition.
    Box(
        Modifier
            .background(Color.Transparent)
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { onAction(OCRScanResultAction.OnDismissTemplateMenu) }
    ) {
        // The menu is 300dp wide and pinned to the top centre, shifted down by buttonOffsetY so it
        // opens below the button that triggered it.
        Box(Modifier
            .background(Color.Transparent)
            .width(300.dp)
            .align(Alignment.TopCenter)
            .offset(y = buttonOffsetY)
            .clickable(enabled = false) {}
        ) {
            Card(
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.background(Color.Transparent),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
            ) {
                LazyColumn(Modifier.fillMaxWidth()) {
                    val scanMappings = state.scanTemplateForCurrentForm.scanMappings
                    // Mapping rows appear only for a non-null, non-empty list; otherwise the menu
                    // may hold just the action block, or nothing.
                    if (scanMappings.isNullOrEmpty().not()) {
                        items(state.scanTemplateForCurrentForm.scanMappings.size) { index ->
                            val template = state.scanTemplateForCurrentForm.scanMappings[index]
                            // A mapping with a null name is shown as "_". The row is marked
                            // selected when its id equals the current mapping's id.
                            OCRTemplateMenuTemplateRow(
                                Modifier.fillMaxWidth(),
                                template.name ?: "_",
                                onAction,
                                selected = template.id == state.currentScanMapping.id,
                                index = index,
                            )
                        }
                    }
                    // The action block appears only when the current mapping has a name, so an
                    // unnamed current mapping gets no unselect, rename, save-as or delete rows.
                    if (state.currentScanMapping.name != null) {
                        // All four action rows sit in one lazy item, so they are laid out and
                        // scrolled as a single block after the mapping rows.
                        item {
                            // Shared by every action row so the four rows have the same padding,
                            // background and full width.
                            val rowModifier = Modifier
                                .fillMaxWidth()
                                .background(Color.White)
                                .padding(start = 42.dp, top = 8.dp, end = 14.dp, bottom = 8.dp)

                            // An 8dp transparent gap separates the action block from the mapping
                            // rows above it.
                            Spacer(
                                Modifier
                                    .height(8.dp)
                                    .background(Color.Transparent)
                            )
                            Row(
                                rowModifier.clickable(onClick = {
                                    onAction(OCRScanResultAction.OnTemplateUnselectClick)
                                }),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(stringResource(R.string.unselect), fontSize = 16.sp)
                                Icon(
                                    painterResource(R.drawable.arrow_u_left_top),
                                    contentDescription = stringResource(R.string.clear),
                                    tint = colorResource(R.color.ios_app_button_orange),
                                )
                            }
                            // Dividers go only between action rows, so no divider follows the last
                            // row.
                            HorizontalDivider()
                            Row(
                                rowModifier.clickable(onClick = {
                                    onAction(OCRScanResultAction.OnTemplateRenameClick)
                                }),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(stringResource(R.string.rename), fontSize = 16.sp)
                                Icon(
                                    painterResource(R.drawable.edit),
                                    contentDescription = stringResource(R.string.edit)
                                )
                            }
                            HorizontalDivider()
                            Row(
                                rowModifier.clickable(onClick = {
                                    onAction(OCRScanResultAction.OnTemplateSaveAsClick)
                                }),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(stringResource(R.string.save_as), fontSize = 16.sp)
                                Icon(
                                    painterResource(R.drawable.save_as),
                                    contentDescription = stringResource(R.string.save_as),
                                    tint = colorResource(R.color.fastFieldButtonBlue),
                                )
                            }
                            HorizontalDivider()
                            Row(
                                rowModifier.clickable(onClick = {
                                    onAction(OCRScanResultAction.OnTemplateDeleteClick)
                                }),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    stringResource(R.string.delete_template),
                                    fontSize = 16.sp,
                                )
                                Icon(
                                    painterResource(R.drawable.delete_forever_outline),
                                    contentDescription = stringResource(R.string.delete_template),
                                    tint = colorResource(R.color.buttonRed)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
