/*
 * Builds the side-menu rows for the library screen on a background thread and hands them to the
 * list fragment on the UI thread. doInBackground reads item counts through LibraryUtils and
 * show/hide flags from GlobalState, and returns the built list. onPostExecute wraps that list in a
 * LibraryMenuAdapter and sets it on the fragment whose id is library_list. As a side effect, each
 * custom menu in GlobalState gets its row id, or -1, written back through setMenuIndex.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.sydadex.fastfield.adapters.LibraryMenuAdapter;
import com.sydadex.fastfield.data.CustomMenu;
import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LibraryListRefreshTask extends AsyncTask<Void, String, ArrayList<LibraryMenuItem>> {

    /**
     * Held weakly so a running task does not keep a closed activity alive; onPostExecute checks
     * for null before touching any views.
     */
    private final WeakReference<FragmentActivity> mActivity;
    private final String mLibraryName;

    public LibraryListRefreshTask(Activity activity, String libraryName) {
        // The caller must pass a FragmentActivity, because onPostExecute needs its support
        // fragment manager; any other Activity makes this cast throw ClassCastException.
        mActivity = new WeakReference<>((FragmentActivity) activity);
        mLibraryName = libraryName;
    }

    @Override
    protected ArrayList<LibraryMenuItem> doInBackground(Void... voids) {

        // All counts are read here on the worker thread, before any row is built.
        long inboxCount = LibraryUtils.retrieveFormDispatchCount(mActivity.get());

        long inProgressCount = LibraryUtils.retrieveFormInstanceCountByStatus(mActivity.get(), FormStatus.IN_PROGRESS);
        long libCount = LibraryUtils.retriveLibraryGroupCountByStatus(mActivity.get());
        long syncCount = LibraryUtils.retrieveFormInstanceCountByStatus(mActivity.get(), FormStatus.SYNC);
        long submittedCount = LibraryUtils.retrieveFormInstanceCountByStatus(mActivity.get(), FormStatus.SUBMITTED);

        ArrayList<LibraryMenuItem> menuItems = new ArrayList<>();
        if (!GlobalState.getInstance().isInBoxMenuHidden()) {
            // Row ids 0 to 6 are fixed and do not follow list position, so a hidden row leaves a
            // gap; with Inbox hidden, the first row still has id 1.
            menuItems.add(new LibraryMenuItem(0, "Inbox", inboxCount));
        }

        if (!GlobalState.getInstance().isLibraryMenuHidden()) {
            menuItems.add(new LibraryMenuItem(1, "Libraries", libCount));
        }

        if (!GlobalState.getInstance().isFormsMenuHidden()) {
            // The label is "All Forms" only when the Libraries row is shown and the name contains
            // "Library" or "Forms"; a name such as "Site Checks" is shown as it is.
            if (!GlobalState.getInstance().isLibraryMenuHidden() && (mLibraryName.contains("Library") || mLibraryName.contains("Forms"))) {
                menuItems.add(new LibraryMenuItem(2, "All Forms", 0));
            } else {
                menuItems.add(new LibraryMenuItem(2, mLibraryName, 0));
            }
        }

        // In-Progress has no hide flag, so this row is always added.
        menuItems.add(new LibraryMenuItem(3, "In-Progress", inProgressCount));

        if (!GlobalState.getInstance().isSyncMenuHidden()) {
            menuItems.add(new LibraryMenuItem(4, "Sync", syncCount));
        }

        if (!GlobalState.getInstance().isSubmittedMenuHidden()) {
            menuItems.add(new LibraryMenuItem(5, "Submitted", submittedCount));
        }

        if (!GlobalState.getInstance().isKioskMenuHidden()) {
            menuItems.add(new LibraryMenuItem(6, "Kiosk Mode", 0));
        }

        //custom menu items (indexes start at 10, counting only items that are shown)
        int menuCounter = 0;
        ArrayList<CustomMenu> customMenuList = GlobalState.getInstance().getCustomMenus();
        if ((customMenuList != null) && (customMenuList.size() > 0)) {
            for (CustomMenu cmi : customMenuList) {
                if (cmi.getMenuType().equalsIgnoreCase("form")) {

                    if ((LibraryUtils.formExistsInLocalDb(mActivity.get(), cmi.getFormId()))) {

                        int formVersion = LibraryUtils.getFormVersionFromLibrary(mActivity.get(), cmi.getFormId());
                        // Row ids count only rows that are added; with custom menus [missing form,
                        // present form, url], they get -1, 10 and 11. A present form is labelled
                        // with its version, for example "Audit(v:3)".
                        menuItems.add(new LibraryMenuItem(10 + menuCounter, String.format("%s(v:%s)", cmi.getMenuName(), formVersion), 0));
                        cmi.setMenuIndex(10 + menuCounter);
                        menuCounter++;
                    } else {
                        cmi.setMenuIndex(-1);   //cannot index menu (form is not found in DB) - prevent click handler from processing menu
                    }
                } else if (cmi.getMenuType().equalsIgnoreCase("url")) {
                    menuItems.add(new LibraryMenuItem(10 + menuCounter, cmi.getMenuName(), 0));
                    cmi.setMenuIndex(10 + menuCounter);
                    menuCounter++;
                } else {
                    // The type match ignores case; any type other than form or url gets -1 and no
                    // row.
                    cmi.setMenuIndex(-1);
                }
            }
        }

        if (!GlobalState.getInstance().isSwitchAccountsMenuHidden()) {
            // Switch Accounts is added after the custom rows, so it is always last in the list
            // even though its id 9 is below theirs.
            menuItems.add(new LibraryMenuItem(9, "Switch Accounts", 0));
        }

        return menuItems;
    }

    @Override
    protected void onPostExecute(ArrayList<LibraryMenuItem> menuItems) {
        if ((menuItems != null) && (mActivity.get() != null)) {

            LibraryMenuAdapter adapter = new LibraryMenuAdapter(mActivity.get(), R.layout.row_library_menu, menuItems);
            // If the fragment is not found, the built list is dropped and the menu stays as it
            // was.
            LibraryListFragment listFragmentCurrent = (LibraryListFragment) mActivity.get().getSupportFragmentManager()
                    .findFragmentById(R.id.library_list);
            if (listFragmentCurrent != null) {
                listFragmentCurrent.setListAdapter(adapter);
            }
        }
    }
}
