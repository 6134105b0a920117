/*
 * Shows a step-by-step onboarding tutorial as an overlay on top of the activity's content view,
 * gated by a remote-config flag and a per-account "seen" flag in shared preferences. show() adds a
 * full-screen clickable scrim that holds a spotlight drawing view, then an intro card; its start
 * button swaps in the step card, and showStep renders each step, positioning the card and
 * optionally cutting a circular hole around the submit button. A layout-change listener on the
 * scrim re-applies card size and placement whenever the overlay's size changes, for example on
 * rotation. dismiss() detaches everything, nulls the shared view references and writes the seen
 * flag, so skipping and finishing both mark the tutorial as seen. show() does no gating itself, so
 * callers check shouldShowFormTutorial first.
 */
package com.sydadex.fastfield

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.TrialFlowAnalytics

/**
 * Holds the overlay views and step position for one showing; the view fields are null before
 * show() and after dismiss(), and most methods return early when they are null.
 */
class FormTutorialManager(
    private val activity: AppCompatActivity,
    private val analytics: FirebaseAnalytics? = null
) {
    /**
     * The scrim added to the content view; its presence is what the other methods treat as
     * "tutorial is showing".
     */
    private var overlay: FrameLayout? = null
    /**
     * Either the intro card or the step card, depending on showingIntroCard; showTutorialCard
     * replaces one with the other in the scrim.
     */
    private var cardView: View? = null
    private var highlightView: View? = null
    /**
     * Index into steps; it is not reset by dismiss, and the skip handlers log whatever value it
     * holds.
     */
    private var currentStep: Int = 0
    /**
     * One ImageView per step, filled by setupDots and recolored by updateDots; the list is
     * index-aligned with steps.
     */
    private val dots = ArrayList<ImageView>()
    /**
     * Kept so dismiss can detach exactly the listener that show() attached.
     */
    private var overlayLayoutListener: View.OnLayoutChangeListener? = null
    /**
     * Tells relayoutCurrentCard which layout the card was inflated from, since the two cards have
     * different child ids.
     */
    private var showingIntroCard: Boolean = false

    /**
     * formatArg, when set, is called at render time to supply the single format argument for
     * descRes, so the value reflects current state rather than construction time.
     */
    private data class Step(
        val iconRes: Int,
        val titleRes: Int,
        val descRes: Int,
        val highlightViewId: Int? = null,
        val highlightStyle: HighlightStyle = HighlightStyle.NONE,
        val formatArg: (() -> String)? = null
    )

    /**
     * NONE draws only the dim scrim; CIRCLE cuts a circle around the target bounds and outlines
     * it.
     */
    private enum class HighlightStyle { NONE, CIRCLE }

    /**
     * List order defines the "step x of y" numbering and the dot order; only the third step
     * targets a view, and positionCardForStep special-cases that same view id.
     */
    private val steps = listOf(
        Step(
            R.drawable.edit,
            R.string.your_paper_form_now_digital,
            R.string.digital_form_description
        ),
        Step(
            R.drawable.wifi_off_red,
            R.string.works_offline,
            R.string.works_offline_description
        ),
        Step(
            R.drawable.send,
            R.string.submit_and_get_reports,
            R.string.submit_reports_description,
            R.id.fab_form_submit,
            HighlightStyle.CIRCLE
        ),
        Step(
            R.drawable.tutorial_desktop,
            R.string.make_it_yours_on_desktop,
            R.string.form_builder_desktop_description,
            formatArg = { getPortalHost() }
        )
    )

    companion object {
        private const val PREFS_NAME = "ff_tutorial"
        private const val KEY_SEEN_PREFIX = "trial_tutorial_seen"
        private const val CARD_MARGIN_DP = 24
        private const val CARD_MAX_WIDTH_DP = 580

        // Must build the same key as getFormTutorialSeenKey: a non-blank account id, else a
        // non-blank user id, else "default". For example, account "" and user "u1" give
        // "trial_tutorial_seen_u1", so the tutorial shows again for that user.
        @JvmStatic
        fun clearFormTutorialSeenState(context: Context, accountUniqueId: String?, userUniqueId: String?) {
            val key = accountUniqueId?.takeIf { it.isNotBlank() }
                ?: userUniqueId?.takeIf { it.isNotBlank() }
                ?: "default"
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove("${KEY_SEEN_PREFIX}_$key")
                .apply()
        }
    }

    // ── Public entry point ──────────────────────────────────────────────────────

    fun shouldShowFormTutorial(): Boolean {
        // With the remote flag off the tutorial never shows, whatever the stored flag says.
        if (!isFormTutorialEnabled()) {
            return false
        }
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing flag reads as false, so an account with no stored record is shown the
        // tutorial.
        return !prefs.getBoolean(getFormTutorialSeenKey(), false)
    }

    fun show() {
        // The content frame is the activity's root for setContentView; views added here last draw
        // above the existing layout.
        val rootView = activity.findViewById<ViewGroup>(android.R.id.content)

        val scrim = FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Makes the scrim consume touches so taps do not reach the form underneath while the
            // tutorial is up.
            isClickable = true
        }

        val highlight = TutorialHighlightView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // Added before any card, so cards added later draw above the dim layer and its hole.
        scrim.addView(highlight)
        highlightView = highlight
        // Reacts only to width or height changes, not to moves; the relayout is posted because it
        // changes layout params, which should not happen inside the current layout pass.
        val listener = View.OnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                scrim.post { relayoutCurrentCard() }
            }
        }
        overlayLayoutListener = listener
        scrim.addOnLayoutChangeListener(listener)

        rootView.addView(scrim)
        overlay = scrim

        TrialFlowAnalytics.logEvent(analytics, "form_tutorial_shown", null)
        showTutorialIntroCard()
    }

    // ── Card management ─────────────────────────────────────────────────────────

    private fun showTutorialIntroCard() {
        // Only valid after show() has created the scrim.
        val scrim = overlay ?: return
        showingIntroCard = true
        val card = LayoutInflater.from(activity)
            .inflate(R.layout.view_form_tutorial_intro_card, scrim, false)

        // Gives the intro card the same adaptive width as the step card.
        card.layoutParams = createCardLayoutParams()

        val description = card.findViewById<TextView>(R.id.tutorial_intro_description)
        description.text = activity.getString(R.string.form_created_desc, getDisplayFormName())

        val startButton = card.findViewById<Button>(R.id.tutorial_intro_btn_start)
        applyIntroButtonOrientation(startButton)
        // Skipping from the intro logs currentStep, which a fresh manager still holds at 0.
        card.findViewById<View>(R.id.tutorial_intro_btn_skip).setOnClickListener {
            TrialFlowAnalytics.logEvent(
                analytics,
                "form_tutorial_skipped",
                TrialFlowAnalytics.createTutorialStepParams(currentStep)
            )
            dismiss()
        }

        // Order matters: showTutorialCard must install the step card as cardView before
        // showStep(0), which returns early without a card and looks up step-card ids.
        startButton.setOnClickListener {
            showTutorialCard()
            showStep(0)
        }

        scrim.addView(card)
        cardView = card
    }

    private fun showTutorialCard() {
        val scrim = overlay ?: return
        showingIntroCard = false
        // Removes the intro card so only one card is in the scrim at a time.
        cardView?.let { scrim.removeView(it) }

        val card = LayoutInflater.from(activity)
            .inflate(R.layout.view_form_tutorial_card, scrim, false)

        card.layoutParams = createCardLayoutParams()

        scrim.addView(card)
        cardView = card
        // Compactness is applied after the card is attached so its layout params exist to be
        // edited.
        applyOrientationCompactness(card)
        setupDots(card)

        card.findViewById<View>(R.id.tutorial_btn_skip).setOnClickListener {
            TrialFlowAnalytics.logEvent(
                analytics,
                "form_tutorial_skipped",
                TrialFlowAnalytics.createTutorialStepParams(currentStep)
            )
            dismiss()
        }
        card.findViewById<View>(R.id.tutorial_btn_next).setOnClickListener {
            // With four steps, Next on index 3 logs completion and dismisses instead of advancing.
            if (currentStep < steps.lastIndex) {
                showStep(currentStep + 1)
            } else {
                TrialFlowAnalytics.logEvent(analytics, "form_tutorial_completed", null)
                dismiss()
            }
        }
    }

    // ── Step rendering ──────────────────────────────────────────────────────────

    private fun showStep(index: Int) {
        val card = cardView ?: return
        // Set before rendering so relayout and skip logging see the new index.
        currentStep = index
        val step = steps[index]

        card.findViewById<ImageView>(R.id.tutorial_icon).setImageResource(step.iconRes)
        card.findViewById<TextView>(R.id.tutorial_title).setText(step.titleRes)
        card.findViewById<TextView>(R.id.step_x_of_y).text =
            activity.getString(R.string.step_x_of_y, index + 1, steps.size)
        // Only the desktop step has formatArg; it fills descRes with the portal host name, while
        // other descriptions are used unformatted.
        val description = step.formatArg?.let { activity.getString(step.descRes, it()) }
            ?: activity.getString(step.descRes)
        card.findViewById<TextView>(R.id.tutorial_description).text = description

        val isLast = (index == steps.lastIndex)
        val btnSkip = card.findViewById<View>(R.id.tutorial_btn_skip)
        val btnNext = card.findViewById<Button>(R.id.tutorial_btn_next)

        btnNext.setText(if (isLast) R.string.get_started else R.string.next)
        // On the last step Skip is both disabled and made invisible with alpha 0, so it still
        // takes space in the layout but cannot be tapped.
        btnSkip.isEnabled = !isLast
        btnSkip.alpha = if (isLast) 0f else 1f

        updateDots(index)
        // The actual placement is posted by positionCardForStep, so it runs after the new text has
        // been measured.
        positionCardForStep(step)

        // The old hole is cleared immediately; the new one is posted so the target's on-screen
        // position is read after layout.
        removeHighlight()
        step.highlightViewId?.let { viewId ->
            overlay?.post { addHighlight(viewId, step.highlightStyle) }
        }
    }

    /**
     * Called from the scrim's size listener. On the intro card it only resizes the card and its
     * button and clears any hole; on the step card it redoes width, compactness, placement and the
     * highlight for the current step.
     */
    private fun relayoutCurrentCard() {
        val card = cardView ?: return

        if (showingIntroCard) {
            // Fresh params reset gravity to CENTER with no top margin, which positionCardForStep
            // later overrides for the step card.
            card.layoutParams = createCardLayoutParams()
            val startButton = card.findViewById<Button>(R.id.tutorial_intro_btn_start)
            applyIntroButtonOrientation(startButton)
            removeHighlight()
            return
        }

        card.layoutParams = createCardLayoutParams()
        applyOrientationCompactness(card)
        val step = steps[currentStep]
        positionCardForStep(step)
        removeHighlight()
        step.highlightViewId?.let { viewId ->
            overlay?.post { addHighlight(viewId, step.highlightStyle) }
        }
    }

    /**
     * Three outcomes: centered with no arrow for steps without the submit target, centered with no
     * arrow when there is no room above the target, or pinned above the target with the arrow
     * shown.
     */
    private fun positionCardForStep(step: Step) {
        val scrim = overlay ?: return
        val card = cardView ?: return
        val lp = card.layoutParams as? FrameLayout.LayoutParams ?: return
        // Returns without change if the card has no arrow view.
        val arrowView = card.findViewById<View>(R.id.tutorial_card_arrow) ?: return

        val density = activity.resources.displayMetrics.density
        val sidePaddingPx = CARD_MARGIN_DP * density
        val sideMargin = sidePaddingPx.toInt()
        val arrowGapPortrait = (72 * density).toInt()
        val arrowGapLandscape = (48 * density).toInt()

        // Posted so card.height and scrim.height reflect the latest layout pass.
        card.post {
            // Every step that does not target the submit button is centered with its arrow hidden.
            if (step.highlightViewId != R.id.fab_form_submit) {
                arrowView.visibility = View.GONE
                arrowView.translationX = 0f
                lp.gravity = Gravity.CENTER
                lp.topMargin = 0
                lp.bottomMargin = 0
                lp.marginStart = sideMargin
                lp.marginEnd = sideMargin
                card.layoutParams = lp
                return@post
            }

            val targetView = activity.findViewById<View>(R.id.fab_form_submit)
            val overlayHeight = scrim.height
            val cardHeight = card.height

            // A zero height means layout has not happened yet; the card is centered for now and
            // the next size change repositions it.
            if (targetView == null || overlayHeight == 0 || cardHeight == 0) {
                arrowView.visibility = View.GONE
                arrowView.translationX = 0f
                lp.gravity = Gravity.CENTER
                lp.topMargin = 0
                lp.bottomMargin = 0
                card.layoutParams = lp
                return@post
            }

            val arrowGap = if (isLandscape()) arrowGapLandscape else arrowGapPortrait
            val targetLocation = IntArray(2)
            targetView.getLocationOnScreen(targetLocation)
            val scrimLocation = IntArray(2)
            scrim.getLocationOnScreen(scrimLocation)
            // Both locations are on-screen, so subtracting the scrim's origin gives the target's
            // top inside the scrim.
            val targetTop = targetLocation[1] - scrimLocation[1]
            // Example at density 2 in portrait: arrowGap 144, sideMargin 48, targetTop 1800,
            // cardHeight 600. Space above is 1752 and the requirement is 744, so the card goes
            // above with desired top 1800 − 144 − 600 = 1056; with overlayHeight 2000, maxCardTop
            // is 1352, so 1056 is kept.
            val desiredCardTop = targetTop - arrowGap - cardHeight
            val maxCardTop = overlayHeight - cardHeight - sideMargin
            val availableSpaceAbovePx = targetTop - sideMargin
            val requiredHeightPx = cardHeight + arrowGap

            // Requires room for the whole card plus the arrow gap between the top margin and the
            // target.
            if (availableSpaceAbovePx < requiredHeightPx) {
                // Not enough vertical room above FAB — center in scrim, arrow hidden
                arrowView.visibility = View.GONE
                arrowView.translationX = 0f
                lp.gravity = Gravity.CENTER
                lp.topMargin = 0
                lp.bottomMargin = 0
            } else {
                // Place the card above the FAB, horizontally centered, with the arrow shown
                arrowView.visibility = View.VISIBLE
                // Translation is reset each time so the arrow sits where the card layout places
                // it.
                arrowView.translationX = 0f
                lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                lp.topMargin = desiredCardTop.coerceIn(sideMargin, maxCardTop)
                lp.bottomMargin = 0
            }

            // Side margins are applied in both branches so the card never touches the screen
            // edges.
            lp.marginStart = sideMargin
            lp.marginEnd = sideMargin
            card.layoutParams = lp
        }
    }

    // ── Spotlight highlight ─────────────────────────────────────────────────────

    private fun addHighlight(targetViewId: Int, highlightStyle: HighlightStyle) {
        // Converts the target's screen bounds into scrim coordinates, grows them by a
        // style-dependent padding, and hands the rectangle to the spotlight view.
        val scrim = overlay ?: return
        val tutHighlight = highlightView as? TutorialHighlightView ?: return

        val target = activity.findViewById<View>(targetViewId) ?: return
        // A zero-sized target (gone or not laid out) gets no hole.
        if (target.width == 0 || target.height == 0) return

        val targetLocation = IntArray(2)
        target.getLocationOnScreen(targetLocation)
        val scrimLocation = IntArray(2)
        scrim.getLocationOnScreen(scrimLocation)

        val density = activity.resources.displayMetrics.density
        // CIRCLE pads by 8dp and NONE by 10dp; at density 2 the circle padding is 16px.
        val expandPx = (when (highlightStyle) {
            HighlightStyle.CIRCLE -> 8f
            HighlightStyle.NONE -> 10f
        } * density).toInt()

        // Example: a 112px target at scrim (900, 1700) with 16px padding gives a hole from (884,
        // 1684) to (1028, 1828). Left and top are clamped at 0; right and bottom are not clamped.
        val hole = RectF(
            (targetLocation[0] - scrimLocation[0] - expandPx).toFloat().coerceAtLeast(0f),
            (targetLocation[1] - scrimLocation[1] - expandPx).toFloat().coerceAtLeast(0f),
            (targetLocation[0] - scrimLocation[0] + target.width + expandPx).toFloat(),
            (targetLocation[1] - scrimLocation[1] + target.height + expandPx).toFloat()
        )

        tutHighlight.setHighlight(hole, highlightStyle)
    }

    /**
     * A null rectangle with NONE makes the view draw only the dim layer.
     */
    private fun removeHighlight() {
        val tutHighlight = highlightView as? TutorialHighlightView ?: return
        tutHighlight.setHighlight(null, HighlightStyle.NONE)
    }

    // ── Dot indicators ──────────────────────────────────────────────────────────

    private fun setupDots(card: View) {
        // The dots list is cleared and rebuilt; this runs once for each newly inflated step card.
        val container = card.findViewById<LinearLayout>(R.id.tutorial_dots_container)
        dots.clear()
        val density = activity.resources.displayMetrics.density
        // Dots are 8dp squares with 6dp gaps; the first has no leading margin so the row is not
        // offset.
        val sizePx = (8 * density).toInt()
        val marginPx = (6 * density).toInt()
        for (i in steps.indices) {
            val dot = ImageView(activity).apply {
                setImageResource(R.drawable.tutorial_dot_inactive)
                layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
                    if (i > 0) leftMargin = marginPx
                }
            }
            container.addView(dot)
            dots.add(dot)
        }
    }

    private fun updateDots(activeIndex: Int) {
        // Exactly one dot, the one matching activeIndex, gets the active drawable.
        dots.forEachIndexed { i, dot ->
            dot.setImageResource(
                if (i == activeIndex) R.drawable.tutorial_dot_active
                else R.drawable.tutorial_dot_inactive
            )
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────

    private fun isFormTutorialEnabled(): Boolean =
        GlobalState.getInstance().firebaseRemoteConfig.getBoolean("android_is_form_tutorial_active")

    /**
     * The listener is removed before the view so a late size change cannot relayout a detached
     * overlay.
     */
    private fun dismiss() {
        overlayLayoutListener?.let { overlay?.removeOnLayoutChangeListener(it) }
        overlayLayoutListener = null

        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        // root may be null, and removeView then is not called.
        root?.removeView(overlay)
        overlay = null
        cardView = null
        highlightView = null
        showingIntroCard = false
        // Clearing the dots releases the views of the removed card.
        dots.clear()

        // The seen flag is written on every dismissal, including skips; apply writes
        // asynchronously.
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(getFormTutorialSeenKey(), true)
            .apply()
    }

    /**
     * Uses the text before the first "~": "Inspection~v2" becomes "Inspection", a name without "~"
     * is used whole, and "~v2" yields blank and falls back to the generic string.
     */
    private fun getDisplayFormName(): String {
        val rawFormName = GlobalState.getInstance().currentForm?.formName
            ?: activity.getString(R.string.form_instance)
        return rawFormName.substringBefore("~").ifBlank {
            activity.getString(R.string.form_instance)
        }
    }

    /**
     * Width is the screen width minus both margins, capped at 580dp. At density 2 with 411dp
     * (822px) it is 822 − 96 = 726px; with 1280dp it is capped at 1160px.
     */
    private fun createCardLayoutParams(): FrameLayout.LayoutParams {
        val density = activity.resources.displayMetrics.density
        val sidePaddingPx = (CARD_MARGIN_DP * density).toInt()
        val maxCardWidthPx = (CARD_MAX_WIDTH_DP * density).toInt()
        // screenWidthDp is used when positive, otherwise raw display pixels are used.
        val screenWidthPx = if (activity.resources.configuration.screenWidthDp > 0) {
            (activity.resources.configuration.screenWidthDp * density).toInt()
        } else {
            activity.resources.displayMetrics.widthPixels
        }
        val availableWidthPx = (screenWidthPx - (sidePaddingPx * 2)).coerceAtLeast(0)
        // If margins consume the whole width, the card falls back to MATCH_PARENT instead of a
        // zero width.
        val adaptiveWidthPx = if (availableWidthPx > 0) minOf(availableWidthPx, maxCardWidthPx) else ViewGroup.LayoutParams.MATCH_PARENT

        return FrameLayout.LayoutParams(adaptiveWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
            setMargins(sidePaddingPx, 0, sidePaddingPx, 0)
        }
    }

    /**
     * Shrinks padding, icon, text sizes and spacing in landscape and restores the portrait values
     * otherwise, so it can be re-run after rotation. Each child lookup is nullable, so a missing
     * view is skipped.
     */
    private fun applyOrientationCompactness(card: View) {
        val density = activity.resources.displayMetrics.density
        val landscape = isLandscape()

        card.findViewById<ViewGroup>(R.id.tutorial_card_content)?.let { content ->
            val padDp = if (landscape) 12 else 20
            val padPx = (padDp * density).toInt()
            content.setPadding(padPx, padPx, padPx, padPx)
        }

        card.findViewById<FrameLayout>(R.id.tutorial_icon_container)?.let { iconContainer ->
            val sizeDp = if (landscape) 36 else 48
            val sizePx = (sizeDp * density).toInt()
            // The icon's container and the icon are sized separately: 36dp and 18dp in landscape,
            // 48dp and 24dp in portrait.
            iconContainer.layoutParams = iconContainer.layoutParams.apply {
                width = sizePx
                height = sizePx
            }
        }

        card.findViewById<ImageView>(R.id.tutorial_icon)?.let { icon ->
            val iconDp = if (landscape) 18 else 24
            val iconPx = (iconDp * density).toInt()
            icon.layoutParams = icon.layoutParams.apply {
                width = iconPx
                height = iconPx
            }
        }

        card.findViewById<TextView>(R.id.tutorial_title)?.let { title ->
            title.textSize = if (landscape) 15f else 17f
        }

        card.findViewById<TextView>(R.id.tutorial_description)?.let { description ->
            description.textSize = if (landscape) 13f else 15f
            (description.layoutParams as? ViewGroup.MarginLayoutParams)?.let { descLp ->
                descLp.topMargin = ((if (landscape) 8 else 16) * density).toInt()
                description.layoutParams = descLp
            }
        }

        (card.findViewById<LinearLayout>(R.id.tutorial_dots_container)?.parent as? LinearLayout)?.let { container ->
            (container.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                lp.topMargin = ((if (landscape) 10 else 20) * density).toInt()
                container.layoutParams = lp
            }
        }
    }

    private fun applyIntroButtonOrientation(startButton: Button) {
        // Casts directly, so the start button's parent must be a LinearLayout.
        val lp = startButton.layoutParams as LinearLayout.LayoutParams
        // In landscape the button wraps its text with 28dp side padding and no minimum width; in
        // portrait it stretches to full width.
        if (isLandscape()) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
            startButton.layoutParams = lp
            startButton.minWidth = 0
            val padHorizontal = (28 * activity.resources.displayMetrics.density).toInt()
            startButton.setPadding(
                padHorizontal,
                startButton.paddingTop,
                padHorizontal,
                startButton.paddingBottom
            )
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            startButton.layoutParams = lp
        }
    }

    private fun isLandscape(): Boolean {
        return activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Returns the URL's host if it is non-blank; a null or blank host, or any parse exception,
     * gives null.
     */
    private fun parseHost(url: String?): String? {
        return try {
            Uri.parse(url).host?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Tries the configured portal URL first, then fixed URLs, and finally an empty string, so the
     * description always receives an argument.
     */
    private fun getPortalHost(): String {
        val state = GlobalState.getInstance()
        return parseHost(state.portalBaseUrl)
            ?: parseHost("https://portal.example/")
            ?: parseHost("https://portal.example/")
            ?: ""
    }

    /**
     * The same key rule as clearFormTutorialSeenState, with ids read from global state, so the
     * seen flag is scoped per account, or per user when there is no account.
     */
    private fun getFormTutorialSeenKey(): String {
        val state = GlobalState.getInstance()
        val accountId = state.currentAccountUniqueId.takeIf { it.isNotBlank() }
        val userId = state.currentUserUniqueId.takeIf { it.isNotBlank() }
        return "${KEY_SEEN_PREFIX}_${accountId ?: userId ?: "default"}"
    }

    /**
     * Custom view that draws a semi-transparent scrim with a transparent hole
     * punched around a target View, creating a spotlight/highlight effect.
     */
    private class TutorialHighlightView(context: Context) : View(context) {
        /**
         * The hole in scrim coordinates; null means no hole.
         */
        private var targetRect: RectF? = null
        private var highlightStyle: HighlightStyle = HighlightStyle.NONE
        private val scrimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = 0x99000000.toInt()
        }
        private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // CLEAR erases pixels wherever the path is drawn, which is what makes the hole
            // transparent.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // 3dp ring drawn around the hole.
            strokeWidth = 3f * resources.displayMetrics.density
            color = context.getColor(R.color.fastFieldButtonBlue)
        }
        private val path = Path()

        fun setHighlight(rect: RectF?, style: HighlightStyle) {
            // Copies the rectangle so later changes by the caller do not alter what is drawn.
            targetRect = rect?.let { RectF(it) }
            highlightStyle = style
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // Drawing into an offscreen layer makes CLEAR erase only the scrim pixels in this
            // layer; without the layer the erased area would not show the content underneath.
            val saveCount = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), scrimPaint)

            if (highlightStyle != HighlightStyle.NONE && targetRect != null) {
                buildPath()
                canvas.drawPath(path, clearPaint)
                // The stroke is drawn after clearing, centered on the hole's edge, so it outlines
                // the hole.
                canvas.drawPath(path, strokePaint)
            }
            canvas.restoreToCount(saveCount)
        }

        private fun buildPath() {
            val rect = targetRect ?: return
            path.reset()
            when (highlightStyle) {
                HighlightStyle.CIRCLE -> {
                    val cx = rect.centerX()
                    val cy = rect.centerY()
                    // The radius is half the larger side: a 144×144 hole gives 72. For a
                    // non-square rectangle the circle spans the long side but leaves its corners
                    // outside.
                    val radius = maxOf(rect.width(), rect.height()) / 2f
                    path.addCircle(cx, cy, radius, Path.Direction.CW)
                }
                // Leaves the path empty; onDraw never reaches here for NONE because it checks the
                // style first.
                HighlightStyle.NONE -> Unit
            }
        }
    }

}
