/*
 * Concrete binding for activity_library_detail. A static table gives seven view ids slots 1 to 7
 * of a bindings array, with the root LinearLayout in slot 0, and the constructor casts those slots
 * and passes them to the parent constructor. The layout binds no variables or observable fields,
 * so the dirty flag holds at most one bit and executeBindings writes nothing to the views.
 * Construction sets that bit through invalidateAll, and the rebind pass clears it.
 */
package com.sydadex.fastfield.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.sydadex.fastfield.R;

public class ActivityLibraryDetailBindingImpl extends ActivityLibraryDetailBinding {

    /**
     * The layout has no included layouts, so there is nothing to map for them.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slot numbers here are indexes into the bindings array and must match the casts in the
        // private constructor.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.library_detail_status_bar_protection, 1);
        sViewsWithIds.put(R.id.library_detail_toolbar, 2);
        sViewsWithIds.put(R.id.activity_library_detail_tabs, 3);
        sViewsWithIds.put(R.id.inbox_tab_my_tasks, 4);
        sViewsWithIds.put(R.id.inbox_tab_group_tasks, 5);
        sViewsWithIds.put(R.id.library_detail_container, 6);
        sViewsWithIds.put(R.id.library_detail_bottom_navigation, 7);
    }

    public ActivityLibraryDetailBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree from root and fills an array of 8 entries: the root plus
        // the seven ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ActivityLibraryDetailBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the parent constructor's order, not slot order; for example bindings[5]
        // becomes inboxTabGroupTasks and bindings[4] inboxTabMyTasks.
        super(bindingComponent, root, 0
            , (com.google.android.material.tabs.TabLayout) bindings[3]
            , (com.google.android.material.tabs.TabItem) bindings[5]
            , (com.google.android.material.tabs.TabItem) bindings[4]
            , (android.widget.LinearLayout) bindings[0]
            , (com.google.android.material.bottomnavigation.BottomNavigationView) bindings[7]
            , (android.widget.FrameLayout) bindings[6]
            , (android.view.View) bindings[1]
            , (androidx.appcompat.widget.Toolbar) bindings[2]
            );
        // Clears the tag the library reads to recognise the layout, then setRootTag records this
        // binding on the root so it can be found from that view.
        this.libraryDetailActivityLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 1 is the only flag because the layout has no variables; setting it makes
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
        // No observable fields are bound, so a change never triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Nothing is pushed to the views; clearing the flags only ends the pending state. The
            // field below starts with all bits set, but the constructor's invalidateAll replaces
            // that with 1.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
