/*
 * Shows the confirmation screen that follows a form being published. The screen has a top bar with
 * the form name and a back icon, a scrolling body, and a bottom button that returns to the main
 * menu. The body holds a hero image, a heading, a styled subtitle, a button to try a first
 * submission, and four informational rows. FormPublishedScreen holds no state: the form name,
 * version, loading flag and three callbacks all come from the caller, and it passes them down to
 * the private helpers. isResolvingForm reaches only the primary button, which it disables and
 * gives a spinner.
 */
package com.sydadex.fastfield.ui.formpublished

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sydadex.fastfield.R
import com.sydadex.fastfield.ui.theme.FastFieldTheme

import sdk.pendo.io.pendoScreenId
import sdk.pendo.io.pendoTag

/**
 * The pendoScreenId and pendoTag modifiers attach fixed string ids to the screen and to each of
 * its three buttons. Keep those strings stable if anything downstream matches on them.
 */
@Composable
fun FormPublishedScreen(
    formName: String,
    formVersion: Int,
    isResolvingForm: Boolean,
    onBack: () -> Unit,
    onTrySubmission: () -> Unit,
    onBackToMainMenu: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scaffold measures the top and bottom bars and hands their sizes to the content as
    // innerPadding. The bottom bar sits outside the scrolling Column, so it stays fixed on screen.
    // Its modifiers apply in order: navigationBarsPadding lifts it above the system bar, then 12dp
    // of vertical padding, then a 52dp height. That makes the bar 76dp tall plus the inset.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .pendoScreenId("form_published_screen"),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = formName,
                        color = Color.White,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.pendoTag("form_published_back_button"),
                    ) {
                        // The icon is tinted white to match the white title over the
                        // navigation_bar container colour. Its contentDescription uses the home
                        // string, so screen readers announce it with that label.
                        Icon(
                            painter = painterResource(R.drawable.assignments__1_),
                            contentDescription = stringResource(R.string.home),
                            tint = Color.White,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = colorResource(R.color.navigation_bar),
                    titleContentColor = Color.White,
                ),
            )
        },
        bottomBar = {
            OutlinedButton(
                onClick = onBackToMainMenu,
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 12.dp)
                    .height(52.dp)
                    .pendoTag("form_published_back_to_main_menu_button"),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = colorResource(R.color.login_light_on_background),
                ),
                border = BorderStroke(1.dp, colorResource(R.color.login_light_field_border)),
            ) {
                // The label takes login_light_on_background from the outlined button colours. The
                // 1dp border uses login_light_field_border.
                Text(text = stringResource(R.string.back_to_main_menu))
            }
        },
        containerColor = Color.White,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The Column applies innerPadding first, then verticalScroll, then horizontal padding.
            // As a result, the body scrolls between the two bars and the 20dp side margins scroll
            // with the content.
            Spacer(modifier = Modifier.height(24.dp))

            // The hero image is decorative, so its contentDescription is null. It spans the full
            // width at a fixed 158dp height, and Image's default Fit scaling keeps the picture's
            // aspect ratio inside that box.
            Image(
                painter = painterResource(R.drawable.form_published_hero),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(158.dp),
            )

            Spacer(modifier = Modifier.height(24.dp))

            Text(
                text = stringResource(R.string.congratulations_your_form_is_live),
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(R.color.login_light_on_background),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(8.dp))

            // The subtitle is an AnnotatedString built by formPublishedSubtitle, so only the
            // embedded form label is drawn darker and semibold. The rest keeps the muted colour
            // set here.
            Text(
                text = formPublishedSubtitle(formName, formVersion),
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(R.color.login_light_on_background_muted),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(20.dp))

            // isResolvingForm is passed as isLoading. While it is true, the button is disabled, so
            // repeated taps cannot call onTrySubmission again until the caller clears the flag.
            PrimaryActionButton(
                isLoading = isResolvingForm,
                onClick = onTrySubmission,
            )

            Spacer(modifier = Modifier.height(20.dp))

            HorizontalDivider(
                color = colorResource(R.color.login_light_field_background),
            )

            Spacer(modifier = Modifier.height(20.dp))

            Text(
                text = stringResource(R.string.whats_next),
                color = colorResource(R.color.login_light_on_background),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.whats_next_description),
                color = colorResource(R.color.login_light_on_background_muted),
                fontSize = 13.sp,
            )

            // Each of the four rows only displays text and has no click handler. Dividers sit
            // between rows but not after the last one, so the list ends with the 24dp spacer
            // below.
            WhatsNextRow(
                iconRes = R.drawable.person_add_outline,
                title = stringResource(R.string.invite_your_team),
                description = stringResource(R.string.invite_your_team_description),
            )
            HorizontalDivider(
                color = colorResource(R.color.login_light_field_background),
            )
            WhatsNextRow(
                iconRes = R.drawable.clipboard_list_outline,
                title = stringResource(R.string.explore_your_submissions),
                description = stringResource(R.string.explore_your_submissions_description),
            )
            HorizontalDivider(
                color = colorResource(R.color.login_light_field_background),
            )
            WhatsNextRow(
                iconRes = R.drawable.document_text_outline,
                title = stringResource(R.string.create_custom_pdf_reports),
                description = stringResource(R.string.create_custom_pdf_reports_description),
            )
            HorizontalDivider(
                color = colorResource(R.color.login_light_field_background),
            )
            WhatsNextRow(
                iconRes = R.drawable.workflow_nodes_outline,
                title = stringResource(R.string.automate_with_workflows),
                description = stringResource(R.string.automate_with_workflows_description),
            )

            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

// Splits the localized template around its placeholder so the form label can be styled on its own.
@Composable
private fun formPublishedSubtitle(
    formName: String,
    formVersion: Int,
): AnnotatedString {
    // A version above zero is formatted with form_name_with_version. For example, version 1 in the
    // preview takes this branch. A version of 0 or below shows the bare name.
    val formLabel = if (formVersion > 0) {
        stringResource(R.string.form_name_with_version, formName, formVersion)
    } else {
        formName
    }
    // The template is read without format arguments, so its %1$s placeholder stays in the string
    // as literal text to split on. The backslash only escapes the dollar sign in the Kotlin
    // literal.
    val template = stringResource(R.string.is_now_available_to_users_next_steps)
    return buildAnnotatedString {
        // Both substring calls split at the first %1$s, so any later occurrence remains as literal
        // text in the tail. If the template has no placeholder, each call returns the whole
        // template, and the text appears twice with the label between the copies.
        append(template.substringBefore("%1\$s"))
        withStyle(
            SpanStyle(
                color = colorResource(R.color.login_light_on_background),
                fontWeight = FontWeight.SemiBold,
            ),
        ) {
            append(formLabel)
        }
        append(template.substringAfter("%1\$s"))
    }
}

/**
 * Shows the main call-to-action button and a centred note beneath it. The disabled colours match
 * the enabled ones, so the loading state looks identical apart from the spinner, rather than
 * greyed out.
 */
@Composable
private fun PrimaryActionButton(
    isLoading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Button(
            onClick = onClick,
            enabled = !isLoading,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .pendoTag("form_published_try_submission_button"),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colorResource(R.color.login_accent),
                contentColor = Color.White,
                disabledContainerColor = colorResource(R.color.login_accent),
                disabledContentColor = Color.White,
            ),
        ) {
            // While loading, a 20dp white spinner and an 8dp gap come before the label inside the
            // button's content row. This widens the content, but the label stays visible.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(
                text = stringResource(R.string.try_your_first_submission),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // The explanatory line sits 8dp below the button and fills the width so that
        // TextAlign.Center can centre it.
        Text(
            text = stringResource(R.string.try_first_submission_description),
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.login_light_on_background_muted),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Draws one row of the what's-next list: an icon tile on the left and a title above a description
 * on the right. The 12dp vertical padding on each row also spaces the rows from the dividers
 * placed between them.
 */
@Composable
private fun WhatsNextRow(
    iconRes: Int,
    title: String,
    description: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The 34dp rounded tile uses the field-background colour. The 18dp icon inside it is
        // centred and tinted with the accent colour, and it is decorative, so it has no
        // description.
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(
                    color = colorResource(R.color.login_light_field_background),
                    shape = RoundedCornerShape(8.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colorResource(R.color.login_accent),
            )
        }

        Spacer(modifier = Modifier.width(12.dp))

        // weight(1f) gives the text column all the width left after the 34dp tile and 12dp gap.
        // Long titles and descriptions therefore wrap within the row instead of overflowing it.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = colorResource(R.color.login_light_on_background),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = description,
                color = colorResource(R.color.login_light_on_background_muted),
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * The preview is 800dp tall so that more of the long body is visible. It uses sample values with
 * isResolvingForm false, so it shows the idle button, and every callback is a no-op.
 */
@Preview(showBackground = true, heightDp = 800)
@Composable
private fun FormPublishedScreenPreview() {
    FastFieldTheme {
        FormPublishedScreen(
            formName = "Gaefghhsk",
            formVersion = 1,
            isResolvingForm = false,
            onBack = {},
            onTrySubmission = {},
            onBackToMainMenu = {},
        )
    }
}
