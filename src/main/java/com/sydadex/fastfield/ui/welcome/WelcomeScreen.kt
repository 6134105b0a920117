/*
 * Renders the welcome screen: a logo, a looping carousel of three hero slides with a page
 * indicator, a log-in button, an optional sign-up button, and terms and privacy links, all within
 * a width-capped column. WelcomeScreen picks phone or tablet sizing from the screen width and
 * holds one pager state. A coroutine scrolls that pager every ten seconds, and the indicator
 * follows it by reducing the virtual page to a slide index. SlideContent, PageIndicator and
 * FooterLinks only draw what they are given. Every click is passed straight to the caller's
 * callbacks.
 */
package com.sydadex.fastfield.ui.welcome

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sydadex.fastfield.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import sdk.pendo.io.pendoScreenId
import sdk.pendo.io.pendoTag

/**
 * Screens exactly 600dp wide already count as tablets, because the check below uses
 * greater-or-equal.
 */
private const val TABLET_MIN_WIDTH_DP = 600
/**
 * Width divided by height of the header logo, so a 250dp-wide logo is drawn about 64.5dp tall.
 */
private const val LOGO_ASPECT = 3.875f
/**
 * Number of full slide cycles available on each side of the start page before the pager reaches
 * its first or last virtual page.
 */
private const val VIRTUAL_LOOPS_EACH_WAY = 100
private const val AUTO_ADVANCE_MS = 10_000L

private val WELCOME_SLIDES = listOf(
    WelcomeSlide(
        R.drawable.welcome_hero_forms,
        R.string.forms_for_field_teams,
        R.string.from_job_site_to_back_office,
    ),
    WelcomeSlide(
        R.drawable.welcome_hero_dispatch,
        R.string.dispatch_capture_deliver,
        R.string.send_work_collect_rich_data,
    ),
    WelcomeSlide(
        R.drawable.welcome_hero_inspections,
        R.string.inspections_sites_and_assets,
        R.string.map_work_track_jobs_ship_reports,
    ),
)

/**
 * Acts as the entry point; the caller owns all navigation through the four callbacks and decides
 * with showSignUp whether a second action is offered.
 */
@Composable
fun WelcomeScreen(
    onLogIn: () -> Unit,
    onSignUp: () -> Unit,
    onTerms: () -> Unit,
    onPrivacy: () -> Unit,
    showSignUp: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = LocalWelcomeColors.current
    // Sizing is decided once per composition from the current configuration, so rotating a device
    // across 600dp switches between the two dimension sets.
    val dimens = welcomeDimens(LocalConfiguration.current.screenWidthDp >= TABLET_MIN_WIDTH_DP)
    val n = WELCOME_SLIDES.size
    // A large virtual page count, starting in the middle, lets the pager loop in both directions.
    val pagerState = rememberPagerState(
        initialPage = n * VIRTUAL_LOOPS_EACH_WAY,
        pageCount = { n * VIRTUAL_LOOPS_EACH_WAY * 2 },
    )
    // Maps the virtual page back to a slide; with three slides the start page 300 gives 300 % 3 =
    // 0, the first slide, and page 302 gives the third.
    val activeIndex = pagerState.currentPage % n

    // Auto-advance to the next slide unless the user is currently swiping.
    LaunchedEffect(pagerState) {
        // This loop runs until the effect is cancelled when the screen leaves composition, since
        // pagerState is remembered and the key never changes.
        while (true) {
            delay(AUTO_ADVANCE_MS)
            // A tick that lands mid-swipe is skipped entirely, so the next attempt comes a full
            // interval later; the timer is not reset by a manual swipe, so an advance can follow
            // one quickly.
            if (!pagerState.isScrollInProgress) {
                // Advancing the virtual page instead of the slide index keeps the motion forward:
                // from page 302, the third slide, it moves to 303, the first slide again, sliding
                // in from the right rather than jumping back.
                val next = pagerState.currentPage + 1
                try {
                    pagerState.animateScrollToPage(next)
                } catch (e: CancellationException) {
                    // A user drag interrupts the animation; keep looping unless the screen left.
                    ensureActive()
                }
            }
        }
    }

    // Full-screen backdrop that centres the narrower content column at the top and tags the screen
    // for analytics.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.background)
            .pendoScreenId("welcome_screen"),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn caps the column at 480dp or 720dp, and the 24dp side padding comes off that,
        // leaving 432dp of usable width on a wide phone.
        Column(
            modifier = Modifier
                .widthIn(max = dimens.contentMaxWidth)
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The weight gives this area whatever height remains after the buttons and footer are
            // measured, which keeps those controls pinned to the bottom.
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
                val contentHeight = maxHeight
                // heightIn with the measured height makes the scrolling column at least as tall as
                // the viewport; on short screens the content grows past it and scrolls instead of
                // clipping the buttons.
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .heightIn(min = contentHeight)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The top gap scales with the available height, for example 72dp when 600dp is
                    // available.
                    Spacer(Modifier.height(contentHeight * 0.12f))
                    Image(
                        painter = painterResource(R.drawable.header_logo),
                        contentDescription = stringResource(R.string.app_name),
                        modifier = Modifier
                            .fillMaxWidth(dimens.logoWidthFraction)
                            .aspectRatio(LOGO_ASPECT),
                        contentScale = ContentScale.Fit,
                    )
                    Spacer(Modifier.height(dimens.logoHeroGap))
                    // Each virtual page draws the slide at page % n, so pages 1, 301 and 598 all
                    // show the second slide.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) { page ->
                        SlideContent(
                            slide = WELCOME_SLIDES[page % n],
                            colors = colors,
                            dimens = dimens,
                        )
                    }
                    Spacer(Modifier.height(18.dp))
                    // The indicator only shows position; it has no click handling, so moving
                    // between slides is left to swiping and the auto-advance.
                    PageIndicator(
                        count = n,
                        activeIndex = activeIndex,
                        activeColor = colors.accent,
                        inactiveColor = colors.indicatorInactive,
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = onLogIn,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .pendoTag("welcome_log_in_button"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.accent,
                    contentColor = colors.onAccent,
                ),
                content = logInButtonLabel,
            )
            // The spacer sits inside the condition, so hiding sign-up leaves no extra gap above
            // the footer.
            if (showSignUp) {
                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick = onSignUp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .pendoTag("welcome_sign_up_button"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = colors.onBackground,
                    ),
                    border = BorderStroke(1.dp, colors.secondaryBorder),
                    content = signUpButtonLabel,
                )
            }
            Spacer(Modifier.height(20.dp))
            FooterLinks(
                onTerms = onTerms,
                onPrivacy = onPrivacy,
                linkColor = colors.onBackgroundMuted,
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
private fun SlideContent(
    slide: WelcomeSlide,
    colors: WelcomeColors,
    dimens: WelcomeDimens,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The hero is square and sized as a fraction of the slide width; its contentDescription is
        // null, so screen readers skip it and rely on the title and subtitle text.
        Image(
            painter = painterResource(slide.heroRes),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth(dimens.heroWidthFraction)
                .aspectRatio(1f),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text = stringResource(slide.titleRes),
            color = colors.onBackground,
            fontSize = dimens.titleSize,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        // Unlike the title, the subtitle fills the full width, so wrapped lines stay centred
        // across the whole slide.
        Text(
            text = stringResource(slide.subtitleRes),
            modifier = Modifier.fillMaxWidth(),
            color = colors.onBackgroundMuted,
            fontSize = dimens.subtitleSize,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun PageIndicator(
    count: Int,
    activeIndex: Int,
    activeColor: Color,
    inactiveColor: Color,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Draws one mark per slide; only the mark whose index equals activeIndex is highlighted,
        // and an activeIndex outside 0 until count highlights none.
        repeat(count) { index ->
            val isActive = index == activeIndex
            // The height is fixed at 8dp first, and the width then gives either a 20dp pill or an
            // 8dp dot. The 4dp corner radius is half the height, so the pill's ends are fully
            // round.
            Box(
                modifier = Modifier
                    .height(8.dp)
                    .then(
                        if (isActive) {
                            Modifier.width(20.dp)
                        } else {
                            Modifier.size(8.dp)
                        },
                    )
                    .clip(
                        if (isActive) {
                            RoundedCornerShape(4.dp)
                        } else {
                            CircleShape
                        },
                    )
                    .background(if (isActive) activeColor else inactiveColor),
            )
        }
    }
}

@Composable
private fun FooterLinks(
    onTerms: () -> Unit,
    onPrivacy: () -> Unit,
    linkColor: Color,
) {
    // The middle dot is a separator only; just the two underlined texts respond to clicks.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.terms),
            modifier = Modifier
                .pendoTag("welcome_terms_link")
                .clickable(onClick = onTerms),
            color = linkColor,
            fontSize = 13.sp,
            textDecoration = TextDecoration.Underline,
        )
        Text(
            text = "·",
            color = linkColor,
            fontSize = 13.sp,
        )
        Text(
            text = stringResource(R.string.privacy),
            modifier = Modifier
                .pendoTag("welcome_privacy_link")
                .clickable(onClick = onPrivacy),
            color = linkColor,
            fontSize = 13.sp,
            textDecoration = TextDecoration.Underline,
        )
    }
}

/**
 * Tablets get a wider content cap, larger text and a slightly smaller logo and hero fraction of
 * that wider width. For example, 0.50 of 672dp gives a 336dp logo, against 0.58 of 432dp, about
 * 251dp, on a capped phone.
 */
private fun welcomeDimens(isTablet: Boolean): WelcomeDimens = if (isTablet) {
    WelcomeDimens(
        contentMaxWidth = 720.dp,
        logoWidthFraction = 0.50f,
        logoHeroGap = 32.dp,
        heroWidthFraction = 0.82f,
        titleSize = 30.sp,
        subtitleSize = 17.sp,
    )
} else {
    WelcomeDimens(
        contentMaxWidth = 480.dp,
        logoWidthFraction = 0.58f,
        logoHeroGap = 22.dp,
        heroWidthFraction = 0.84f,
        titleSize = 24.sp,
        subtitleSize = 15.sp,
    )
}
