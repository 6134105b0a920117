package com.sydadex.fastfield.viewmodels;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.enums.DrawingTool;
import com.sydadex.fastfield.model.TextAnnotation;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.views.DrawingView;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public class DrawingViewModel extends AndroidViewModel {

    public static final DrawingTool DEFAULT_TOOL = DrawingTool.ARROW;
    public static final int DEFAULT_TOOL_MENU_ITEM = R.id.drawing_tool_arrow;
    public static final int DEFAULT_LINE_MENU_ITEM = R.id.drawing_line_2;
    public static final int DEFAULT_COLORS_MENU_ITEM = R.id.drawing_color_red;

    private static final int DEFAULT_PAINT_ALPHA = 255;
    /**
     * The highlighter's alpha, 95 out of 255, is about 37% opacity.
     */
    private static final int TRANSPARENT_PAINT_ALPHA = 95;
    public static final int DEFAULT_PAINT_COLOR = 0xFFFF0000;
    private static final Paint.Style DEFAULT_PAINT_STYLE = Paint.Style.FILL_AND_STROKE;
    public static final int DEFAULT_LINE_SIZE = 1; // index, 0 = lowest

    private static final float[] lineSizesDp = Constants.DRAWING_LINE_SIZES_DP;

    private int activeToolMenuItem = DEFAULT_TOOL_MENU_ITEM;
    private int activeLineMenuItem = DEFAULT_LINE_MENU_ITEM;
    private int activeColorsMenuItem = DEFAULT_COLORS_MENU_ITEM;
    private final MutableLiveData<DrawingTool> mActiveTool; //currently selected drawing tool, initialized to default tool
    private final MutableLiveData<Paint> mPaint;
    private final MutableLiveData<Paint> mArrowheadPaint;
    private final MutableLiveData<Paint> mErasePaint;
    private final MutableLiveData<Bitmap> baseImage;
    private final MutableLiveData<Bitmap> drawingBitmap;
    private final MutableLiveData<List<DrawingView.DrawAction>> drawnPathList;
    private final MutableLiveData<List<DrawingView.DrawAction>> removedPathList;
    private final MutableLiveData<Integer> selectedLineSize; //current line size index, initialized to default line size
    private final MutableLiveData<Boolean> isErasing;
    private float currentStrokeWidth;
    private Point initialBaseImageSize;

    // Text annotations for the drawing session.
    private final List<TextAnnotation> textAnnotations = new ArrayList<>();
    /**
     * Annotation ids start at 1. The counter is only read and written through the accessors here.
     */
    private long nextAnnotationId = 1;

    // Callback for text-specific undo/redo
    public interface TextUndoListener {
        void onTextUndoCreate(TextAnnotation annotation);
        void onTextUndoDelete(TextAnnotation annotation);
        void onTextRedoCreate(TextAnnotation annotation);
        void onTextRedoDelete(TextAnnotation annotation);
    }
    private TextUndoListener textUndoListener;

    private int currentPaintColor;
    private int currentPaintAlpha;
    private Paint.Style currentPaintStyle;

    public DrawingViewModel(Application application) {
        super(application);
        currentPaintColor = DEFAULT_PAINT_COLOR;
        currentPaintAlpha = DEFAULT_PAINT_ALPHA;
        currentPaintStyle = DEFAULT_PAINT_STYLE;
        mActiveTool = new MutableLiveData<>(DEFAULT_TOOL);
        mPaint = new MutableLiveData<>();
        mArrowheadPaint = new MutableLiveData<>();
        mErasePaint = new MutableLiveData<>();
        baseImage = new MutableLiveData<>();
        drawingBitmap = new MutableLiveData<>();
        drawnPathList = new MutableLiveData<>();
        removedPathList = new MutableLiveData<>();
        selectedLineSize = new  MutableLiveData<>(DEFAULT_LINE_SIZE);
        isErasing = new MutableLiveData<>(false);
        // Order matters. The line size must be seeded before updateStroke reads it, initPaint
        // reads the width updateStroke sets, and the arrowhead paint copies the main paint.
        updateStroke();
        initPaint();
        initArrowheadPaint();
        initErasePaint();
    }

    /**
     * Initial default paint settings
     */
    private void initPaint() {
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setAntiAlias(true);
        p.setDither(true);
        p.setColor(currentPaintColor);
        p.setAlpha(currentPaintAlpha);
        p.setStyle(currentPaintStyle);
        // The tool LiveData must already hold a value here; the constructor seeds it with
        // DEFAULT_TOOL before the first call. Rectangles get sharp mitred corners, and every other
        // tool gets rounded joins.
        if (mActiveTool.getValue().equals(DrawingTool.RECTANGLE))
            p.setStrokeJoin(Paint.Join.MITER);
        else
            p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);

        // The semi-transparent highlighter paint always strokes at 1 px, whatever line size is
        // selected; every other paint uses the current width.
        if (currentPaintAlpha != TRANSPARENT_PAINT_ALPHA)
            p.setStrokeWidth(currentStrokeWidth);
        else
            p.setStrokeWidth(1);
        mPaint.setValue(p);
    }

    /**
     * Initial arrowhead paint settings
     */
    private void initArrowheadPaint() {
        Paint originalPaint = mPaint.getValue();
        // This copies the main paint so that switching to a 1 px fill changes only the arrowhead
        // and keeps its colour and alpha in step.
        Paint p = new Paint(originalPaint);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(1);
        mArrowheadPaint.setValue(p);
    }

    /**
     * Initial eraser paint settings
     */
    private void initErasePaint() {
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setStrokeWidth(currentStrokeWidth);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        // CLEAR wipes the covered pixels of the drawing bitmap back to transparent, so the eraser
        // removes strokes rather than painting over them.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        p.setAlpha(0);
        p.setStyle(Paint.Style.STROKE);
        mErasePaint.setValue(p);
    }

    /**
     * Reset paint for drawing tools based on changed states
     */
    private void refreshPaint() {
        updateStroke();
        initPaint();
        initArrowheadPaint();
    }

    private void updateStroke() {
        // The selected value is an index into the dp size table, not a width. With the default
        // index 1, the width is the second table entry converted to pixels. An index outside the
        // table throws.
        currentStrokeWidth = ImageUtils.convertDpToPixel(lineSizesDp[selectedLineSize.getValue()]);
    }

    /**
     * Returns the current view tool configuration as {@link LiveData}.
     */
    public LiveData<DrawingTool> getActiveTool() {
        return mActiveTool;
    }

    public void setActiveTool(DrawingTool tool) {
        switch (tool){
            case PEN: {
                setPaintTransparent(false);
                setPaintFillOn(false);
                mActiveTool.setValue(DrawingTool.PEN);
                refreshPaint();
                break;
            }
            case HIGHLIGHTER: {
                setPaintTransparent(true);
                setPaintFillOn(true);
                // The highlighter has no tool of its own. It draws with the rectangle tool using a
                // translucent, filled paint, and it skips refreshPaint.
                mActiveTool.setValue(DrawingTool.RECTANGLE);
                break;
            }
            case LINE:{
                setPaintTransparent(false);
                setPaintFillOn(false);
                mActiveTool.setValue(DrawingTool.LINE);
                refreshPaint();
                break;
            }
            case ARROW:{
                setPaintTransparent(false);
                setPaintFillOn(true);
                mActiveTool.setValue(DrawingTool.ARROW);
                refreshPaint();
                break;
            }
            case CIRCLE:{
                setPaintTransparent(false);
                setPaintFillOn(false);
                mActiveTool.setValue(DrawingTool.CIRCLE);
                refreshPaint();
                break;
            }
            case RECTANGLE:{
                setPaintTransparent(false);
                setPaintFillOn(false);
                mActiveTool.setValue(DrawingTool.RECTANGLE);
                refreshPaint();
                break;
            }
            case ERASER: {
                // Only the erase flag changes. The active tool and the drawing paint stay as they
                // were, so leaving erase mode returns to the previous tool.
                setEraseMode(true);
                break;
            }
            case TEXT: {
                setPaintTransparent(false);
                setPaintFillOn(false);
                mActiveTool.setValue(DrawingTool.TEXT);
                refreshPaint();
                break;
            }
            case PANZOOM:{
                // Pan/zoom leaves every paint untouched.
                mActiveTool.setValue(DrawingTool.PANZOOM);
                break;
            }
        }
        // Choosing any tool other than the eraser always turns erase mode off.
        if(!tool.equals(DrawingTool.ERASER)) isErasing.setValue(false);
    }

    /**
     * Returns the current view paint configuration as {@link LiveData}.
     */
    public LiveData<Paint> getPaint() {
        return mPaint;
    }

    public void setPaint(Paint paint) {
        mPaint.setValue(paint);
    }

    /**
     * Returns the paint configuration for shapes with arrowheads as {@link LiveData}.
     */
    public LiveData<Paint> getArrowheadPaint() {
        return mArrowheadPaint;
    }

    public void setArrowheadPaint(Paint arrowheadPaint) {
        mArrowheadPaint.setValue(arrowheadPaint);
    }

    /**
     * Returns the paint configuration for erase mode as {@link LiveData}.
     */
    public LiveData<Paint> getErasePaint() {
        return mErasePaint;
    }

    public void setErasePaint(Paint erasePaint) {
        mErasePaint.setValue(erasePaint);
    }

    /**
     * Returns the image displayed as the base image for a drawing as {@link LiveData}.
     */
    public LiveData<Bitmap> getBaseImage() {
        return baseImage;
    }

    public void setBaseImage(Bitmap bitmap) {
        baseImage.setValue(bitmap);
    }

    /**
     * Converts the base image from the bitmap type to the drawable type and returns the image as
     * {@link LiveData}.
     */
    public LiveData<Drawable> getDrawableBaseImage() {
        // The mapper ignores its input and reads the current base image. Each call builds a new
        // LiveData, so observers should keep the returned instance.
        return Transformations.map(baseImage, (Function1<Bitmap, Drawable>) input -> new BitmapDrawable(getApplication().getResources(), baseImage.getValue()));
    }

    /**
     * Returns the image displaying all drawn paths as {@link LiveData}.
     */
    public LiveData<Bitmap> getDrawingBitmap() {
        return drawingBitmap;
    }

    public void setDrawingBitmap(Bitmap bitmap) {
        drawingBitmap.setValue(bitmap);
    }

    public int getCurrentPaintColor() {
        return currentPaintColor;
    }

    public void setCurrentPaintColor(String color) {
        try {
            // The text must be a decimal int. For example, "-65536" is opaque red, 0xFFFF0000,
            // while "#FF0000" fails. On failure the colour falls back to red, and the paints are
            // rebuilt with it.
            currentPaintColor = Integer.parseInt(color);
            initPaint();
            initArrowheadPaint();
        } catch (NumberFormatException e){
            currentPaintColor = DEFAULT_PAINT_COLOR;
            initPaint();
            initArrowheadPaint();
        }
    }

    public void setCurrentPaintColor(int paintColor) {
        // This overload only stores the colour. The paints pick it up on their next rebuild.
        currentPaintColor = paintColor;
    }

    public int getCurrentPaintAlpha() {
        return currentPaintAlpha;
    }

    public void setCurrentPaintAlpha(int currentPaintAlpha) {
        // This takes effect only when the paints are next rebuilt.
        this.currentPaintAlpha = currentPaintAlpha;
    }

    public Paint.Style getCurrentPaintStyle() {
        return currentPaintStyle;
    }

    public void setCurrentPaintStyle(Paint.Style currentPaintStyle) {
        // This takes effect only when the paints are next rebuilt.
        this.currentPaintStyle = currentPaintStyle;
    }

    /**
     * The current width of the line strokes
     */
    public LiveData<Integer> getSelectedLineSize(){
        return selectedLineSize;
    }

    /**
     * Set the selected line size by index and updates as {@link LiveData}.
     * @param   index   the position of the size of choice, where 0 is the smallest
     */
    public void setSelectedLineSize(int index){
        // The index is stored first, because updateStroke reads it. The eraser is rebuilt too, so
        // its width follows the new line size.
        selectedLineSize.setValue(index);
        updateStroke();
        refreshPaint();
        initErasePaint();
    }

    /**
     * Returns true if the erase tool is active as {@link LiveData}.
     */
    public LiveData<Boolean> getEraseMode(){
        return isErasing;
    }

    /**
     * Sets whether the erase tool is active.
     */
    public void setEraseMode(boolean erase){
        isErasing.setValue(erase);
        // The erase paint is rebuilt only when erasing is switched on. Switching it off keeps the
        // last erase paint.
        if (erase) initErasePaint();
    }

    /**
     * Returns the list of {@link DrawingView.DrawAction} objects (a set of user-created strokes) as {@link LiveData}.
     */
    public LiveData<List<DrawingView.DrawAction>> getDrawnPathList() {
        // The list is created lazily. undoLast and redoUndo do nothing until both lists exist.
        if (drawnPathList.getValue() == null)
            drawnPathList.setValue(new ArrayList<>());
        return drawnPathList;
    }

    public void setDrawnPathList(ArrayList<DrawingView.DrawAction> pathList){
        drawnPathList.setValue(pathList);
    }

    /**
     * Returns the list of {@link DrawingView.DrawAction} objects (a set of user-created strokes) that have been removed from the drawing by
     * the user choosing the undo action as {@link LiveData}.
     *
     * This list is used to redo a drawing path (reversing the undo action).
     */
    public LiveData<List<DrawingView.DrawAction>> getRemovedPathList() {
        if (removedPathList.getValue() == null)
            removedPathList.setValue(new ArrayList<>());
        return removedPathList;
    }

    public void setRemovedPathList(ArrayList<DrawingView.DrawAction> pathList){
        removedPathList.setValue(pathList);
    }

    public Point getInitialBaseImageSize() {
        return initialBaseImageSize;
    }

    public void setInitialBaseImageSize(Point sizes) {
        // Only the first size given is kept, and later calls are ignored. Passing null leaves the
        // field open to a later call.
        if(initialBaseImageSize == null) initialBaseImageSize = sizes;
    }

    public int getActiveToolMenuItem() {
        return activeToolMenuItem;
    }

    public void setActiveToolMenuItem(int activeToolMenuItem) {
        this.activeToolMenuItem = activeToolMenuItem;
    }

    public int getActiveLineMenuItem() {
        return activeLineMenuItem;
    }

    public void setActiveLineMenuItem(int activeLineMenuItem) {
        this.activeLineMenuItem = activeLineMenuItem;
    }

    public int getActiveColorsMenuItem() {
        return activeColorsMenuItem;
    }

    public void setActiveColorsMenuItem(int activeColorsMenuItem) {
        this.activeColorsMenuItem = activeColorsMenuItem;
    }

    /**
     * Returns the list of text annotations for this session.
     */
    public List<TextAnnotation> getTextAnnotations() {
        // Returns the live internal list, so callers' changes alter the session's annotations
        // directly.
        return textAnnotations;
    }

    public long getNextAnnotationId() {
        return nextAnnotationId;
    }

    public void setNextAnnotationId(long id) {
        this.nextAnnotationId = id;
    }

    /**
     * Registers a listener for text-specific undo/redo events.
     */
    public void setTextUndoListener(TextUndoListener listener) {
        this.textUndoListener = listener;
    }

    /**
     * Undoes the last action (pen stroke or text). Fires text lifecycle callbacks
     * if the undone action was a text create/delete.
     */
    public void undoLast() {
        // Undo moves the newest drawn action onto the redo stack.
        if (drawnPathList.getValue() != null && removedPathList.getValue() != null) {
            List<DrawingView.DrawAction> allDrawn = drawnPathList.getValue();
            List<DrawingView.DrawAction> allRemoved = removedPathList.getValue();
            if (allDrawn.size() > 0) {
                int last = allDrawn.size() - 1;
                DrawingView.DrawAction removed = allDrawn.get(last);
                allRemoved.add(removed);
                allDrawn.remove(removed);
                // The lists were changed in place, so they are set again to notify observers.
                drawnPathList.setValue(allDrawn);
                removedPathList.setValue(allRemoved);
                // Notify text lifecycle if applicable
                if (removed.isTextAction() && textUndoListener != null) {
                    if (removed.isTextDelete) {
                        textUndoListener.onTextUndoDelete(removed.textAnnotation);
                    } else {
                        textUndoListener.onTextUndoCreate(removed.textAnnotation);
                    }
                }
            }
        }
    }

    /**
     * Redoes the last undone action. Fires text lifecycle callbacks
     * if the redone action was a text create/delete.
     */
    public void redoUndo() {
        // Redo moves the newest removed action back to the end of the drawn list. Nothing in this
        // class clears the redo list when a new action is drawn.
        if (removedPathList.getValue() != null && drawnPathList.getValue() != null) {
            List<DrawingView.DrawAction> allDrawn = drawnPathList.getValue();
            List<DrawingView.DrawAction> allRemoved = removedPathList.getValue();
            if (allRemoved.size() > 0) {
                int last = allRemoved.size() - 1;
                DrawingView.DrawAction undone = allRemoved.get(last);
                allDrawn.add(undone);
                allRemoved.remove(undone);
                drawnPathList.setValue(allDrawn);
                removedPathList.setValue(allRemoved);
                // Notify text lifecycle if applicable
                if (undone.isTextAction() && textUndoListener != null) {
                    if (undone.isTextDelete) {
                        textUndoListener.onTextRedoDelete(undone.textAnnotation);
                    } else {
                        textUndoListener.onTextRedoCreate(undone.textAnnotation);
                    }
                }
            }
        }
    }

    /**
     * Sets whether paint is filled or not and re-initializes the current paint style.
     * @param fillOn If true the paint is filled and stroked, otherwise is only stroked.
     */
    private void setPaintFillOn(boolean fillOn) {
        if (fillOn) {
            currentPaintStyle = Paint.Style.FILL_AND_STROKE;
            // Only the style changes here. The width is not recomputed, and the arrowhead paint is
            // not rebuilt.
            initPaint();
        }
        else {
            currentPaintStyle = Paint.Style.STROKE;
            initPaint();
        }
    }

    /**
     * Sets whether paint drawing is transparent or not and re-initializes the paint.
     * @param transparent Paint is transparent if true.
     */
    private void setPaintTransparent(boolean transparent) {
        if (transparent)
            currentPaintAlpha = TRANSPARENT_PAINT_ALPHA;
        else
            currentPaintAlpha = DEFAULT_PAINT_ALPHA;
        // The paint is rebuilt with the new alpha, and at alpha 95 the stroke width also drops to
        // 1 px.
        initPaint();
    }
}
