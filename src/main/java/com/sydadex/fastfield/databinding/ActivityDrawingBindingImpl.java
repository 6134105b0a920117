/*
 * Binds a drawing screen's view model to its views. The root layout, a DrawingView and an image
 * view are found by tag, and four other views are found by id. Ten LiveData values of the view
 * model are then pushed into the DrawingView and the image view. Setting the view model, or a
 * change in any observed LiveData, ORs a bit into mDirtyFlags and asks for a rebind.
 * executeBindings then takes and clears those bits under the object's lock, re-reads and
 * re-registers only the dirty LiveData, and calls only the matching setters. Bits 10 and 11 force
 * every value to be read, so a new view model or invalidateAll refreshes everything.
 */
package com.sydadex.fastfield.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sydadex.fastfield.R;

/**
 * The view fields and mViewmodel are inherited from ActivityDrawingBinding; this class adds the
 * dirty-flag bookkeeping and the value reads.
 */
public class ActivityDrawingBindingImpl extends ActivityDrawingBinding  {

    /**
     * No included sub-layouts, so mapBindings has no nested bindings to create.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the ids of views that carry no bound expressions to slots 3 to 6 of the bindings array.
     * Slots 0 to 2 are reached through their tags instead, which is why the constructor clears
     * only those three tags.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.drawing_activity_toolbar, 3);
        sViewsWithIds.put(R.id.imageStack, 4);
        sViewsWithIds.put(R.id.drawing_frame_container, 5);
        sViewsWithIds.put(R.id.bottom_navigation, 6);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivityDrawingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree once and fills a 7-slot array: the root at slot 0, then
        // one slot per view passed to the super constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ActivityDrawingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 10 is the number of LiveData observer slots. It matches localFieldId 0 to 9 used by
        // onFieldChange and updateLiveDataRegistration.
        super(bindingComponent, root, 10
            , (com.google.android.material.bottomnavigation.BottomNavigationView) bindings[6]
            , (com.sydadex.fastfield.views.DrawingView) bindings[2]
            , (androidx.appcompat.widget.Toolbar) bindings[3]
            , (android.widget.FrameLayout) bindings[5]
            , (com.sydadex.fastfield.views.PanZoomView) bindings[4]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            );
        // The tags served only as markers for mapBindings; clearing them leaves each view's tag
        // free.
        this.drawView.setTag(null);
        this.imageView.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Links the root view back to this binding so the binding can be looked up from the view.
        setRootTag(root);
        // Sets flag 11 so the first pass reads and applies every value. This also replaces the
        // all-ones start value of mDirtyFlags.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assignment, not OR. Flag 11 alone is enough because every mask in
                // executeBindings includes 0x800; for example, 0xc01 & 0x800 is non-zero, so every
                // LiveData is read and every setter is called.
                mDirtyFlags = 0x800L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Only this binding's own flags are checked; the layout has no included bindings whose
            // pending state would also count.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 1 is the variable id that setViewmodel also passes to notifyPropertyChanged. Any other
        // id returns false to tell the caller this layout has no such variable, and the value is
        // ignored.
        if (1 == variableId) {
            // A non-null value of any other type fails this cast with ClassCastException.
            setViewmodel((com.sydadex.fastfield.viewmodels.DrawingViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewmodel(@Nullable com.sydadex.fastfield.viewmodels.DrawingViewModel Viewmodel) {
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            // Bit 10 (0x400) is in every mask of executeBindings. A new view model, even null,
            // therefore re-reads and re-registers all ten LiveData, replacing the registrations
            // made for the old one.
            mDirtyFlags |= 0x400L;
        }
        notifyPropertyChanged(1);
        // Only requests a pass; the views change when executeBindings runs, not within this call.
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateLiveDataRegistration, 0 to 9. Slot n sets bit
        // 1<<n; for example, slot 5 (drawnPathList) sets 0x20. An unknown slot returns false and
        // marks nothing.
        switch (localFieldId) {
            case 0 :
                return onChangeViewmodelDrawingBitmap((androidx.lifecycle.LiveData<android.graphics.Bitmap>) object, fieldId);
            case 1 :
                return onChangeViewmodelErasePaint((androidx.lifecycle.LiveData<android.graphics.Paint>) object, fieldId);
            case 2 :
                return onChangeViewmodelPaint((androidx.lifecycle.LiveData<android.graphics.Paint>) object, fieldId);
            case 3 :
                return onChangeViewmodelArrowheadPaint((androidx.lifecycle.LiveData<android.graphics.Paint>) object, fieldId);
            case 4 :
                return onChangeViewmodelDrawableBaseImage((androidx.lifecycle.LiveData<android.graphics.drawable.Drawable>) object, fieldId);
            case 5 :
                return onChangeViewmodelDrawnPathList((androidx.lifecycle.LiveData<java.util.List<com.sydadex.fastfield.views.DrawingView.DrawAction>>) object, fieldId);
            case 6 :
                return onChangeViewmodelActiveTool((androidx.lifecycle.LiveData<com.sydadex.fastfield.enums.DrawingTool>) object, fieldId);
            case 7 :
                return onChangeViewmodelRemovedPathList((androidx.lifecycle.LiveData<java.util.List<com.sydadex.fastfield.views.DrawingView.DrawAction>>) object, fieldId);
            case 8 :
                return onChangeViewmodelEraseMode((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 9 :
                return onChangeViewmodelSelectedLineSize((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewmodelDrawingBitmap(androidx.lifecycle.LiveData<android.graphics.Bitmap> ViewmodelDrawingBitmap, int fieldId) {
        // Only fieldId 0, the id a LiveData value change reports, marks the flag; any other
        // fieldId returns false. The nine handlers below follow the same pattern, each with its
        // own bit.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        // The OR happens under the lock so that a change arriving while
                        // executeBindings runs is kept for the next pass, not lost.
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeViewmodelErasePaint(androidx.lifecycle.LiveData<android.graphics.Paint> ViewmodelErasePaint, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeViewmodelPaint(androidx.lifecycle.LiveData<android.graphics.Paint> ViewmodelPaint, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeViewmodelArrowheadPaint(androidx.lifecycle.LiveData<android.graphics.Paint> ViewmodelArrowheadPaint, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeViewmodelDrawableBaseImage(androidx.lifecycle.LiveData<android.graphics.drawable.Drawable> ViewmodelDrawableBaseImage, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x10L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeViewmodelDrawnPathList(androidx.lifecycle.LiveData<java.util.List<com.sydadex.fastfield.views.DrawingView.DrawAction>> ViewmodelDrawnPathList, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x20L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeViewmodelActiveTool(androidx.lifecycle.LiveData<com.sydadex.fastfield.enums.DrawingTool> ViewmodelActiveTool, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x40L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeViewmodelRemovedPathList(androidx.lifecycle.LiveData<java.util.List<com.sydadex.fastfield.views.DrawingView.DrawAction>> ViewmodelRemovedPathList, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x80L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeViewmodelEraseMode(androidx.lifecycle.LiveData<java.lang.Boolean> ViewmodelEraseMode, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x100L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeViewmodelSelectedLineSize(androidx.lifecycle.LiveData<java.lang.Integer> ViewmodelSelectedLineSize, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x200L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Snapshot and clear under the lock. Flags set after this point by setViewmodel or
        // onFieldChange survive and cause another pass instead of being wiped by this one.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The field is read once, so every value in this pass comes from the same view model
        // reference.
        com.sydadex.fastfield.viewmodels.DrawingViewModel viewmodel = mViewmodel;
        // These defaults stay when the view model or a LiveData is null. The setters then receive
        // null, and the unboxed erase mode and line size fall to false and 0.
        androidx.lifecycle.LiveData<android.graphics.Bitmap> viewmodelDrawingBitmap = null;
        android.graphics.Bitmap viewmodelDrawingBitmapGetValue = null;
        androidx.lifecycle.LiveData<android.graphics.Paint> viewmodelErasePaint = null;
        android.graphics.Paint viewmodelErasePaintGetValue = null;
        androidx.lifecycle.LiveData<android.graphics.Paint> viewmodelPaint = null;
        android.graphics.Paint viewmodelPaintGetValue = null;
        androidx.lifecycle.LiveData<android.graphics.Paint> viewmodelArrowheadPaint = null;
        android.graphics.Paint viewmodelArrowheadPaintGetValue = null;
        androidx.lifecycle.LiveData<android.graphics.drawable.Drawable> viewmodelDrawableBaseImage = null;
        android.graphics.drawable.Drawable viewmodelDrawableBaseImageGetValue = null;
        androidx.lifecycle.LiveData<java.util.List<com.sydadex.fastfield.views.DrawingView.DrawAction>> viewmodelDrawnPathList = null;
        java.util.List<com.sydadex.fastfield.views.DrawingView.DrawAction> viewmodelDrawnPathListGetValue = null;
        androidx.lifecycle.LiveData<com.sydadex.fastfield.enums.DrawingTool> viewmodelActiveTool = null;
        com.sydadex.fastfield.enums.DrawingTool viewmodelActiveToolGetValue = null;
        androidx.lifecycle.LiveData<java.util.List<com.sydadex.fastfield.views.DrawingView.DrawAction>> viewmodelRemovedPathList = null;
        java.util.List<com.sydadex.fastfield.views.DrawingView.DrawAction> viewmodelRemovedPathListGetValue = null;
        int viewmodelSelectedLineSizeInt0 = 0;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewmodelEraseMode = null;
        java.lang.Boolean viewmodelEraseModeGetValue = null;
        boolean viewmodelEraseModeInt0 = false;
        androidx.lifecycle.LiveData<java.lang.Integer> viewmodelSelectedLineSize = null;
        java.lang.Integer viewmodelSelectedLineSizeInt00 = null;

        // 0xfff covers all twelve flags. Each value's mask below is its own bit plus 0xc00, that
        // is bits 10 and 11.
        if ((dirtyFlags & 0xfffL) != 0) {


            // 0xc01 = 0x800 | 0x400 | 0x1, so this runs on invalidateAll, on a new view model, or
            // on a drawingBitmap change.
            if ((dirtyFlags & 0xc01L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.drawingBitmap
                        viewmodelDrawingBitmap = viewmodel.getDrawingBitmap();
                    }
                    // Registers the LiveData in slot 0 before reading it, replacing whatever slot
                    // 0 held, so later changes return through onFieldChange with localFieldId 0. A
                    // null LiveData just leaves the slot empty.
                    updateLiveDataRegistration(0, viewmodelDrawingBitmap);


                    if (viewmodelDrawingBitmap != null) {
                        // read viewmodel.drawingBitmap.getValue()
                        viewmodelDrawingBitmapGetValue = viewmodelDrawingBitmap.getValue();
                    }
            }
            // Same read-register-read steps as above for slot 1. The eight blocks that follow
            // repeat it for slots 2 to 9.
            if ((dirtyFlags & 0xc02L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.erasePaint
                        viewmodelErasePaint = viewmodel.getErasePaint();
                    }
                    updateLiveDataRegistration(1, viewmodelErasePaint);


                    if (viewmodelErasePaint != null) {
                        // read viewmodel.erasePaint.getValue()
                        viewmodelErasePaintGetValue = viewmodelErasePaint.getValue();
                    }
            }
            if ((dirtyFlags & 0xc04L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.paint
                        viewmodelPaint = viewmodel.getPaint();
                    }
                    updateLiveDataRegistration(2, viewmodelPaint);


                    if (viewmodelPaint != null) {
                        // read viewmodel.paint.getValue()
                        viewmodelPaintGetValue = viewmodelPaint.getValue();
                    }
            }
            if ((dirtyFlags & 0xc08L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.arrowheadPaint
                        viewmodelArrowheadPaint = viewmodel.getArrowheadPaint();
                    }
                    updateLiveDataRegistration(3, viewmodelArrowheadPaint);


                    if (viewmodelArrowheadPaint != null) {
                        // read viewmodel.arrowheadPaint.getValue()
                        viewmodelArrowheadPaintGetValue = viewmodelArrowheadPaint.getValue();
                    }
            }
            if ((dirtyFlags & 0xc10L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.drawableBaseImage
                        viewmodelDrawableBaseImage = viewmodel.getDrawableBaseImage();
                    }
                    updateLiveDataRegistration(4, viewmodelDrawableBaseImage);


                    if (viewmodelDrawableBaseImage != null) {
                        // read viewmodel.drawableBaseImage.getValue()
                        viewmodelDrawableBaseImageGetValue = viewmodelDrawableBaseImage.getValue();
                    }
            }
            if ((dirtyFlags & 0xc20L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.drawnPathList
                        viewmodelDrawnPathList = viewmodel.getDrawnPathList();
                    }
                    updateLiveDataRegistration(5, viewmodelDrawnPathList);


                    if (viewmodelDrawnPathList != null) {
                        // read viewmodel.drawnPathList.getValue()
                        viewmodelDrawnPathListGetValue = viewmodelDrawnPathList.getValue();
                    }
            }
            if ((dirtyFlags & 0xc40L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.activeTool
                        viewmodelActiveTool = viewmodel.getActiveTool();
                    }
                    updateLiveDataRegistration(6, viewmodelActiveTool);


                    if (viewmodelActiveTool != null) {
                        // read viewmodel.activeTool.getValue()
                        viewmodelActiveToolGetValue = viewmodelActiveTool.getValue();
                    }
            }
            if ((dirtyFlags & 0xc80L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.removedPathList
                        viewmodelRemovedPathList = viewmodel.getRemovedPathList();
                    }
                    updateLiveDataRegistration(7, viewmodelRemovedPathList);


                    if (viewmodelRemovedPathList != null) {
                        // read viewmodel.removedPathList.getValue()
                        viewmodelRemovedPathListGetValue = viewmodelRemovedPathList.getValue();
                    }
            }
            // 0xd00 = 0x800 | 0x400 | 0x100; bit 8 shares a hex digit with bits 10 and 11.
            // safeUnbox below turns a null Boolean, including one from a missing LiveData, into
            // false.
            if ((dirtyFlags & 0xd00L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.eraseMode
                        viewmodelEraseMode = viewmodel.getEraseMode();
                    }
                    updateLiveDataRegistration(8, viewmodelEraseMode);


                    if (viewmodelEraseMode != null) {
                        // read viewmodel.eraseMode.getValue()
                        viewmodelEraseModeGetValue = viewmodelEraseMode.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.eraseMode.getValue())
                    viewmodelEraseModeInt0 = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelEraseModeGetValue);
            }
            // 0xe00 = 0x800 | 0x400 | 0x200. safeUnbox turns a null line size into 0 before it
            // reaches the view.
            if ((dirtyFlags & 0xe00L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.selectedLineSize
                        viewmodelSelectedLineSize = viewmodel.getSelectedLineSize();
                    }
                    updateLiveDataRegistration(9, viewmodelSelectedLineSize);


                    if (viewmodelSelectedLineSize != null) {
                        // read viewmodel.selectedLineSize.getValue()
                        viewmodelSelectedLineSizeInt00 = viewmodelSelectedLineSize.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.selectedLineSize.getValue())
                    viewmodelSelectedLineSizeInt0 = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelSelectedLineSizeInt00);
            }
        }
        // Setters reuse the read masks, so only values re-read in this pass are pushed; a property
        // whose flag is clear keeps what the DrawingView already holds.
        if ((dirtyFlags & 0xc40L) != 0) {

            // Receives null when there is no view model or the LiveData holds no value yet.
            this.drawView.setActiveTool(viewmodelActiveToolGetValue);
        }
        if ((dirtyFlags & 0xc01L) != 0) {

            this.drawView.setDrawingBitmap(viewmodelDrawingBitmapGetValue);
        }
        if ((dirtyFlags & 0xc20L) != 0) {

            this.drawView.setDrawnPathList(viewmodelDrawnPathListGetValue);
        }
        if ((dirtyFlags & 0xc80L) != 0) {

            this.drawView.setRemovedPathList(viewmodelRemovedPathListGetValue);
        }
        if ((dirtyFlags & 0xc04L) != 0) {

            this.drawView.setPaint(viewmodelPaintGetValue);
        }
        if ((dirtyFlags & 0xc08L) != 0) {

            this.drawView.setArrowheadPaint(viewmodelArrowheadPaintGetValue);
        }
        if ((dirtyFlags & 0xc02L) != 0) {

            this.drawView.setErasePaint(viewmodelErasePaintGetValue);
        }
        if ((dirtyFlags & 0xe00L) != 0) {

            this.drawView.setSelectedLineSize(viewmodelSelectedLineSizeInt0);
        }
        if ((dirtyFlags & 0xd00L) != 0) {

            this.drawView.setEraseMode(viewmodelEraseModeInt0);
        }
        if ((dirtyFlags & 0xc10L) != 0) {

            // The base image goes through the data binding ImageView adapter to imageView (slot
            // 1), not to drawView.
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.imageView, viewmodelDrawableBaseImageGetValue);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewmodel.drawingBitmap
        flag 1 (0x2L): viewmodel.erasePaint
        flag 2 (0x4L): viewmodel.paint
        flag 3 (0x8L): viewmodel.arrowheadPaint
        flag 4 (0x10L): viewmodel.drawableBaseImage
        flag 5 (0x20L): viewmodel.drawnPathList
        flag 6 (0x40L): viewmodel.activeTool
        flag 7 (0x80L): viewmodel.removedPathList
        flag 8 (0x100L): viewmodel.eraseMode
        flag 9 (0x200L): viewmodel.selectedLineSize
        flag 10 (0x400L): viewmodel
        flag 11 (0x800L): null
    flag mapping end*/
}
