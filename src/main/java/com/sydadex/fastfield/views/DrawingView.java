/*
 * Draws an editable annotation layer over a bitmap. It replays a list of recorded shape actions
 * and previews the shape under the finger while a touch is in progress. onTouchEvent maps each
 * touch into unscaled bitmap coordinates, stores the point in mx/my, and passes the event to a
 * handler for currentTool. Most handlers keep a start point on down, invalidate on move, and on up
 * append a Path-based DrawAction that onDraw will replay. The text tool draws nothing and reports
 * taps or drag rectangles to an OnTextTapListener instead. The bitmap, paints, drawn-path list and
 * active tool must all be set before the view draws or takes touches, and getBitmap bakes the
 * non-text actions into a copy of the bitmap.
 */
package com.sydadex.fastfield.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.sydadex.fastfield.enums.DrawingTool;
import com.sydadex.fastfield.model.TextAnnotation;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.ImageUtils;

import java.util.List;

public class DrawingView extends View
{
    /**
     * Handles image draw / annotations
     */

    public static class DrawAction
    {
        /**
         * An entry is either a stroke (path and paint, with an optional arrowhead) or a text
         * action; isTextAction tells them apart by textAnnotation alone, and the stroke fields
         * stay null for text actions.
         */
        Path path;
        Paint paint;
        Path arrowheadPath;
        Paint arrowheadPaint;
        public TextAnnotation textAnnotation;
        public boolean isTextDelete;

        /**
         * Used for every shape tool; only ARROW passes a non-null arrowhead path and paint.
         */
        DrawAction(Path path, Paint paint, Path arrowheadPath, Paint arrowheadPaint)
        {
            this.path = path;
            this.paint = paint;
            this.arrowheadPath = arrowheadPath;
            this.arrowheadPaint = arrowheadPaint;
        }

        /**
         * Leaves path and paint null, which is why every drawing loop skips text actions before
         * touching them.
         */
        public DrawAction(TextAnnotation textAnnotation, boolean isTextDelete)
        {
            this.textAnnotation = textAnnotation;
            this.isTextDelete = isTextDelete;
        }

        public boolean isTextAction()
        {
            return textAnnotation != null;
        }
    }

    /**
     * selectedLineSize indexes this array, so every arrowhead size derives from the chosen line
     * width in dp.
     */
    private static final float[] lineSizesDp = Constants.DRAWING_LINE_SIZES_DP;
    /**
     * The arrowhead is 5 line widths long, and its half-width is that length divided by 3; for a
     * 2dp line this gives 10dp and about 3.33dp before the pixel conversion.
     */
    private static final float ARROWHEAD_STROKE_RATIO = 5;
    private static final float ARROWHEAD_WIDTH_LENGTH_RATIO = 3;
    /**
     * touchTolerance is the system touch slop divided by this value, for example a 24px slop gives
     * 8px; the text tool multiplies it back to get the full slop.
     */
    private static final float TOUCH_TOLERANCE_DIVISOR = 3f;

    private Bitmap mBitmap;
    private Paint mPaint;
    private Paint mArrowheadPaint;
    private Paint mGenericPaint;
    private Paint mErasePaint;
    /**
     * During a pen stroke both paths start at the touch-down point: tmpDrawPath is only used for
     * the on-screen preview, and tmpSavePath becomes the stored stroke.
     */
    private Path tmpDrawPath;
    private Path tmpSavePath;
    private float arrowheadLength;
    private float arrowheadWidth;
    private float touchTolerance;
    private DrawingTool currentTool;
    private boolean isErasing;
    /**
     * isDoClearCanvas is consumed by the next onDraw, while drawingWasCleared stays set so
     * isDrawingModified still reports a change after the lists empty.
     */
    private boolean isDoClearCanvas = false;
    private boolean drawingWasCleared = false;
    private boolean isDrawing = false;
    private boolean hasTextAnnotations = false;
    /**
     * Both lists come from the caller through setters and are used as given; drawnPathList is
     * appended to on every finished shape, so it must be set before any touch.
     */
    private List<DrawAction> drawnPathList;
    private List<DrawAction> removedPathList;

    /**
     * The canvas scale used to scale the size of the canvas and the things drawn on it.
     */
    private float canvasScaleX = 1;
    private float canvasScaleY = 1;
    /**
     * Rebuilt in onDraw whenever the scale is not 1; onTouchEvent uses the inverse, so until the
     * first scaled draw the inverse is still the identity.
     */
    private Matrix matrix = new Matrix();
    private Matrix invertedMatrix = new Matrix();

    public DrawingView(Context context)
    {
        super(context);
        init(context);
    }
    public DrawingView(Context context, AttributeSet attr)
    {
        super(context, attr);
        init(context);
    }
    public DrawingView(Context context, AttributeSet attr, int defStyleAttr)
    {
        super(context, attr, defStyleAttr);
        init(context);
    }
    private void init(Context context)
    {
        // Touch tolerance and arrowhead sizes are computed here once; the arrowhead sizes are
        // recomputed only when the line size changes.
        touchTolerance = getTouchTolerance(context);
        updateArrowSize();
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mGenericPaint = new Paint(Paint.DITHER_FLAG);
        mGenericPaint.setAntiAlias(true);
        mGenericPaint.setDither(true);
    }
    private void updateArrowSize()
    {
        arrowheadLength = getArrowheadLengthPx();
        arrowheadWidth = getArrowheadWidthPx();
    }
    private float getArrowheadLengthPx()
    {
        // Field initializers run before a constructor body, so selectedLineSize already holds 1
        // when init first calls this.
        return ImageUtils.convertDpToPixel(ARROWHEAD_STROKE_RATIO * lineSizesDp[selectedLineSize]);
    }
    private float getArrowheadWidthPx()
    {
        return ImageUtils.convertDpToPixel(ARROWHEAD_STROKE_RATIO * lineSizesDp[selectedLineSize] / ARROWHEAD_WIDTH_LENGTH_RATIO);
    }
    private float getTouchTolerance(Context context)
    {
        // The scaled touch slop is the pixel distance a finger must move before the platform
        // treats the touch as a drag.
        return ViewConfiguration.get(context).getScaledTouchSlop() / TOUCH_TOLERANCE_DIVISOR;
    }
    /**
     * mx/my hold the latest touch point in unscaled coordinates; mStartX/mStartY hold the gesture
     * start, which the pen logic advances segment by segment.
     */
    private float mx, my, mStartX, mStartY;
    int countTouch = 0;
    private int selectedLineSize = 1;
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The scale is applied to the canvas before anything is drawn, so bitmap, stored paths and
        // preview all share the same unscaled coordinate space as the transformed touches.
        if (this.canvasScaleX != 1 || this.canvasScaleY != 1)
        {
            canvas.scale(this.canvasScaleX, this.canvasScaleY);
            this.matrix.setScale(this.canvasScaleX, this.canvasScaleY);
            this.matrix.invert(this.invertedMatrix);
        }

        // Without a bitmap nothing is drawn, not even the in-progress preview.
        if (mBitmap != null)
        {
            //draw the canvas bitmap
            canvas.drawBitmap(mBitmap, 0, 0, mGenericPaint);
            // The clear requested by clearDrawing happens here: both lists are emptied, this frame
            // has shown only the bitmap, and the early return skips the preview.
            if (isDoClearCanvas)
            {
                removedPathList.clear();
                drawnPathList.clear();
                isDoClearCanvas = false;
                invalidate();
                return;
            }
            else {
                for (DrawAction p : drawnPathList)
                {
                    // Don't draw text on the drawing canvas.
                    if (p.isTextAction())
                        continue;

                    canvas.drawPath(p.path, p.paint);

                    // The arrowhead is drawn after its shaft so it sits on top.
                    if (p.arrowheadPath != null)
                        canvas.drawPath(p.arrowheadPath, p.arrowheadPaint);
                }
            }

            // A preview is drawn only while a finger is down; tools without a case here draw no
            // preview.
            if (isDrawing) // If touched
            {
                switch (currentTool)
                {
                    case LINE:
                        onDrawLine(canvas);
                        break;
                    case ARROW:
                        onDrawArrow(canvas);
                        break;
                    case PEN:
                        onDrawPen(canvas);
                        break;
                    case RECTANGLE:
                        onDrawRectangle(canvas);
                        break;
                    case SQUARE:
                        onDrawSquare(canvas);
                        break;
                    case CIRCLE:
                        onDrawCircle(canvas);
                        break;
                    case TRIANGLE:
                        onDrawTriangle(canvas);
                        break;
                    default:
                        break;
                }
            }
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches arrive in view pixels; the inverse scale maps them back to bitmap coordinates,
        // so stored paths line up with getBitmap output, which draws unscaled.
        if (this.canvasScaleX != 1 || this.canvasScaleY != 1)
            event.transform(this.invertedMatrix);

        // mx/my are updated for every event, including ACTION_UP, so each handler reads the final
        // finger position from them.
        mx = event.getX();
        my = event.getY();

        switch (currentTool)
        {
            case LINE:
                onTouchEventLine(event);
                break;
            case ARROW:
                onTouchEventArrow(event);
                break;
            case PEN:
                onTouchEventPen(event);
                break;
            case RECTANGLE:
                onTouchEventRectangle(event);
                break;
            case SQUARE:
                onTouchEventSquare(event);
                break;
            case CIRCLE:
                onTouchEventCircle(event);
                break;
            case TRIANGLE:
                onTouchEventTriangle(event);
                break;
            case TEXT:
                onTouchEventText(event);
                //Consume the event so it doesn't get passed through to the image.
                return true;
            default:
                break;
        }
        // Returning true for ACTION_DOWN is what makes the view receive the later MOVE and UP
        // events of the same gesture.
        return true;
    }

    /* LINE */
    private void onDrawLine(Canvas canvas)
    {
        // The preview stays hidden until the finger moves past the tolerance on either axis; the
        // line stored on ACTION_UP has no such check.
        float dx = Math.abs(mx - mStartX);
        float dy = Math.abs(my - mStartY);
        if (dx >= touchTolerance || dy >= touchTolerance)
            canvas.drawLine(mStartX, mStartY, mx, my, mPaint);
    }

    private void onTouchEventLine(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;
                mStartX = mx;
                mStartY = my;
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                isDrawing = false;
                Path path = new Path();
                path.moveTo(mStartX, mStartY);
                path.lineTo(mx, my);
                // The DrawAction keeps a reference to the current mPaint object, so a later
                // setPaint with a new Paint does not change strokes already stored.
                drawnPathList.add(new DrawAction(path, mPaint, null, null));
                invalidate();
                break;

            default:
                break;
        }
    }

    /* ARROW */
    private void onDrawArrow(Canvas canvas)
    {
        float dx = Math.abs(mx - mStartX);
        float dy = Math.abs(my - mStartY);
        if (dx >= touchTolerance || dy >= touchTolerance)
        {
            canvas.drawLine(mStartX, mStartY, mx, my, mPaint);
            canvas.drawPath(renderAndReturnArrowHead(), mArrowheadPaint);
        }
    }

    private void onTouchEventArrow(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;
                mStartX = mx;
                mStartY = my;
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                isDrawing = false;
                Path path = new Path();
                path.moveTo(mStartX, mStartY);
                path.lineTo(mx, my);
                drawnPathList.add(new DrawAction(path, mPaint, renderAndReturnArrowHead(), mArrowheadPaint));
                invalidate();
                break;

            default:
                break;
        }
    }

    private Path renderAndReturnArrowHead()
    {
        // calculateAngle measures clockwise from straight down, while the head below is built
        // pointing straight up (180). Rotating by 180 minus the angle aims it along the drag: a
        // drag downward gives angle 0 and rotation 180, and a drag to the right gives 90 and
        // rotation 90.
        float rotation = (float) (180 - calculateAngle(mStartX, mStartY, mx, my));
        Path path = new Path();
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation, mx, my);
        // Before rotation the tip is arrowheadLength above the end point and the base runs
        // ±arrowheadWidth through it, so the tip extends past the finger position along the drag.
        path.moveTo(mx, my - arrowheadLength);
        path.lineTo(mx - arrowheadWidth, my);
        path.moveTo(mx, my - arrowheadLength);
        path.lineTo(mx + arrowheadWidth, my);
        path.lineTo(mx - arrowheadWidth, my);
        path.transform(matrix);
        return path;
    }

    /* PEN */
    private void onDrawPen(Canvas canvas)
    {
        // While erasing, the preview is stroked with mErasePaint instead of the normal paint.
        Paint paint = isErasing ? mErasePaint : mPaint;
        if (tmpDrawPath != null)
        {
            drawPen(tmpDrawPath);
            tmpDrawPath.lineTo(mStartX, mStartY);
            canvas.drawPath(tmpDrawPath, paint);
        }
    }

    private void onTouchEventPen(MotionEvent event)
    {
        // The paint is chosen when the event arrives, so a stroke finished in erase mode is stored
        // with mErasePaint and replays as erasing.
        Paint paint = isErasing ? mErasePaint : mPaint;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;
                mStartX = mx;
                mStartY = my;
                tmpSavePath = new Path();
                tmpSavePath.moveTo(mx, my);

                tmpDrawPath = new Path();
                tmpDrawPath.moveTo(mx, my);
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                drawPen(tmpSavePath);
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                isDrawing = false;
                // quadTo only reaches the midpoint of the last segment, so a straight line to the
                // last start point finishes the stroke.
                tmpSavePath.lineTo(mStartX, mStartY);

                Path path = new Path();
                // The stroke is copied into a new Path because tmpSavePath is reset just below;
                // storing tmpSavePath itself would leave an empty stored stroke.
                path.addPath(tmpSavePath);
                drawnPathList.add(new DrawAction(path, paint, null, null));
                tmpSavePath.reset();
                invalidate();
                break;

            default:
                break;
        }
    }

    /**
     * Smooths the stroke with the previous point as control and the midpoint to the finger as end.
     * Example with tolerance 8: start (0,0) and finger (10,0) append quadTo(0,0,5,0) and move the
     * start to (10,0). Moves under the tolerance on both axes are ignored without advancing the
     * start, so they accumulate until they cross it.
     */
    private void drawPen(Path tmpDrawPath)
    {
        if (tmpDrawPath == null)
            return;

        float dx = Math.abs(mx - mStartX);
        float dy = Math.abs(my - mStartY);
        if (dx >= touchTolerance || dy >= touchTolerance)
        {
            tmpDrawPath.quadTo(mStartX, mStartY, (mx + mStartX) / 2, (my + mStartY) / 2);
            mStartX = mx;
            mStartY = my;
        }
    }

    /* TRIANGLE */
    private void onDrawTriangle(Canvas canvas)
    {
        // Counts 1 and 2 preview the first side; count 3 previews the two remaining sides from the
        // finger to both ends of the first side.
        if (this.countTouch < 3)
        {
            canvas.drawLine(mStartX, mStartY, mx, my, mPaint);
        }
        else
        {
            if (this.countTouch == 3)
            {
                canvas.drawLine(mx, my, mStartX, mStartY, mPaint);
                canvas.drawLine(mx, my, basexTriangle, baseyTriangle, mPaint);
            }
        }
    }

    float basexTriangle = 0;
    float baseyTriangle = 0;
    private void onTouchEventTriangle(MotionEvent event)
    {
        // countTouch counts both downs and ups. The first stroke takes it to 1 and then 2, and its
        // end is kept as the base point. The second stroke takes it to 3, which previews lines
        // from the finger to both first-stroke ends, and then to 4. Only that final up stores a
        // path, the closed triangle through the last point and the first stroke's ends, and then it resets
        // the count to 0.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                this.countTouch++;
                if (this.countTouch == 1)
                {
                    isDrawing = true;
                    mStartX = mx;
                    mStartY = my;
                }
                else
                {
                    if (this.countTouch == 3)
                    {
                        isDrawing = true;
                    }
                }
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                this.countTouch++;
                isDrawing = false;

                Path path = new Path();
                if (this.countTouch < 3)
                {
                    basexTriangle = mx;
                    baseyTriangle = my;

                    path.moveTo(mStartX, mStartY);
                    path.lineTo(mx, my);
                }
                else
                {
                    path.moveTo(mx, my);
                    path.lineTo(mStartX, mStartY);
                    path.lineTo(basexTriangle, baseyTriangle);
                    path.close();

                    drawnPathList.add(new DrawAction(path, mPaint, null, null));

                    // setActiveTool also resets the count through reset(), so switching tools
                    // mid-triangle discards the first side.
                    this.countTouch = 0;
                }
                invalidate();
                break;

            default:
                break;
        }
    }

    /* CIRCLE */
    private void onDrawCircle(Canvas canvas)
    {
        // The oval is inscribed in the box spanned by the start point and the finger, so any drag
        // direction works.
        canvas.drawOval(getRectangleLeft(), getRectangleTop(), getRectangleRight(), getRectangleBottom(), mPaint);
    }

    private void onTouchEventCircle(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;
                mStartX = mx;
                mStartY = my;
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                isDrawing = false;
                Path path = new Path();
                // The same bounding box as the preview, so the stored oval matches what was shown.
                path.addOval(getRectangleLeft(), getRectangleTop(), getRectangleRight(), getRectangleBottom(), Path.Direction.CW);
                drawnPathList.add(new DrawAction(path, mPaint, null, null));
                invalidate();
                break;

            default:
                break;
        }
    }

    private float calculateRadius(float startX, float startY, float stopX, float stopY)
    {
        // Euclidean distance between the two points; (0,0) to (3,4) gives 5.
        float radius = (float) Math.sqrt(Math.pow(startX - stopX, 2) + Math.pow(startY - stopY, 2));
        return radius;
    }

    /* RECTANGLE */
    private void onDrawRectangle(Canvas canvas)
    {
        canvas.drawRect(getRectangleLeft(), getRectangleTop(), getRectangleRight(), getRectangleBottom(), mPaint);
    }

    private void onTouchEventRectangle(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;
                mStartX = mx;
                mStartY = my;
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                isDrawing = false;
                Path path = new Path();
                path.addRect(getRectangleLeft(), getRectangleTop(), getRectangleRight(), getRectangleBottom(), Path.Direction.CW);
                drawnPathList.add(new DrawAction(path, mPaint, null, null));
                invalidate();
                break;

            default:
                break;
        }
    }

    private float getRectangleRight()
    {
        // These four getters normalize the drag into a box with positive size; start (50,80) and
        // finger (20,100) give left 20, top 80, right 50, bottom 100.
        return (float) Math.max(mStartX, mx);
    }

    private float getRectangleLeft()
    {
        return (float) Math.min(mStartX, mx);
    }

    private float getRectangleBottom()
    {
        return (float) Math.max(mStartY, my);
    }

    private float getRectangleTop()
    {
        return (float) Math.min(mStartY, my);
    }

    /* SQUARE */
    private void onDrawSquare(Canvas canvas)
    {
        this.onDrawRectangle(canvas);
    }

    private void onTouchEventSquare(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;
                mStartX = mx;
                mStartY = my;
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                // Overwrites mx/my so the rectangle getters produce a square in both the preview
                // and the stored path.
                adjustSquare(mx, my);
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                isDrawing = false;
                adjustSquare(mx, my);
                Path path = new Path();
                path.addRect(getRectangleLeft(), getRectangleTop(), getRectangleRight(), getRectangleBottom(), Path.Direction.CW);
                drawnPathList.add(new DrawAction(path, mPaint, null, null));
                invalidate();
                break;

            default:
                break;
        }
    }

    private void adjustSquare(float mx, float my)
    {
        // Takes the longer side and extends it along both axes in the drag's direction. Start
        // (0,0) and finger (30,-10): dw is 30, x becomes 30 and y becomes -30, giving a 30-by-30
        // square above and to the right. The parameters shadow the fields, so the result is
        // written back explicitly.
        final float dw = Math.max(Math.abs(mStartX - mx), Math.abs(mStartY - my));
        mx = (mStartX - mx < 0) ? mStartX + dw : mStartX - dw;
        my = (mStartY - my < 0) ? mStartY + dw : mStartY - dw;
        this.mx = mx;
        this.my = my;
    }

    private double calculateAngle(double startX, double startY, double stopX, double stopY)
    {
        // atan2(dx, dy) measures from straight down (+y) toward +x; a drag to the right gives 90
        // degrees.
        double angle = Math.toDegrees(Math.atan2(stopX - startX, stopY - startY));

        // Keep angle between 0 and 360
        angle = angle % 360;
        // atan2 returns -180 to 180 degrees, so adding 360 to negatives maps the result into 0 to
        // 360, for example -90 becomes 270.
        angle = angle < 0 ? angle + 360 : angle;
        return angle;
    }

    private void reset()
    {
        this.countTouch = 0;
    }

    private OnTextTapListener textTapListener;

    public interface OnTextTapListener
    {
        void onTextTap(float x, float y);

        void onTextDrag(float startX, float startY, float width, float height);
    }

    /**
     * The text tool never sets isDrawing and stores nothing; it only decides on ACTION_UP between
     * a tap and a drag.
     */
    private void onTouchEventText(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                mStartX = mx;
                mStartY = my;
                break;

            case MotionEvent.ACTION_UP:
                if (this.textTapListener != null)
                {
                    final float dx = Math.abs(mx - mStartX);
                    final float dy = Math.abs(my - mStartY);

                    // Multiplying by the divisor restores the full touch slop; with a 24px slop
                    // the tolerance is 8 and the threshold 24px, so a tap means moving less than
                    // 24px on both axes.
                    if (dx < touchTolerance * TOUCH_TOLERANCE_DIVISOR && dy < touchTolerance * TOUCH_TOLERANCE_DIVISOR)
                    {
                        textTapListener.onTextTap(mx, my);
                    }
                    else
                    {
                        // The rectangle passed to onTextDrag is normalized to its top-left corner
                        // with positive size, in unscaled coordinates.
                        final float startX = Math.min(mStartX, mx);
                        final float startY = Math.min(mStartY, my);
                        final float width = Math.abs(mx - mStartX);
                        final float height = Math.abs(my - mStartY);

                        textTapListener.onTextDrag(startX, startY, width, height);
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Set a TextTapListener on which to receive events.
     */
    public void setOnTextTapListener(OnTextTapListener listener)
    {
        this.textTapListener = listener;
    }

    // sets true when form has text annotations.
    public void setHasTextAnnotations(boolean hasTextAnnotations)
    {
        this.hasTextAnnotations = hasTextAnnotations;
    }

    // enabled eraser
    public void setEraseMode(boolean erase)
    {
        // Erasing is a pen stroke drawn with mErasePaint, so enabling it also switches the tool to
        // PEN.
        if (erase)
        {
            isErasing = true;
            currentTool = DrawingTool.PEN;
        }
    }

    public void setActiveTool(DrawingTool tool)
    {
        currentTool = tool;
        // Choosing any tool other than ERASER turns erase mode off.
        if (!tool.equals(DrawingTool.ERASER))
            isErasing = false;

        reset();
    }

    public DrawingTool getActiveTool()
    {
        return currentTool;
    }

    // Sets the index into the line size list.
    public void setSelectedLineSize(int relSize)
    {
        // relSize must be a valid index into lineSizesDp, because the arrowhead sizes are
        // recomputed from it right away.
        selectedLineSize = relSize;
        updateArrowSize();
    }

    // Returns the index into the line size list.
    public int getSelectedLineSize()
    {
        return selectedLineSize;
    }

    // Clear image
    public void clearDrawing()
    {
        // The lists are not emptied here but on the next onDraw, and only if a bitmap is set.
        isDoClearCanvas = true;
        invalidate();
        drawingWasCleared = true;
    }

    public Bitmap getBitmap()
    {
        Bitmap immutableBitmap = mBitmap;
        // Make a mutable copy before trying to draw to it.
        Bitmap mutableBitmap = immutableBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas localCanvas = new Canvas(mutableBitmap);

        for (DrawAction p : drawnPathList)
        {
            // Don't draw text on the drawing canvas.
            if (p.isTextAction())
                continue;

            localCanvas.drawPath(p.path, p.paint);
            if (p.arrowheadPath != null)
                localCanvas.drawPath(p.arrowheadPath, p.arrowheadPaint);
        }

        return mutableBitmap;
    }

    public void setDrawingBitmap(Bitmap bitmap)
    {
        // Only stores the reference; the view is not invalidated here.
        mBitmap = bitmap;
    }

    public List<DrawAction> getDrawnPathList()
    {
        // The live list is returned, so changes the caller makes show up on the next draw.
        return drawnPathList;
    }

    public void setDrawnPathList(List<DrawAction> list)
    {
        drawnPathList = list;
        invalidate();
    }

    public List<DrawAction> getRemovedPathList()
    {
        return removedPathList;
    }

    public void setRemovedPathList(List<DrawAction> list)
    {
        removedPathList = list;
        invalidate();
    }

    public PointF getCanvasScale()
    {
        return new PointF(canvasScaleX, canvasScaleY);
    }

    public void setCanvasScale(float x, float y)
    {
        // The matrix and its inverse are rebuilt only in the next onDraw, and the view is not
        // invalidated here.
        canvasScaleX = x;
        canvasScaleY = y;
    }

    public Paint getPaint()
    {
        return mPaint;
    }

    public void setPaint(Paint paint)
    {
        this.mPaint = paint;
    }

    public Paint getArrowheadPaint()
    {
        return mArrowheadPaint;
    }

    public void setArrowheadPaint(Paint paint)
    {
        this.mArrowheadPaint = paint;
    }

    public Paint getErasePaint()
    {
        return mErasePaint;
    }

    public void setErasePaint(Paint paint)
    {
        this.mErasePaint = paint;
    }

    public boolean isDrawingModified()
    {
        // A drawing counts as modified if it has any stored action, was cleared at least once, or
        // the caller has flagged text annotations.
        return (drawnPathList != null && !drawnPathList.isEmpty()) || drawingWasCleared || hasTextAnnotations;
    }

}
