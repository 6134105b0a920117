/*
 * Concrete binding for activity_library_list. A static table gives fourteen view ids slots 1 to 14
 * of a bindings array, with the root LinearLayout in slot 0, and the constructor casts each slot
 * for the parent constructor. The root is kept in a private field because the parent has no field
 * for it. With no variables or observable fields, the dirty flag holds at most one bit, which
 * invalidateAll sets in the constructor and executeBindings clears without touching any view.
 */
package com.sydadex.fastfield.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.sydadex.fastfield.R;

public class ActivityLibraryListBindingImpl extends ActivityLibraryListBinding {

    /**
     * No included layouts exist, so nothing is mapped for them.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slot numbers index the bindings array and must match the casts in the private
        // constructor; adding a view means a new slot and a larger array size.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.library_list_status_bar_protection, 1);
        sViewsWithIds.put(R.id.library_list_toolbar, 2);
        sViewsWithIds.put(R.id.header_logo, 3);
        sViewsWithIds.put(R.id.library_list_card_view, 4);
        sViewsWithIds.put(R.id.img_check_in_out_clock, 5);
        sViewsWithIds.put(R.id.txt_check_in_out, 6);
        sViewsWithIds.put(R.id.txt_check_in_out_status, 7);
        sViewsWithIds.put(R.id.library_list_user_status_buttons, 8);
        sViewsWithIds.put(R.id.btn_start_break, 9);
        sViewsWithIds.put(R.id.btn_end_break, 10);
        sViewsWithIds.put(R.id.btn_check_in_out, 11);
        sViewsWithIds.put(R.id.loading_check_in_out, 12);
        sViewsWithIds.put(R.id.library_list, 13);
        sViewsWithIds.put(R.id.library_bottom_navigation, 14);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivityLibraryListBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The array size of 15 is the root in slot 0 plus the fourteen ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private ActivityLibraryListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the parent constructor's order; for example bindings[11] is
        // btnCheckInOut and bindings[9] is btnStartBreak.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[11]
            , (com.google.android.material.button.MaterialButton) bindings[10]
            , (com.google.android.material.button.MaterialButton) bindings[9]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[5]
            , (com.google.android.material.bottomnavigation.BottomNavigationView) bindings[14]
            , (androidx.fragment.app.FragmentContainerView) bindings[13]
            , (androidx.cardview.widget.CardView) bindings[4]
            , (android.view.View) bindings[1]
            , (androidx.appcompat.widget.Toolbar) bindings[2]
            , (android.widget.LinearLayout) bindings[8]
            , (com.google.android.material.loadingindicator.LoadingIndicator) bindings[12]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[7]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the tag the library reads to recognise the layout, then setRootTag records this
        // binding on the root view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks the binding dirty and schedules the first rebind pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 1 is the only flag because there are no variables; it keeps
                // hasPendingBindings true until executeBindings runs.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // The lock matches the writers, so a flag set on another thread is seen here.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound, so no change ever triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Only the pending state is cleared; no view is written. The initial all-ones value
            // below is replaced with 1 by the constructor's invalidateAll.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
