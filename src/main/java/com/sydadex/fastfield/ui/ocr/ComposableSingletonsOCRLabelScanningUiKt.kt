/*
 * Holds composable lambdas that each render one text or icon from string, drawable and color
 * resources, for use as button, label, field and icon content. Because each lambda is a property
 * of a singleton object, it is created once and the same instance is passed wherever it is used.
 * Three of them take a RowScope receiver, so they fit only content slots that supply a RowScope,
 * such as a button's content; the others take no receiver.
 */
package com.sydadex.fastfield.ui.ocr

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.sydadex.fastfield.R

@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsOCRLabelScanningUiKt {
    internal val fieldMappingsLabel: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.field_mappings))
    }

    /**
     * Text is set to white rather than inheriting the surrounding content color, so it relies on a
     * dark background behind it.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cancel),
            modifier = Modifier,
            color = Color.White
        )
    }

    internal val importTextButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.import_text), modifier = Modifier)
    }

    internal val saveTemplateText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.save_template))
    }

    /**
     * Same drawable and description as clearIconTrailing; the clear string doubles as the
     * accessibility label.
     */
    internal val clearIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.clear),
            contentDescription = stringResource(R.string.clear)
        )
    }

    internal val clearText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.clear))
    }

    /**
     * The color comes from the current MaterialTheme, so this label follows the active color
     * scheme.
     */
    internal val templateNameLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.template_name),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Uses a fixed color resource, so unlike templateNameLabel it ignores theme changes.
     */
    internal val exampleModelLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.example_model_abc),
            color = colorResource(R.color.disabledGray)
        )
    }

    internal val clearIconTrailing: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.clear),
            contentDescription = stringResource(R.string.clear)
        )
    }

    internal val saveTemplateButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.save_template))
    }
}
