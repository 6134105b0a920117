package com.sydadex.fastfield;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;

import com.sydadex.fastfield.adapters.LibraryMenuAdapter;
import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.utility.GlobalState;

/**
 * A list fragment representing a list of Libraries. This fragment also supports
 * tablet devices by allowing list items to be given an 'activated' state upon
 * selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class LibraryListFragment extends ListFragment {
    private static final String TAG = "LibraryListFragment";

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(int menuId);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static final Callbacks sDummyCallbacks = (menuId) -> {};

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LibraryListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

	    // Restore the previously serialized activated item position.
	    if (savedInstanceState != null
			    && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
		    setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
	    }
    }


    /**
     * Takes a Context, not only an Activity, and fails fast with IllegalStateException if the host
     * does not implement Callbacks. Clicks are only ever delivered through that cast reference.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    /**
     * Ids 0 to 6 each get a title; any other id, including custom menu ids from 10 up, leaves the
     * toolbar title unchanged. Always returns true.
     */
    @SuppressWarnings("UnusedParameters")
    public Boolean setMenuTitle(Toolbar actionBar, int menuItemId)
    {
        switch (menuItemId)
        {
            case 0:
                actionBar.setTitle(R.string.inbox);
                break;

            case 1:
                actionBar.setTitle(R.string.libraries);
                break;

            case 2:
                // Joins the two strings with a single space, so "X" and "Y" become "X Y".
                actionBar.setTitle(String.format("%s %s", getString(R.string.library_name), getString(R.string.library) ));
                break;

            case 3:
                actionBar.setTitle(R.string.in_progress);
                break;

            case 4:
                actionBar.setTitle(R.string.ready_to_sync);
                break;

            case 5:
                actionBar.setTitle(R.string.submitted);
                break;

            case 6:
                actionBar.setTitle(R.string.kiosk_mode);
                break;
        }

        return true;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position,
            long id) {
        super.onListItemClick(listView, view, position, id);
        int menuId; // the item's unique menu id

        menuId = getMenuId(position);

	    // In two-pane mode, tapping the entry that is already selected does nothing, so the detail
	    // pane is not rebuilt. Id 9, the switch-accounts entry built by
	    // LibraryListFragmentRefreshTask, always fires, even when it is already selected.
	    if (GlobalState.getInstance().isTwoPane())
	    {
		    if (menuId != 9 )
		    {
			    if (menuId == GlobalState.getInstance().getMenuSelectedPosition())
			    {
				    return; //don't refresh the fragment if clicking the currently selected menuId
			    }
		    }
	    }

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
	    mCallbacks.onItemSelected( menuId );
        // Stored only after the callback has run, so the callback still sees the previous
        // selection in GlobalState.
        GlobalState.getInstance().setMenuSelectedPosition( menuId );  // remember the last selected menuId so it gets highlighted when the menu is refreshed

	    // Highlights the selected item 
        listView.setItemChecked(position, true);
        listView.setSelection(position);
        listView.setSelected(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //  Serialize and persist the activated item position.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    @SuppressWarnings("unused")
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION unchecks whichever row was last activated; any other value checks that row.
     * Either way the value is remembered for onSaveInstanceState.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    /**
     * List positions are not menu ids, because the refresh task orders items by display, not by
     * id. Returns 0, the inbox id, when there is no adapter or no item at that position. The
     * adapter must be a LibraryMenuAdapter or the cast throws.
     */
    private int getMenuId(int position)
    {
	    LibraryMenuAdapter menuAdapter;
        int menuId;
        menuId = 0; // passed to the parent activity

        menuAdapter = (LibraryMenuAdapter) getListAdapter();
        if ( menuAdapter != null ) {
            if ( menuAdapter.getItem(position) != null ) {
                menuId= ((LibraryMenuItem)menuAdapter.getItem(position)).id;
            }
        }
        return menuId;
    }
}
