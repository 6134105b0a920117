package com.sydadex.fastfield.ui.ocr

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sydadex.fastfield.R
import com.sydadex.fastfield.model.ocr.OCRScanResultAction

// Draws one selectable template row in the template menu: a tappable row with an
// optional check icon, the template name, and a divider below it.

@Composable
fun OCRTemplateMenuTemplateRow(
    modifier: Modifier = Modifier,
    templateName: String,
    onAction: (OCRScanResultAction) -> Unit,
    isSelected: Boolean = true,
    mappingIndex: Int
) {


    // The clickable sits after padding, so taps register only inside the 4dp/8dp inset, a
    // 32dp-tall target within the fixed 40dp row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .height(40.dp)
            .padding(vertical = 4.dp, horizontal = 8.dp)
            .clickable {
                // Clicks identify the entry by mappingIndex, not by templateName.
                onAction(OCRScanResultAction.OnTemplateMenuRowClick(mappingIndex))
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if(isSelected) {
            Icon(
                painter = painterResource(id = R.drawable.check_circle_outline),
                contentDescription = stringResource(id = R.string.selected),
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .padding(end = 8.dp)
            )
        }
        // Unselected rows indent 32dp in place of the check icon and its 8dp end padding, so names
        // stay aligned.
        Text(
            text = templateName,
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(start = if (isSelected) 0.dp else 32.dp)
        )
    }
    // The divider is emitted beside the Row, not inside it, so the caller's layout places it and
    // the modifier never reaches it.
    HorizontalDivider()

}
