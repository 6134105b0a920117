/*
 * Shows one text annotation as an EditText inside a padded container that adds a delete handle at
 * the top-left and a resize/rotate handle at the bottom-right, and writes every edit back into the
 * shared TextAnnotation. Annotation width, height and text size are kept in unscaled units; they
 * are multiplied by displayScale for on-screen pixels, and the handle size is added to get the
 * container size. Touches pass through onInterceptTouchEvent first: an unfocused view takes the
 * whole gesture and calls focus() on release, while a focused view lets the EditText have taps and
 * takes over only once a move passes the touch slop, then drags in onTouchEvent. The handle
 * gesture changes rotation and text size through handleResizeRotateTouch, and the owner hears of
 * changes through the onModified listener.
 */
package com.sydadex.fastfield.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import com.sydadex.fastfield.R
import com.sydadex.fastfield.model.TextAnnotation
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * A directly-editable text annotation overlay: an `EditText` child wrapped in a `FrameLayout`
 * container that carries the drag/resize/rotate chrome.
 */
@SuppressLint("ViewConstructor")
class TextAnnotationView(
    context: Context,
    val annotation: TextAnnotation,
    private val displayScale: Float = 1f,
    private val onDelete: Listener,
    private val onModified: Listener,
    private val onFocusRequested: Listener,
) : FrameLayout(context) {

    /**
     * The handle size is public; the border values are in dp and go through dpToPx when the border
     * is drawn.
     */
    companion object {
        const val HANDLE_SIZE_DP = 24f
        private const val BORDER_WIDTH_DP = 1.5f
        private const val BORDER_DASH_DP = 6f
        private const val BORDER_GAP_DP = 4f
    }

    /**
     * The editable child, public so code outside this view can read and drive it directly.
     */
    val editText: EditText

    private val deleteHandle: ImageView
    private val resizeRotateHandle: ImageView

    /**
     * Pixel distance a focused press must move before it counts as a drag rather than a tap.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * 48dp in pixels; divided by displayScale it becomes the smallest width stored in the
     * annotation.
     */
    private val minSizePx = dpToPx(48f)

    /**
     * Handle size in pixels: the container is this much larger than the scaled box, with half of
     * it as padding on each side. At density 3 this is 72px, which gives 36px of padding.
     */
    private val handleSizePx = dpToPx(HANDLE_SIZE_DP).toInt()
    private val halfHandle = handleSizePx / 2

    /** Half the handle size — text content inset so it doesn't overlap handles. */
    val halfHandlePx: Float get() = halfHandle.toFloat()

    // Drag state
    private var dragStartX = 0f
    /**
     * Raw screen coordinates of the press and the view's x/y at that moment; each move offsets
     * from these start values.
     */
    private var dragStartY = 0f
    private var viewStartX = 0f
    private var viewStartY = 0f
    /**
     * Set once a focused press has moved past touchSlop; it is reset on each ACTION_DOWN and after
     * a drag ends.
     */
    private var isDragging = false

    // Resize/rotate state
    private var initialAngle = 0f
    /**
     * Snapshot taken on the handle's ACTION_DOWN: moves rotate and scale relative to it, and
     * ACTION_CANCEL restores it.
     */
    private var initialRotation = 0f
    private var initialDistance = 0f
    private var initialTextSizeSp = 0f
    private var initialWidth = 0f
    private var initialHeight = 0f
    /**
     * Screen position of the container's centre, the fixed pivot for measuring angle and distance.
     */
    private var anchorScreenX = 0f
    private var anchorScreenY = 0f

    // State
    private var isFocused = false

    /**
     * One callback shape shared by the delete, modify and focus-request events, each receiving
     * this view.
     */
    fun interface Listener {
        fun onEvent(view: TextAnnotationView)
    }

    init {
        clipChildren = false
        clipToPadding = false
        // This padding insets the EditText by half a handle on every side; the handles' negative
        // margins cancel it, so each handle sits in a container corner, centred on a corner of the
        // text box.
        setPadding(halfHandle, halfHandle, halfHandle, halfHandle)

        editText = EditText(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            setTextColor(annotation.color)
            // TextView.textSize is in sp, so the stored size is multiplied by displayScale for the
            // current zoom.
            textSize = annotation.textSizeSp * displayScale
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dpToPx(4f).toInt(), dpToPx(2f).toInt(), dpToPx(4f).toInt(), dpToPx(2f).toInt())
            gravity = Gravity.TOP or Gravity.START
            // Starts with no cursor and not focusable; focus() and unfocus() switch these on and
            // off.
            isCursorVisible = false
            isFocusable = false
            isFocusableInTouchMode = false
            setText(annotation.text)
            setMinHeight(0)
            setMinWidth(0)
            // A single line keeps the box one line high, which matches the one-line measurement
            // used for sizing.
            setSingleLine(true)
        }
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each edit writes the text back, resizes the box to the new text and notifies
            // onModified; a null Editable is stored as an empty string.
            override fun afterTextChanged(s: Editable?) {
                annotation.text = s?.toString() ?: ""
                updateBoxToFitText()
                onModified.onEvent(this@TextAnnotationView)
            }
        })
        addView(editText, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        deleteHandle = ImageView(context).apply {
            setImageResource(R.drawable.ic_text_delete)
            visibility = View.GONE
            setOnClickListener { onDelete.onEvent(this@TextAnnotationView) }
        }
        val deleteParams = LayoutParams(handleSizePx, handleSizePx).apply {
            gravity = Gravity.TOP or Gravity.START
            // With gravity TOP|START the handle's left edge is paddingLeft minus halfHandle, which
            // is the container's own corner.
            setMargins(-halfHandle, -halfHandle, 0, 0)
        }
        addView(deleteHandle, deleteParams)

        resizeRotateHandle = ImageView(context).apply {
            setImageResource(R.drawable.ic_text_resize_rotate)
            visibility = View.GONE
        }
        val candidate = LayoutParams(handleSizePx, handleSizePx).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            // Mirrors the delete handle at the bottom-right corner.
            setMargins(0, 0, -halfHandle, -halfHandle)
        }
        addView(resizeRotateHandle, candidate)

        // Every handle event is consumed, so the whole gesture stays on the handle; on
        // ACTION_DOWN, ancestors starting with this container are asked not to intercept, which
        // keeps the drag logic from taking it.
        resizeRotateHandle.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                v.parent?.requestDisallowInterceptTouchEvent(true)
            }
            handleResizeRotateTouch(event)
            true
        }

        // Grow the annotation box (tapped default or dragged size) to fit its initial text
        val text = annotation.text
        // Measures one line of text plus the EditText padding in pixels, then divides by
        // displayScale to get annotation units. Unlike updateBoxToFitText, a stored width or
        // height that is already larger is kept. Example: text 150px wide plus 16px padding at
        // displayScale 2 gives 83, so a stored width of 100 stays 100.
        val textWidth = if (text.isNotEmpty()) editText.paint.measureText(text) else 0f
        val lineMetrics = editText.paint.fontMetrics
        val lineHeight = lineMetrics.bottom - lineMetrics.top
        val pixelWidth = textWidth + editText.paddingLeft + editText.paddingRight
        val pixelHeight = lineHeight + editText.paddingTop + editText.paddingBottom
        annotation.width = maxOf(annotation.width, minSizePx / displayScale, pixelWidth / displayScale)
        annotation.height = maxOf(annotation.height, pixelHeight / displayScale)
        // The container is the scaled box plus one full handle: width 100 at scale 2 with 72px
        // handles gives 272px.
        layoutParams = LayoutParams(
            (annotation.width * displayScale).toInt() + handleSizePx,
            (annotation.height * displayScale).toInt() + handleSizePx,
        )
    }

    // ── Focus state machine ──────────────────────────────────────

    /** Focus this annotation: show handles, show border, enable keyboard. */
    fun focus() {
        // Repeated calls do nothing.
        if (isFocused) return
        // The listener is told before any state here changes.
        onFocusRequested.onEvent(this)
        isFocused = true
        deleteHandle.visibility = View.VISIBLE
        resizeRotateHandle.visibility = View.VISIBLE
        showBorder()
        editText.isCursorVisible = true
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        editText.requestFocus()
        // Places the cursor after the last character.
        editText.setSelection(editText.text.length)
        // Show keyboard
        post {
            // Runs from post, after requestFocus has been handled; SHOW_IMPLICIT asks for the
            // keyboard without forcing it.
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Reverses focus() by hiding the handles and border, making the EditText non-focusable and
     * clearing its focus; it does nothing if already unfocused and does not hide the keyboard.
     */
    fun unfocus() {
        if (!isFocused) return
        isFocused = false
        deleteHandle.visibility = View.GONE
        resizeRotateHandle.visibility = View.GONE
        hideBorder()
        editText.isCursorVisible = false
        editText.isFocusable = false
        editText.isFocusableInTouchMode = false
        editText.clearFocus()
    }

    val isFocusedState: Boolean get() = isFocused

    /**
     * Changes the stored color and the displayed text color without calling onModified.
     */
    fun updateColor(color: Int) {
        annotation.color = color
        editText.setTextColor(color)
    }

    // ── Touch handling ───────────────────────────────────────────

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // When focused, don't intercept if touch is on handles
        if (isFocused) {
            // Touches on the handles are left to the handles' own listeners.
            if (isTouchOnView(deleteHandle, ev) || isTouchOnView(resizeRotateHandle, ev)) return false
        }
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // Unfocused: taking the whole gesture sends it to onTouchEvent, which focuses on
                // ACTION_UP, so the EditText never sees it.
                if (!isFocused) return true // intercept to detect unfocused tap
                // Focused: records the start but returns false, so the EditText still gets the
                // press.
                dragStartX = ev.rawX; dragStartY = ev.rawY
                viewStartX = x; viewStartY = y
                isDragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                // There is nothing more to intercept once dragging or while unfocused.
                if (!isFocused || isDragging) return false
                val dist = hypot(ev.rawX - dragStartX, ev.rawY - dragStartY)
                // Past the slop the container takes the gesture, and later moves arrive in
                // onTouchEvent with isDragging already true.
                if (dist > touchSlop) { isDragging = true
                    // Dismiss keyboard when drag intercepted so it doesn't steal touches
                    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(windowToken, 0)
                    return true
                }
            }
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isFocused) {
            // Unfocused: tap focuses this annotation
            if (event.action == MotionEvent.ACTION_UP) focus()
            return true
        }

        // Focused: drag to move, container-level
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Reached when no child consumed the press, such as a touch in the padding around
                // the EditText.
                dragStartX = event.rawX; dragStartY = event.rawY
                viewStartX = x; viewStartY = y
                isDragging = false; return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - dragStartX
                val dy = event.rawY - dragStartY
                // Dismiss keyboard only when drag gesture actually starts
                if (!isDragging) {
                    // A drag starts only after the finger moves more than touchSlop from the
                    // press: a 5px move with a slop of 8 stays a tap.
                    isDragging = hypot(dx, dy) > touchSlop
                    if (isDragging) {
                        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        imm?.hideSoftInputFromWindow(windowToken, 0)
                    }
                }
                if (isDragging) {
                    // The position is the start plus the total raw offset, so each move sets an
                    // absolute place rather than adding to the last one.
                    x = viewStartX + dx
                    y = viewStartY + dy
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                if (isDragging) {
                    // Only a finished drag reports a change; a focused tap falls through to
                    // FrameLayout.
                    syncAnnotationPosition()
                    isDragging = false
                    return true
                }
                // Single tap while focused: pass through to EditText for keyboard
                return super.onTouchEvent(event)
            }
        }
        return super.onTouchEvent(event)
    }

    /** Notify that the annotation was modified after a drag. */
    fun syncAnnotationPosition() {
        // Called when a drag ends; it only raises onModified with this view.
        onModified.onEvent(this)
    }

    // ── Resize/rotate handle ─────────────────────────────────────

    private fun handleResizeRotateTouch(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Capture screen-space center of this view as the resize/rotate anchor.
                val loc = IntArray(2); (parent as? View)?.getLocationOnScreen(loc)
                // The parent's screen origin plus this view's x/y and half its size gives the
                // centre in screen pixels, the same space as rawX/rawY.
                anchorScreenX = loc[0] + x + width / 2f
                anchorScreenY = loc[1] + y + height / 2f
                initialAngle = angleBetween(anchorScreenX, anchorScreenY, event.rawX, event.rawY)
                initialRotation = annotation.rotation
                initialDistance = hypot(event.rawX - anchorScreenX, event.rawY - anchorScreenY)
                initialTextSizeSp = annotation.textSizeSp
                initialWidth = annotation.width; initialHeight = annotation.height
            }
            MotionEvent.ACTION_MOVE -> {
                val angle = angleBetween(anchorScreenX, anchorScreenY, event.rawX, event.rawY)
                // Rotation follows the change in finger angle around the centre, so grabbing the
                // handle never snaps the box; dragging a quarter turn clockwise adds 90 degrees.
                val deltaAngle = angle - initialAngle
                annotation.rotation = initialRotation + deltaAngle
                rotation = annotation.rotation
                val distance = hypot(event.rawX - anchorScreenX, event.rawY - anchorScreenY)
                // A press exactly at the centre leaves no distance to scale against, so the size
                // stays fixed.
                if (initialDistance > 0) {
                    // Text size never shrinks below 8sp
                    val scale = maxOf(8f / initialTextSizeSp, distance / initialDistance)
                    annotation.textSizeSp = initialTextSizeSp * scale
                    editText.textSize = annotation.textSizeSp * displayScale
                    updateBoxToFitText()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                // Cancel restores the ACTION_DOWN snapshot and resizes the container from it
                // without notifying onModified.
                annotation.rotation = initialRotation
                rotation = initialRotation
                annotation.textSizeSp = initialTextSizeSp
                editText.textSize = initialTextSizeSp * displayScale
                annotation.width = initialWidth; annotation.height = initialHeight
                val newWidth = (initialWidth * displayScale).toInt() + handleSizePx
                val newHeight = (initialHeight * displayScale).toInt() + handleSizePx
                (layoutParams as? LayoutParams)?.let {
                    it.width = newWidth
                    it.height = newHeight
                    layoutParams = it
                }
            }
        }
        // The end of the gesture releases the intercept lock, and only ACTION_UP reports the
        // change, once per gesture.
        if (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP) {
            requestDisallowInterceptTouchEvent(false)
            if (event.action == MotionEvent.ACTION_UP) onModified.onEvent(this)
        }
    }

    // ── Helpers ───────────────────────────────────────────────────

    /** Recompute box from current text and apply it to the layout params. */
    private fun updateBoxToFitText() {
        // Unlike the sizing in init, the box is rebuilt from the text alone. It shrinks when text
        // is deleted but never below minSizePx in width, and its height is exactly one line plus
        // padding.
        val text = annotation.text
        val textWidth = if (text.isNotEmpty()) editText.paint.measureText(text) else 0f
        val lineMetrics = editText.paint.fontMetrics
        val lineHeight = lineMetrics.bottom - lineMetrics.top
        val pixelWidth = textWidth + editText.paddingLeft + editText.paddingRight
        val pixelHeight = lineHeight + editText.paddingTop + editText.paddingBottom
        annotation.width = maxOf(minSizePx / displayScale, pixelWidth / displayScale)
        annotation.height = pixelHeight / displayScale
        val newWidth = (annotation.width * displayScale).toInt() + handleSizePx
        val newHeight = (annotation.height * displayScale).toInt() + handleSizePx
        (layoutParams as? LayoutParams)?.let {
            it.width = newWidth
            it.height = newHeight
            layoutParams = it
        }
    }

    /**
     * Screen y grows downward, so angles increase clockwise like View.rotation: a point straight
     * below the centre gives 90 and one straight left gives 180.
     */
    private fun angleBetween(cx: Float, cy: Float, x: Float, y: Float): Float =
        Math.toDegrees(atan2((y - cy).toDouble(), (x - cx).toDouble())).toFloat()

    /** Check if a raw (screen) touch event is within a child view's bounds. */
    private fun isTouchOnView(view: View, event: MotionEvent): Boolean {
        // Compares raw screen coordinates with the child's on-screen rectangle, edges included.
        val loc = IntArray(2); view.getLocationOnScreen(loc)
        val rx = event.rawX; val ry = event.rawY
        return rx >= loc[0] && rx <= loc[0] + view.width &&
                ry >= loc[1] && ry <= loc[1] + view.height
    }

    // ── Border ───────────────────────────────────────────────────

    private fun showBorder() {
        // A dashed gray stroke over a transparent fill marks the focused box; hideBorder replaces
        // it with a plain transparent background.
        editText.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setStroke(
                dpToPx(BORDER_WIDTH_DP).toInt(),
                Color.GRAY,
                dpToPx(BORDER_DASH_DP),
                dpToPx(BORDER_GAP_DP),
            )
            setColor(Color.TRANSPARENT)
        }
    }

    private fun hideBorder() {
        editText.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Converts dp to pixels with this view's display metrics: 24dp at density 3 is 72px.
     */
    private fun dpToPx(dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
}
