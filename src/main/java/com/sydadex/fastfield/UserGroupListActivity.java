/*
 * Shows a list of user groups for the caller to pick one for assignment, and returns the tapped
 * group in the result intent under "assignGroupToResult". The list starts from the local database,
 * with any default group passed in by the caller added if it is not already there. A toolbar
 * download item starts a background task that fetches groups and users from the server, re-reads
 * the database, and passes the new list back to the activity, which rebuilds the adapter rows. The
 * adapter holds two row lists, the rows on screen and a full copy, and the search view rebuilds
 * the visible rows from that copy, so a refresh must reset both.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.model.UserGroup;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserGroupListActivity extends AppCompatActivity {

    private static final String TAG = "UserGroupListActivity";
    private GroupAdapter mGroupAdapter = null;
    private LinearProgressIndicator mProgress;
    /**
     * Group passed by the caller under "taskDefaultRecipientGroup"; onCreate adds it to the
     * database list when it is missing so it can still be shown and picked.
     */
    private UserGroup mDefaultGroup;
    /**
     * Read once, when the class is first loaded, from the application-wide GlobalState. It is used
     * as the name, the unique id and the section header of the synthetic first row.
     */
    private static final String UNASSIGNED = GlobalState.getInstance().getString(R.string.unassigned);

    /**
     * Static, and it holds the activity only through a WeakReference, so a running task does not
     * keep a closed activity in memory.
     */
    private static class LoadUserGroupsTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "LoadUserGroupUsersTask";

        private List<UserGroup> mGroupList;
        private final WeakReference<UserGroupListActivity> currentActivity;

        LoadUserGroupsTask(UserGroupListActivity activity) {
            this.currentActivity = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean success = false;
            // With no network the method returns false, and onPostExecute then reports the refresh
            // as unavailable.
            if (Utilities.isNetworkAvailable()) {
                // If the activity is gone it returns true with mGroupList still unset;
                // onPostExecute's own liveness check then skips the callback, so that null never
                // reaches onListRefreshComplete.
                if (currentActivity.get() == null || currentActivity.get().isFinishing() || currentActivity.get().isDestroyed()) {
                    return true;
                }
                try {
                    // Fetches from the remote service first, then reloads the list from the
                    // database. An exception in either step leaves success false.
                    LibraryUtils.retrieveAndStoreRemoteUserGroupUsers();
                    DBAdapter dbAdapter = new DBAdapter();
                    mGroupList = dbAdapter.userGroupCurrentList();
                    Utilities.logInfo(TAG, String.format("User list refresh complete. Group count: %s", mGroupList.size()));
                    success = true;
                }
                catch (Exception ez) {
                    Utilities.logError(TAG, String.format("list refresh doInBackground: %s", ez.getMessage()));
                }
            }
            return success;
        }

        @Override
        protected void onCancelled() {
            // Runs only when the task is cancelled; it still has to hide the progress bar on the
            // activity if that activity is alive.
            if (currentActivity.get() != null && !currentActivity.get().isFinishing() && !currentActivity.get().isDestroyed()) {
                currentActivity.get().onListRefreshCancelled();
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the UI thread. The activity is checked again because it may have closed
            // while the background work ran.
            if (currentActivity.get() != null && !currentActivity.get().isFinishing() && !currentActivity.get().isDestroyed()) {
                if (success) {
                    currentActivity.get().onListRefreshComplete(mGroupList);
                }
                else {
                    currentActivity.get().onListRefreshCancelled();
                }
            }
            super.onPostExecute(success);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowCompat.enableEdgeToEdge(getWindow());
        setContentView(R.layout.activity_user_group_list);

        RecyclerView recyclerView = findViewById(R.id.recyclerViewUserGroupList);
        mProgress = findViewById(R.id.progressUserGroupListLoad);

        Bundle bundle = getIntent().getExtras();
        // Without this extra, mDefaultGroup stays null and nothing is added to the list.
        if (bundle != null && bundle.containsKey("taskDefaultRecipientGroup")) {
            mDefaultGroup = bundle.getParcelable("taskDefaultRecipientGroup");
        }

        Toolbar myToolbar = (Toolbar) findViewById(R.id.user_group_list_activity_toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            myToolbar.setTitle(R.string.assign_to);
            myToolbar.setTitleTextColor(Color.WHITE);
        }

        // Moves the toolbar content below the status bar by padding its top and sides with the
        // system bar insets. Bottom padding is left unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(myToolbar, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Apply the insets paddings to the view
            v.setPadding(insets.left, insets.top, insets.right, v.getPaddingBottom());
            // Pass the insets on to descendant views
            return windowInsets;
        });

        // From API 26 the navigation bar is transparent with dark icons (light nav bar flag).
        // Older versions get a solid black bar instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // Pads the list sides and bottom so rows clear the navigation bar and display cutouts.
        // Returning CONSUMED stops the insets at the list.
        ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Apply the insets paddings to the view
            v.setPadding(insets.left, 0, insets.right, insets.bottom);
            // Return CONSUMED if you don't want the window insets to keep being passed down to descendant views
            return WindowInsetsCompat.CONSUMED;
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        DBAdapter dbAdapter = new DBAdapter();
        List<UserGroup> groupList = dbAdapter.userGroupCurrentList();
        // contains relies on UserGroup's equals, so a matching group from the database is not
        // added twice.
        if (mDefaultGroup != null && !groupList.contains(mDefaultGroup)) {
            groupList.add(mDefaultGroup);
        }
        mGroupAdapter = new GroupAdapter(groupList, this);
        recyclerView.setAdapter(mGroupAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

        if (mGroupAdapter != null) {
            mGroupAdapter.setOnItemClickListener((view, position) -> {
                // position indexes mItems, which is the filtered list, so it matches the row the
                // user actually sees. Only group rows have a click listener, which keeps the
                // GroupItem cast valid.
                if (mGroupAdapter.mItems.get(position) != null) {
                    UserGroup selectedGroup = ((GroupAdapter.GroupItem)mGroupAdapter.mItems.get(position)).getGroup();
                    // The launching intent is reused as the result, so its original extras go back
                    // to the caller along with the chosen group.
                    Intent resultIntent = getIntent();
                    resultIntent.putExtra("assignGroupToResult", selectedGroup);
                    setResult(RESULT_OK, resultIntent);
                }
                // Finishes in every case; if the row was null, no result is set.
                finish();
            });
        }
    }

    // if option menu item selected, refresh data from web service
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.menuItemGroupListDownload) {
            // The progress bar is shown before the online check, so the offline path hides it
            // again through onListRefreshCancelled.
            toggleProgress(true);

            GlobalState gs = GlobalState.getInstance();
            // Refreshes only when the app is not in work-offline mode and a network is available.
            if (!gs.isWorkOffline() && Utilities.isNetworkAvailable()) {
                new LoadUserGroupsTask(this).execute();
            }
            else {
                onListRefreshCancelled();
                Utilities.logInfo(TAG, String.format("Unable to refresh groups list. isWorkOffline: %s, isNetworkAvailable: %s", gs.isWorkOffline(), Utilities.isNetworkAvailable()));
            }
        }
        // Returns true for every item other than home, marking it as handled.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_group_list_activity, menu);
        Drawable downloadDrawable = menu.findItem(R.id.menuItemGroupListDownload).getIcon();

        // tint synch menu item
        if (downloadDrawable != null) {
            // mutate gives this icon its own drawable state, so the white tint does not change
            // other uses of the same resource.
            Drawable wrappedDrawable = downloadDrawable.mutate();
            int listTextColorWhite = this.getResources().getColor(R.color.white);
            DrawableCompat.setTint(wrappedDrawable, listTextColorWhite);
        }

        MenuItem mSearchItem = menu.findItem(R.id.menuItemGroupListSearch);
        SearchView mSearchView = (SearchView) mSearchItem.getActionView();
        if (mSearchView != null) {
            // tint search button icon
            ImageView searchButton = mSearchView.findViewById(androidx.appcompat.R.id.search_button);
            // Assumes the search button view exists inside the SearchView layout; only the
            // magnifier and the plate are null-checked.
            Drawable searchIcon = searchButton.getDrawable();
            if (searchIcon != null) {
                searchIcon = searchIcon.mutate();
                searchIcon.setTint(ContextCompat.getColor(this, R.color.white));
                searchButton.setImageDrawable(searchIcon);
            }

            // tint magnifying glass icon
            ImageView searchMagIcon = mSearchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
            if (searchMagIcon != null && searchMagIcon.getDrawable() != null) {
                searchIcon = searchMagIcon.getDrawable().mutate();
                searchIcon.setTint(ContextCompat.getColor(this, R.color.white));
                searchMagIcon.setImageDrawable(searchIcon);
            }

            // tint/round search plate
            View searchPlate = mSearchView.findViewById(androidx.appcompat.R.id.search_plate);
            if (searchPlate != null) {
                searchPlate.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                searchPlate.setBackgroundResource(R.drawable.round_corners_background);
            }

            // Both typing and submitting filter the adapter, so the list narrows with each
            // keystroke.
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    mGroupAdapter.filter(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    mGroupAdapter.filter(newText);
                    return true;
                }
            });
        }
        return true;
    }

    public void onListRefreshComplete(List<UserGroup> groupList) {
        toggleProgress(false);
        // An empty list is treated like a failed refresh, and the rows already shown are kept.
        if (groupList == null || groupList.isEmpty()) {
            Toast.makeText(this, R.string.refresh_not_available, Toast.LENGTH_LONG).show();
        }
        else {
            if (mGroupAdapter == null) {
                mGroupAdapter = new GroupAdapter(groupList, this);
            }
            // Both row lists are replaced together. mItemsCopy is refilled from the new rows, not
            // pointed at them, because filter clears mItems in place. The full list is shown again
            // whatever text is in the search view.
            mGroupAdapter.mItems = GroupAdapter.createListItemsMap(groupList);
            mGroupAdapter.mItemsCopy.clear();
            mGroupAdapter.mItemsCopy.addAll(mGroupAdapter.mItems);
            mGroupAdapter.notifyDataSetChanged();
            Toast.makeText(this, R.string.refresh_complete, Toast.LENGTH_SHORT).show();
        }
    }

    public void onListRefreshCancelled() {
        toggleProgress(false);
        Toast.makeText(this, R.string.refresh_not_available, Toast.LENGTH_LONG).show();
    }

    // track the state of the async refresh of groups/users from the server
    private void toggleProgress(boolean show) {
        // The guard keeps the progress bar from being touched after the activity starts finishing.
        if (!isFinishing() && !isDestroyed() && mProgress != null) {
            mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private static class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        // Interface for implementing onClick
        public interface OnItemClickListener {
            void onItemClick(View itemView, int position);
        }
        private OnItemClickListener listener;

        WeakReference<UserGroupListActivity> activity;
        /**
         * mItems holds the rows on screen and mItemsCopy the full set. filter rebuilds mItems from
         * mItemsCopy, so the copy must always hold every row.
         */
        List<ListItem> mItems;
        List<ListItem> mItemsCopy = new ArrayList<>();

        /**
         * A row is either a section header or a group. getType feeds getItemViewType, which picks
         * the layout and the cast in onBindViewHolder.
         */
        public static abstract class ListItem {
            public static final int TYPE_HEADER = 0;
            public static final int TYPE_GROUP = 1;
            public abstract int getType();
        }

        public static class HeaderItem extends ListItem {
            private String header;

            public String getHeader() {
                return header;
            }
            public void setHeader(String header) {
                this.header = header;
            }
            @Override public int getType() {
                return TYPE_HEADER;
            }
        }

        public static class GroupItem extends ListItem {
            private UserGroup group;

            public UserGroup getGroup() {
                return group;
            }
            public void setGroup(UserGroup group) {
                this.group = group;
            }
            @Override public int getType() {
                return TYPE_GROUP;
            }
        }

        GroupAdapter(List<UserGroup> groupList, UserGroupListActivity activity) {
            this.activity = new WeakReference<>(activity);
            this.mItems = new ArrayList<>();
            if (groupList != null) {
                // A null list leaves both row lists empty, so the list shows no rows, not even the
                // "unassigned" section.
                mItems = GroupAdapter.createListItemsMap(groupList);
                mItemsCopy.addAll(mItems);
            }
        }

        /**
         * Builds the flat row list in section order. LinkedHashMap keeps the order in which
         * sections are added. For groups [A, B] the result is 5 rows: header UNASSIGNED, the
         * synthetic unassigned group, header from R.string.groups, A, B. A null list gives an
         * empty result.
         */
        public static List<ListItem> createListItemsMap(List<UserGroup> groupList) {
            List<ListItem> result = new ArrayList<>();
            if (groupList != null) {

                // add an "unassigned" item as the first user group
                UserGroup userGroup = new UserGroup();
                userGroup.setName(UNASSIGNED);
                userGroup.setUniqueId(UNASSIGNED);
                List<UserGroup> unassigned = new ArrayList<>();
                unassigned.add(userGroup);

                // add sections
                Map<String, List<UserGroup>> map = new LinkedHashMap<>();
                map.put(userGroup.getName(), unassigned);
                map.put(GlobalState.getInstance().getApplicationContext().getResources().getString(R.string.groups), groupList);
                for (String key : map.keySet()) {
                    // add header row
                    HeaderItem headerItem = new HeaderItem();
                    headerItem.setHeader(key);
                    result.add(headerItem);

                    // add groups
                    for (UserGroup group : map.get(key)) {
                        GroupItem groupItem = new GroupItem();
                        groupItem.setGroup(group);
                        result.add(groupItem);
                    }
                }
            }
            return result;
        }

        /**
         * Return a new view for the given row type.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Create a new view, which defines the UI of the list item
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Any view type other than TYPE_HEADER gets the group layout, matching the two types
            // defined in ListItem.
            if (viewType == ListItem.TYPE_HEADER) {
                View view = inflater.inflate(R.layout.row_group_list_header, parent, false);
                return new HeaderViewHolder(view);
            }
            else {
                View view = inflater.inflate(R.layout.row_group_list, parent, false);
                return new GroupViewHolder(view);
            }
        }

        /**
         * Update the view on a row of the view at the given position.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Recomputes the type from mItems, so the holder and item casts agree as long as
            // mItems has not changed since the holder was created.
            switch (getItemViewType(position)) {
                case ListItem.TYPE_HEADER:
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                    HeaderItem headerItem = (HeaderItem) mItems.get(position);
                    headerViewHolder.txtHeader.setText(headerItem.getHeader());
                    break;
                case ListItem.TYPE_GROUP:
                    GroupItem groupItem = (GroupItem) mItems.get(position);
                    GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
                    UserGroup group = groupItem.getGroup();
                    // Leading and trailing spaces are trimmed only for display. filter still
                    // matches against the untrimmed name.
                    groupViewHolder.txtName.setText(group.getName().trim());
            }
        }

        /**
         * Return the number of data rows.
         */
        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override public int getItemViewType(int position) {
            return mItems.get(position).getType();
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        public static class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView txtHeader;

            public HeaderViewHolder(View view) {
                super(view);
                txtHeader = view.findViewById(R.id.txtListGroup);
            }
        }

        /**
         * Kept non-static so the click handler can read the adapter's listener field.
         */
        public class GroupViewHolder extends RecyclerView.ViewHolder {
            TextView txtName;

            public GroupViewHolder(View view) {
                super(view);
                txtName = view.findViewById(R.id.txtGroupName);
                view.setOnClickListener(v -> {
                    if (listener != null) {
                        // Returns NO_POSITION while the adapter is being changed, for example
                        // during notifyDataSetChanged. Clicks at that moment are ignored so a
                        // stale position is never sent to the listener.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(view, position);
                        }
                    }
                });
            }
        }

        /**
         * Empty text restores every row, headers included. Any other text keeps only group rows
         * whose lowercased name contains the lowercased text, and headers are dropped. For
         * example, "crew" keeps "Field Crew" and drops "Office". The unassigned row stays only if
         * its own name contains the text.
         */
        public void filter(String text) {
            mItems.clear();
            if (text.isEmpty()){
                mItems.addAll(mItemsCopy);
            } else{
                text = text.toLowerCase();
                for (ListItem item : mItemsCopy){
                    if (item.getType() == ListItem.TYPE_GROUP && ((GroupItem)item).getGroup().getName().toLowerCase().contains(text)) {
                        mItems.add(item);
                    }
                }
            }
            // The whole data set is reported as changed because rows may have been removed
            // anywhere in the list.
            notifyDataSetChanged();
        }
    }
}
