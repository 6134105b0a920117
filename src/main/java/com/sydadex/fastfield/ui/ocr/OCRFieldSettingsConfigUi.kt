/*
 * Draws the settings screen for one OCR-scanned field: the raw scanned line, the edited result,
 * and a scrolling panel with a trim section and a find-and-replace section. Data flows one way.
 * The view model's state is collected in the root composable and passed down, and every tap or
 * keystroke becomes an OCRFieldSettingsConfigAction handed back through onAction. Every switch and
 * text field is controlled, so what it shows comes only from state and changes only after the view
 * model publishes a new state. The root also handles Cancel by finishing the hosting Activity
 * before forwarding the action, and a preview renders the screen with fixed sample data.
 */
package com.sydadex.fastfield.ui.ocr

import android.app.Activity
import android.content.res.Configuration
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sydadex.fastfield.R
import com.sydadex.fastfield.model.ocr.OCRScanResultLine
import com.sydadex.fastfield.model.ocr.OCRFieldEditOptions
import com.sydadex.fastfield.model.ocr.OCRFieldOptionFindReplace
import com.sydadex.fastfield.model.ocr.OCRFieldOptionTrim
import com.sydadex.fastfield.model.ocr.OCRFieldSettingsConfigAction
import com.sydadex.fastfield.model.ocr.OCRFieldSettingsConfigState
import com.sydadex.fastfield.ui.theme.FastFieldTheme
import com.sydadex.fastfield.viewmodels.OCRFieldSettingsConfigViewModel

/**
 * Connects the view model to the stateless screen: reads its state and routes actions back,
 * handling Cancel itself.
 */
@Composable
fun OCRFieldSettingsConfigScreenRoot(
    viewModel: OCRFieldSettingsConfigViewModel
) {
    // Collection is tied to the lifecycle, so updates stop while the screen is below the started
    // state and resume afterwards; each new value recomposes the screen below.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The cast means this composable must be hosted directly in an Activity; any other Context
    // here throws ClassCastException at composition.
    val context = LocalContext.current as Activity

    // Every action reaches viewModel.onAction below, including OnCancelClick; the when block only
    // adds side effects before forwarding.
    OCRFieldSettingsConfigScreen(
        state = state,
        onAction = {action ->
            when (action) {
                is OCRFieldSettingsConfigAction.OnCancelClick -> {
                    // finish() only asks the Activity to close and does not return from the
                    // lambda, so the view model still receives OnCancelClick right after this
                    // call.
                    context.finish()
                }
                else -> {

                }
            }
            viewModel.onAction(action)
        }
    )
}

/**
 * Stateless screen: it renders only from state and reports user input through onAction, so it can
 * be previewed or tested with any state and a fake callback. The opt-in is required because
 * CenterAlignedTopAppBar is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OCRFieldSettingsConfigScreen(
    state: OCRFieldSettingsConfigState,
    onAction: (OCRFieldSettingsConfigAction) -> Unit
) {
    // The theme is applied inside the screen itself, so callers such as the root and the preview
    // get the app styling without wrapping it themselves.
    FastFieldTheme {
        // The top bar has Cancel on the left and Save on the right. Both buttons only send
        // actions, and whatever saving or closing follows happens in the root or the view model.
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = { Text(text = "FastField", color = Color.White) },
                    navigationIcon = {
                        TextButton(
                            onClick = { onAction(OCRFieldSettingsConfigAction.OnCancelClick) }
                        ) { Text(stringResource(R.string.cancel), color = Color.White) }
                    },
                    actions = {
                        TextButton(
                            onClick = { onAction(OCRFieldSettingsConfigAction.OnSaveClick) },
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = Color.White,
                                disabledContentColor = colorResource(id = R.color.lighterGray)
                            ),
                            content = {
                                Text(text = stringResource(R.string.save), color = Color.Black)
                            }
                        )
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = colorResource(R.color.navigation_bar),
                        titleContentColor = Color.White
                    )
                )
            }
        ) { paddingValues ->
            val mod = if (LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the content is padded by the union of the display cutout and the
                // keyboard insets, which takes the larger value on each side. A notch at the side
                // of a rotated phone and an open keyboard are therefore both kept clear of the
                // fields.
                Modifier
                    .windowInsetsPadding(
                        WindowInsets.displayCutout
                            .union(WindowInsets.ime)
                    )
            } else {
                // In portrait only the keyboard inset is applied, so the text fields stay above an
                // open on-screen keyboard.
                Modifier
                    .windowInsetsPadding(WindowInsets.ime)
            }
            // Scaffold's padding is applied first so the content starts below the top bar, and the
            // inset modifier chosen above is appended last with then().
            Column(
                modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxWidth()
                    .then(mod)
            ) {
                /*******
                 *  "Scanned" text field
                 */
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(),
                    color = colorResource(R.color.disabledGray)
                ) {
                    // The scanned panel sits outside the scrolling container, so it stays in view
                    // while the settings below scroll.
                    Column() {
                        // Small caption row above the scanned text.
                        Row {
                            Text(
                                stringResource(R.string.scanned),
                                modifier = Modifier
                                    .padding(start = 8.dp, top = 4.dp, end = 8.dp, bottom = 0.dp),
                                fontSize = 14.sp
                            )
                        }
                        // The scanned text is centered and drawn larger than its caption.
                        Row {
                            // Shows the line exactly as recognised, so the user can compare it
                            // with the edited result below.
                            Text(
                                text = state.ocrScanLine.text,
                                modifier = Modifier
                                    .padding(start = 8.dp, top = 0.dp, end = 8.dp, bottom = 8.dp)
                                    .fillMaxWidth()
                                    .align(Alignment.CenterVertically),
                                textAlign = TextAlign.Center,
                                fontSize = 17.sp
                            )
                        }
                    }
                }

                /*******
                 * "Edited" text field
                 */
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(),
                    color = colorResource(R.color.yellowBackground)
                ) {
                    // The edited panel is laid out like the scanned panel, with a yellow
                    // background that tells the two apart.
                    Column() {
                        // Caption row for the edited result.
                        Row {
                            Text(
                                stringResource(R.string.edited),
                                modifier = Modifier
                                    .padding(start = 8.dp, top = 4.dp, end = 8.dp, bottom = 0.dp),
                                fontSize = 14.sp
                            )
                        }
                        // The edited text is centered with the same padding and size as the
                        // scanned line, so the two can be compared line for line.
                        Row {
                            // Shows editedText exactly as held in state. This screen never
                            // computes it, so it changes only when the view model sends a new
                            // state after a setting changes.
                            Text(
                                text = state.editedText,
                                modifier = Modifier
                                    .padding(start = 8.dp, top = 0.dp, end = 8.dp, bottom = 8.dp)
                                    .fillMaxWidth()
                                    .align(Alignment.CenterVertically),
                                textAlign = TextAlign.Center,
                                fontSize = 17.sp
                            )
                        }
                    }
                }

                /******
                 * Settings Container
                 */
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .border(width = 1.dp, color = colorResource(R.color.lightGray))
                ) {
                    // The vertical scroll sits on the surrounding Surface, so the trim and replace
                    // sections scroll together as one block while the two text panels above stay
                    // fixed.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                    ) {
                        /*******
                         * Trim Options Section
                         */
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                        ) {
                            // The heading row always shows, and the trim inputs below it appear
                            // only while showTrimOptions is true.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                            ) {
                                // Trim options heading and switch
                                Row {
                                    // The thumb icon is read from the same flag as checked, so the
                                    // check mark and the switch position always agree.
                                    val thumbIcon =
                                        if (state.showTrimOptions) R.drawable.check else R.drawable.clear
                                    // The switch is controlled: `checked` comes only from state,
                                    // so it flips only after the view model changes
                                    // showTrimOptions. The flag sent is the negation of the
                                    // requested value, so turning the switch on sends
                                    // checked = false.
                                    Switch(
                                        checked = state.showTrimOptions,
                                        onCheckedChange = {
                                            onAction(
                                                OCRFieldSettingsConfigAction.OnTrimSwitchClick(
                                                    checked = !it
                                                )
                                            )
                                        },
                                        modifier = Modifier
                                            .padding(8.dp)
                                            .align(Alignment.CenterVertically),
                                        thumbContent = {
                                            Icon(
                                                painter = painterResource(id = thumbIcon),
                                                contentDescription = null,
                                            )
                                        },
                                        colors = SwitchDefaults.colors(
                                            checkedTrackColor = colorResource(R.color.navigation_bar)
                                        )
                                    )
                                    // Section title beside the switch, bold and larger than the
                                    // row labels below.
                                    Text(
                                        text = stringResource(id = R.string.trim),
                                        modifier = Modifier
                                            .align(Alignment.CenterVertically),
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }

                                // Trim first and last text (displayed if the switch is turned on)
                                if (state.showTrimOptions) {
                                    // trimFirst is a number in the sample data (5), so mixing it
                                    // with the "" fallback gives Any, and toString() yields "5" or
                                    // an empty string. The empty case covers a null
                                    // settingsConfig, trimOptions or trimFirst, and the field then
                                    // shows its "0" placeholder.
                                    val trimFirstText =
                                        (state.settingsConfig?.trimOptions?.trimFirst ?: "").toString()
                                    // Same derivation for the trailing count: trimLast = 3 shows
                                    // "3", and any null along the chain shows an empty field.
                                    val trimLastText =
                                        (state.settingsConfig?.trimOptions?.trimLast ?: "").toString()
                                    // One KeyboardOptions is shared by both trim fields.
                                    // KeyboardType.Number only asks for a numeric keyboard and
                                    // does not stop pasted or hardware-keyboard text, so the view
                                    // model receives whatever characters arrive.
                                    val kbOptions = KeyboardOptions(
                                        keyboardType = KeyboardType.Number
                                    )
                                    // First
                                    Row {
                                        // Builds the label as plain prefix text, a space, then a
                                        // bold underlined word, so the word that differs between
                                        // the two rows stands out.
                                        val firstLine = buildAnnotatedString {
                                            append(stringResource(id = R.string.remove_the))
                                            append(" ")
                                            withStyle(
                                                style = SpanStyle(
                                                    fontWeight = FontWeight.Bold,
                                                    textDecoration = TextDecoration.Underline
                                                )
                                            ) {
                                                // The styled span covers only this word; text
                                                // appended after the withStyle block would be plain
                                                // again.
                                                append(stringResource(id = R.string.first))
                                            }
                                        }
                                        // The label is weighted 1 and the field 0.8, and the
                                        // unweighted "characters" label is measured first. The
                                        // remaining width is split 1 : 0.8, so on 360 dp of
                                        // leftover space the label gets 200 dp and the field 160
                                        // dp.
                                        Text(
                                            text = firstLine,
                                            modifier = Modifier
                                                .align(Alignment.CenterVertically)
                                                .weight(1f)
                                                .padding(start = 30.dp, end = 8.dp),
                                            fontSize = 14.sp,
                                        )
                                        // Each change is trimmed at both ends before it is sent,
                                        // so typing " 12 " sends "12". Because value is read back
                                        // from state, a keystroke the view model does not store
                                        // leaves the field showing its previous text.
                                        OutlinedTextField(
                                            value = trimFirstText,
                                            onValueChange = {
                                                onAction(
                                                    OCRFieldSettingsConfigAction.OnTrimFirstTextChange(
                                                        it.trim().toString()
                                                    )
                                                )
                                            },
                                            modifier = Modifier
                                                .padding(bottom = 8.dp)
                                                .weight(0.8f),
                                            placeholder = {
                                                Text(
                                                    text = "0",
                                                )
                                            },
                                            singleLine = true,
                                            keyboardOptions = kbOptions
                                        )
                                        // Unit label after the field; it takes only its own width
                                        // because it has no weight.
                                        Text(
                                            text = stringResource(id = R.string.characters),
                                            modifier = Modifier
                                                .align(Alignment.CenterVertically)
                                                .padding(start = 8.dp, end = 10.dp),
                                            fontSize = 14.sp,
                                        )
                                    }
                                    // Last
                                    Row {
                                        // Same label layout as the first row, with the emphasized
                                        // word switched to "last".
                                        val lastLine = buildAnnotatedString {
                                            append(stringResource(id = R.string.remove_the))
                                            append(" ")
                                            withStyle(
                                                style = SpanStyle(
                                                    fontWeight = FontWeight.Bold,
                                                    textDecoration = TextDecoration.Underline
                                                )
                                            ) {
                                                // Only this word gets the bold underline.
                                                append(stringResource(id = R.string.last))
                                            }
                                        }
                                        // Uses the same 1 : 0.8 weights as the first row, so both
                                        // trim fields line up in one column.
                                        Text(
                                            text = lastLine,
                                            modifier = Modifier
                                                .align(Alignment.CenterVertically)
                                                .weight(1f)
                                                .padding(start = 30.dp, end = 8.dp),
                                            fontSize = 14.sp,
                                        )
                                        // Mirrors the first field but sends OnTrimLastTextChange,
                                        // and its larger bottom padding separates the section from
                                        // the divider below.
                                        OutlinedTextField(
                                            value = trimLastText,
                                            onValueChange = {
                                                onAction(
                                                    OCRFieldSettingsConfigAction.OnTrimLastTextChange(
                                                        it.trim().toString()
                                                    )
                                                )
                                            },
                                            modifier = Modifier
                                                .padding(bottom = 12.dp)
                                                .weight(0.8f),
                                            placeholder = {
                                                Text(
                                                    "0",
                                                )
                                            },
                                            singleLine = true,
                                            keyboardOptions = kbOptions
                                        )
                                        // Unit label for the trailing count.
                                        Text(
                                            text = stringResource(id = R.string.characters),
                                            modifier = Modifier
                                                .align(Alignment.CenterVertically)
                                                .padding(start = 8.dp, end = 10.dp),
                                            fontSize = 14.sp,
                                        )
                                    }
                                }
                            }
                        }

                        // The inset divider separates the trim section from the replace section
                        // inside the scrolling container.
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = 10.dp),
                            thickness = 1.dp,
                            color = colorResource(R.color.lightGray)
                        )
                        /*****
                         * Replace Text Section
                         */
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                        ) {
                            // Arranged like the trim section: a heading row that is always shown,
                            // plus inputs shown only while showReplacementTextOptions is true.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                            ) {
                                // Heading row with the switch and the section title.
                                Row {
                                    // The icon follows the same flag as checked, so the icon and
                                    // the switch state cannot drift apart.
                                    val thumbIcon =
                                        if (state.showReplacementTextOptions) R.drawable.check else R.drawable.clear
                                    // Uses the same negated-flag convention as the trim switch,
                                    // sending !it, so the view model must read both switch actions
                                    // the same way.
                                    Switch(
                                        checked = state.showReplacementTextOptions,
                                        onCheckedChange = {
                                            onAction(
                                                OCRFieldSettingsConfigAction.OnReplaceTextSwitchClick(
                                                    checked = !it
                                                )
                                            )
                                        },
                                        modifier = Modifier
                                            .padding(8.dp)
                                            .align(Alignment.CenterVertically),
                                        thumbContent = {
                                            Icon(
                                                painter = painterResource(id = thumbIcon),
                                                contentDescription = null,
                                            )
                                        },
                                        colors = SwitchDefaults.colors(
                                            checkedTrackColor = colorResource(R.color.navigation_bar)
                                        )
                                    )
                                    // Bold section title, styled like the trim heading.
                                    Text(
                                        text = stringResource(id = R.string.replace_text),
                                        modifier = Modifier
                                            .align(Alignment.CenterVertically),
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }

                                // Both inputs are composed only while the section is expanded;
                                // collapsing it removes them but does not touch the stored find
                                // and replace values.
                                if (state.showReplacementTextOptions) {
                                    // Falls back to an empty string when settingsConfig, its
                                    // find-and-replace options or findText is null, so the
                                    // placeholder is shown.
                                    val findText = state.settingsConfig?.findAndReplaceOptions?.findText ?: ""
                                    // Same null fallback for the replacement text.
                                    val replaceText = state.settingsConfig?.findAndReplaceOptions?.replaceText ?: ""
                                    // Find row with a label on the left and an input on the right.
                                    Row {
                                        // Label weight 0.5 against field weight 1 gives the label
                                        // one third and the field two thirds of the row, less
                                        // padding.
                                        Text(
                                            text = stringResource(id = R.string.find),
                                            modifier = Modifier
                                                .align(Alignment.CenterVertically)
                                                .weight(0.5f)
                                                .padding(start = 30.dp, end = 8.dp),
                                            fontSize = 14.sp,
                                        )
                                        // Unlike the trim fields, the text is sent untrimmed, so
                                        // leading and trailing spaces in " a " reach the view
                                        // model as typed. The value again comes only from state.
                                        OutlinedTextField(
                                            value = findText,
                                            onValueChange = {
                                                onAction(
                                                    OCRFieldSettingsConfigAction.OnReplacementTextFindChange(
                                                        it
                                                    )
                                                )
                                            },
                                            modifier = Modifier
                                                .padding(end = 10.dp, bottom = 8.dp)
                                                .weight(1f),
                                            placeholder = {
                                                Text(
                                                    stringResource(R.string.exact_text_to_find),
                                                )
                                            },
                                            singleLine = true
                                        )
                                    }
                                    // Replacement row, laid out like the find row so both inputs
                                    // line up.
                                    Row {
                                        // Uses the same 0.5 weight as the find label, so both
                                        // labels have equal width.
                                        Text(
                                            text = stringResource(id = R.string.replace_with),
                                            modifier = Modifier
                                                .align(Alignment.CenterVertically)
                                                .weight(0.5f)
                                                .padding(start = 30.dp, end = 8.dp),
                                            fontSize = 14.sp,
                                        )
                                        // Sent as typed, with no trimming, so spaces and an empty
                                        // string are passed through as they are.
                                        OutlinedTextField(
                                            value = replaceText,
                                            onValueChange = {
                                                onAction(
                                                    OCRFieldSettingsConfigAction.OnReplacementTextReplaceChange(
                                                        it
                                                    )
                                                )
                                            },
                                            modifier = Modifier
                                                .padding(end = 10.dp, bottom = 12.dp)
                                                .weight(1f),
                                            placeholder = {
                                                Text(
                                                    "text to replace with",
                                                )
                                            },
                                            singleLine = true
                                        )
                                    }
                                }
                            }

                        }
                    }
                }
            }

        }
    }
}

/**
 * Design-time preview with both sections expanded and sample values, trimFirst 5, trimLast 3, find
 * "find" and replace "replace", so every control is drawn populated. onAction does nothing, so
 * switches and fields in the preview never change, and editedText is given directly because
 * nothing computes it here.
 */
@Preview
@Composable
private fun OCRFieldSettingsConfigScreenPreview() {
    FastFieldTheme {
        OCRFieldSettingsConfigScreen(
            state = OCRFieldSettingsConfigState(
                ocrScanLine = OCRScanResultLine(text = "Edited text field", boundingBox = listOf(), confidence = 1.0f, language = "en"),
                editedText = "Edited text field",
                showTrimOptions = true,
                showReplacementTextOptions = true,
                settingsConfig = OCRFieldEditOptions(
                    trimOptions = OCRFieldOptionTrim(
                        trimFirst = 5,
                        trimLast = 3
                    ),
                    findAndReplaceOptions = OCRFieldOptionFindReplace(
                        findText = "find",
                        replaceText = "replace"
                    )
                )
            ),
            onAction = {}
        )
    }
}
