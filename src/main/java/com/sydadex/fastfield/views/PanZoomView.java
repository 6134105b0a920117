/*
 * A container that lets the user pan and pinch-zoom its first child, but only while the drawing
 * view's active tool is PANZOOM. In that state it takes every touch from its children and tracks a
 * Mode from the raw pointer actions, then passes each event to a scroll detector and a scale
 * detector whose listeners act only in the matching mode. Panning goes through scrollBy into the
 * overridden scrollTo, which clamps the offset. Zooming multiplies zoomScale and copies it onto
 * the child's scale.
 */
package com.sydadex.fastfield.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.enums.DrawingTool;
import com.sydadex.fastfield.utility.ImageUtils;

public class PanZoomView extends RelativeLayout {

    /**
     * Both views are looked up in onFinishInflate and must be in the inflated layout before the
     * first touch, because the touch handlers read drawingView straight away.
     */
    ImageView imageView;
    DrawingView drawingView;

    private enum Mode {
        NONE,PAN,ZOOM }

    private static final float MIN_ZOOM = 0.5f;
    private static final float MAX_ZOOM = 3f;
    private static final float DRAG_VIEW_REMAINING_LIMIT_DP = 100f;

    private GestureDetector mGestureDetector;

    /**
     * The fixed dp margin converted to pixels once in init; scrollTo uses it as the part of the
     * scaled image that stays inside the view.
     */
    private float dragViewRemainingPixelLimit;

    private float zoomScale = 1.f;
    /**
     * The previous pinch factor, where 0 means there is none yet; onScale compares signs against
     * it.
     */
    private float lastScaleFactor = 0.f;

    private Mode mode = Mode.NONE;

    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Set on first-finger down and cleared on up or when a second finger lands, so scrollTo
     * ignores any call made outside a one-finger drag.
     */
    private boolean isScrolling;

    public PanZoomView(Context context) {
        super(context);
        init(context);
    }

    public PanZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PanZoomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        mGestureDetector = new GestureDetector(context, mPanListener);

        // at least 100dp of the image stays inside the view while panning
        dragViewRemainingPixelLimit = ImageUtils.convertDpToPixel(DRAG_VIEW_REMAINING_LIMIT_DP);

        mScaleGestureDetector = new ScaleGestureDetector(context, mScaleListener);

    }

    private GestureDetector.SimpleOnGestureListener mPanListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent event) {
            // only handle the gesture while panning
            return mode.equals(Mode.PAN);
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            if (mode.equals(Mode.PAN))
                PanZoomView.this.scrollBy((int) distanceX, (int) distanceY); // causes layout to re-draw
            return true;
        }
    };

    @Override
    public void scrollTo(int x, int y) {

        // view not ready yet, don't scroll
        if (getChildCount() <= 0)
            return;

        if (!isScrolling)
            return;

        Point displayedImageSize = ImageUtils.getDisplayedImageSize(imageView);
        int imageHeight = displayedImageSize.y;
        int imageWidth = displayedImageSize.x;
        float scale = getChildAt(0).getScaleX();

        // The limits keep dragViewRemainingPixelLimit pixels of the scaled image inside the view.
        float minx = -(getWidth() / 2f + imageWidth * scale / 2f - dragViewRemainingPixelLimit);
        float maxx = getWidth() / 2f + imageWidth * scale / 2f - dragViewRemainingPixelLimit;

        float miny = -(getHeight() /  2f + imageHeight * scale / 2f - dragViewRemainingPixelLimit);
        float maxy = getHeight() /  2f + imageHeight * scale / 2f - dragViewRemainingPixelLimit;

        if (x < minx) x = (int) minx;
        if (x > maxx) x = (int) maxx;

        if (y < miny) y = (int) miny;
        if (y > maxy) y = (int) maxy;

        // Skipping super when nothing changed avoids a redraw for a clamped move that leaves the
        // offset where it was.
        if (x != getScrollX() || y != getScrollY())
            super.scrollTo(x, y);
    }

    private void applyScale() {
        View child = getChildAt(0);
        child.setScaleX(zoomScale);
        child.setScaleY(zoomScale);
    }

    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning false outside ZOOM makes the detector ignore the rest of that gesture.
            // onTouchEvent sets ZOOM before it passes on the event, so a two-finger pinch does
            // start.
            return mode.equals(Mode.ZOOM);
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleDetector) {
            if (mode.equals(Mode.ZOOM)) {

                float scaleFactor = scaleDetector.getScaleFactor();

                // reset on signum change
                if (lastScaleFactor != 0 && Math.signum(scaleFactor) != Math.signum(lastScaleFactor)) {
                    lastScaleFactor = 0;
                } else {
                    zoomScale *= scaleFactor;
                    // Example: zoomScale 2.8 times factor 1.2 gives 3.36, which is clamped to
                    // MAX_ZOOM 3.
                    zoomScale = Math.max(MIN_ZOOM, Math.min(zoomScale, MAX_ZOOM));
                    lastScaleFactor = scaleFactor;
                }
            }
            return true;
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true keeps events away from the children, DrawingView included, and sends them
        // to onTouchEvent.
        if (drawingView.getActiveTool().equals(DrawingTool.PANZOOM))
            return true;
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (drawingView.getActiveTool().equals(DrawingTool.PANZOOM)) {

            final int action = event.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mode = Mode.PAN;
                    isScrolling = true;
                    break;

                case MotionEvent.ACTION_UP:
                    isScrolling = false;
                    mode = Mode.NONE;
                    break;

                // Lifting one of several fingers ends the pinch but leaves isScrolling false, so
                // panning only resumes after a new first-finger down.
                case MotionEvent.ACTION_POINTER_UP:
                    mode = Mode.NONE;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    mode = Mode.ZOOM;
                    isScrolling = false;
                    break;
            }

            // Both detectors see every event so they can track gesture state; their listeners
            // check mode before they act.
            mGestureDetector.onTouchEvent(event);
            mScaleGestureDetector.onTouchEvent(event);

            if (mode.equals(Mode.ZOOM))
                applyScale();
        }

        // Every event is consumed, even when the tool is not PANZOOM.
        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = (ImageView) findViewById(R.id.imageView);
        drawingView = (DrawingView) findViewById(R.id.draw_view);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }
}
