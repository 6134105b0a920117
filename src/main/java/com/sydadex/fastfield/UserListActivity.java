/*
 * Shows the stored users as a list grouped under group-name header rows, and returns the tapped
 * user to the caller. onCreate reads the local list, builds the UserAdapter and, when nothing is
 * stored, the device is online and offline work is off, starts LoadUsersTask. That task downloads
 * and stores the users on a background thread, re-reads the stored list and hands it to the same
 * adapter through setUsers. Tapping a user row puts that user into the launching intent, sets
 * RESULT_OK and finishes. mUserAdapter must exist before the task starts, because onPostExecute
 * writes into it.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.databinding.ActivityUserListBinding;
import com.sydadex.fastfield.databinding.RowUserListBinding;
import com.sydadex.fastfield.databinding.RowUserListHeaderBinding;
import com.sydadex.fastfield.model.UserGroupUser;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the account's users grouped by user group, to pick a task assignee.
 * Result: RESULT_OK with the launching intent plus "assignUserToResult" (UserGroupUser).
 */
public class UserListActivity extends AppCompatActivity {

    /**
     * Log tag for errors raised inside LoadUsersTask.
     */
    private static final String TAG = "UserListActivity";

    /**
     * Set in onCreate; LoadUsersTask also reaches the progress view through it.
     */
    private ActivityUserListBinding mBinding;
    /**
     * Created in onCreate before LoadUsersTask can start, so onPostExecute never finds it null.
     */
    private UserAdapter mUserAdapter;

    /**
     * Downloads the users of all groups, stores them locally and re-reads the stored list. Holds
     * the activity weakly, as the other list screens.
     */
    private static class LoadUsersTask extends AsyncTask<Void, Void, List<UserGroupUser>> {
        /**
         * The task does not keep the activity alive; if the activity has been collected, get()
         * returns null and the result is dropped.
         */
        private final WeakReference<UserListActivity> currentActivity;

        LoadUsersTask(UserListActivity activity) {
            this.currentActivity = new WeakReference<>(activity);
        }

        @Override
        protected List<UserGroupUser> doInBackground(Void... voids) {
            // Any exception from the download or the database read is logged and turned into a
            // null result, so a failure never reaches the UI thread as a crash.
            try {
                LibraryUtils.retrieveAndStoreRemoteUserGroupUsers();
                return new DBAdapter().userGroupUsersList();
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("LoadUsersTask doInBackground: %s", e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<UserGroupUser> users) {
            // The activity may have been closed while the download ran, so the views are touched
            // only if it is still alive and not finishing.
            UserListActivity activity = currentActivity.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.mBinding.progressUserListLoad.setVisibility(View.GONE);
                // A null result means the load failed: the spinner is hidden but the adapter keeps
                // the rows it already shows.
                if (users != null) {
                    activity.mUserAdapter.setUsers(users);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Edge-to-edge drawing puts content under the system bars, which is why the two inset
        // listeners below add padding themselves.
        WindowCompat.enableEdgeToEdge(getWindow());
        mBinding = ActivityUserListBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        setSupportActionBar(mBinding.userListActivityToolbar);
        // The title and Up arrow are set only when the toolbar really became the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mBinding.userListActivityToolbar.setTitle(R.string.assign_to);
            mBinding.userListActivityToolbar.setTitleTextColor(Color.WHITE);
        }

        // The toolbar takes the status-bar and side insets as padding and keeps its own bottom
        // padding; it returns the insets unchanged so the rest of the view tree still receives
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(mBinding.userListActivityToolbar, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, v.getPaddingBottom());
            return windowInsets;
        });

        // From API 26 the navigation bar is transparent with the light flag, so its icons are
        // drawn dark; older versions get a plain black bar instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // The list pads left, right and bottom for the system bars and any display cutout; its top
        // stays 0 because the toolbar above already handled the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(mBinding.recyclerViewUserList, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(insets.left, 0, insets.right, insets.bottom);
            // Consumed here, so the list's rows receive no further insets.
            return WindowInsetsCompat.CONSUMED;
        });

        RecyclerView recyclerView = mBinding.recyclerViewUserList;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

        // Read synchronously on the main thread; may be null or empty, and the adapter accepts
        // both.
        List<UserGroupUser> users = new DBAdapter().userGroupUsersList();
        mUserAdapter = new UserAdapter(users, user -> {
            // The launching intent is reused, so every extra the caller sent comes back alongside
            // the chosen user.
            Intent resultIntent = getIntent();
            resultIntent.putExtra("assignUserToResult", user);
            setResult(RESULT_OK, resultIntent);
            finish();
        });
        recyclerView.setAdapter(mUserAdapter);

        // Nothing stored yet: fetch the users when online
        if ((users == null || users.isEmpty()) && !GlobalState.getInstance().isWorkOffline() && Utilities.isNetworkAvailable()) {
            // The spinner stays visible until LoadUsersTask's onPostExecute hides it, on success
            // or failure.
            mBinding.progressUserListLoad.setVisibility(View.VISIBLE);
            new LoadUsersTask(this).execute();
        } else {
            // A non-empty stored list is shown as it is, with no download; an empty list while
            // offline simply stays empty.
            mBinding.progressUserListLoad.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes without calling setResult, so the caller receives the default
        // RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Flattens the users into one list of header and user rows, so a single RecyclerView shows
     * both kinds.
     */
    private static class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View type codes returned by getItemViewType and checked in onCreateViewHolder.
         */
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_USER = 1;

        interface OnUserClickListener {
            void onUserClick(UserGroupUser user);
        }

        // a String is a group header row, a UserGroupUser a user row
        private final List<Object> mItems = new ArrayList<>();
        private final OnUserClickListener mListener;

        UserAdapter(List<UserGroupUser> users, OnUserClickListener listener) {
            mListener = listener;
            // setUsers also does the first fill, so a null list just gives an empty adapter.
            setUsers(users);
        }

        // users come sorted by group name, so a header goes in front of each new group
        void setUsers(List<UserGroupUser> users) {
            // Cleared first, so each call replaces the rows rather than adding to them.
            mItems.clear();
            if (users != null) {
                // Starts as null, so the first user always gets a header, even one whose group is
                // "" because "".equals(null) is false.
                String currentGroup = null;
                for (UserGroupUser user : users) {
                    // A null group name is shown under an empty header. A header is added whenever
                    // the group differs from the previous user's: groups A, A, null, B give "A",
                    // u1, u2, "", u3, "B", u4, while unsorted A, B, A would give three headers.
                    String group = user.getGroupName() != null ? user.getGroupName() : "";
                    if (!group.equals(currentGroup)) {
                        mItems.add(group);
                        currentGroup = group;
                    }
                    mItems.add(user);
                }
            }
            // The whole list is rebound, since rows and headers may shift anywhere.
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // The item's class alone decides the row kind, so mItems must hold only String and
            // UserGroupUser objects.
            return mItems.get(position) instanceof String ? TYPE_HEADER : TYPE_USER;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_HEADER) {
                return new HeaderViewHolder(RowUserListHeaderBinding.inflate(inflater, parent, false));
            }
            return new UserViewHolder(RowUserListBinding.inflate(inflater, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object item = mItems.get(position);
            // The holder's class follows from the view type chosen in onCreateViewHolder, so the
            // cast on the item matches.
            if (holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) holder).binding.txtUserListGroup.setText((String) item);
            } else {
                UserGroupUser user = (UserGroupUser) item;
                RowUserListBinding binding = ((UserViewHolder) holder).binding;
                String firstName = user.getFirstName() != null ? user.getFirstName() : "";
                String lastName = user.getLastName() != null ? user.getLastName() : "";
                // Missing name parts become "" and trim drops the extra space: first "Ann" with no
                // last name shows "Ann", and both missing shows an empty line.
                binding.txtUserListName.setText(String.format("%s %s", firstName, lastName).trim());
                // The account user name is what goes into the email text view.
                binding.txtUserListEmail.setText(user.getUserName());
                // The listener is set again at every bind, so a recycled row always reports the
                // user it currently shows.
                binding.rowUserList.setOnClickListener(v -> mListener.onUserClick(user));
            }
        }

        @Override
        public int getItemCount() {
            // Counts header rows as well as users.
            return mItems.size();
        }

        /**
         * Keeps the header binding so onBindViewHolder can set the text without looking views up
         * again.
         */
        static class HeaderViewHolder extends RecyclerView.ViewHolder {
            final RowUserListHeaderBinding binding;

            HeaderViewHolder(RowUserListHeaderBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }

        /**
         * Keeps the user-row binding for the name, email and click target.
         */
        static class UserViewHolder extends RecyclerView.ViewHolder {
            final RowUserListBinding binding;

            UserViewHolder(RowUserListBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }
    }
}
