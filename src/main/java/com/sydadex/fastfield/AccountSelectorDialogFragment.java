package com.sydadex.fastfield;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sydadex.fastfield.fieldmodels.FloatingUserAccount;

import java.util.ArrayList;

/**
 * Lists the accounts the floating user can work in, with the current one checked. Tapping an
 * account closes the dialog and hands it to the host's FloatingUserSelectorDialogListener.
 */
public class AccountSelectorDialogFragment extends DialogFragment {

    private static final String ACCOUNTS = "accounts";

    private ArrayList<FloatingUserAccount> mAccounts = new ArrayList<>();
    private FloatingUserAccount mSelectedAccount = null;
    private FloatingUserSelectorDialogListener mListener;

    /**
     * The accounts travel in the arguments bundle, so they survive recreation of the fragment.
     */
    public static AccountSelectorDialogFragment newInstance(ArrayList<FloatingUserAccount> accounts) {
        AccountSelectorDialogFragment fragment = new AccountSelectorDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ACCOUNTS, accounts != null ? accounts : new ArrayList<>());
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            ArrayList<FloatingUserAccount> accounts = getArguments().getParcelableArrayList(ACCOUNTS);
            if (accounts != null) {
                mAccounts = accounts;
            }
        }

        // The home account carries the home suffix; the account in use starts checked.
        String[] names = new String[mAccounts.size()];
        int checkedItem = -1;
        for (int i = 0; i < mAccounts.size(); i++) {
            FloatingUserAccount account = mAccounts.get(i);
            names[i] = account.isHomeAccount()
                    ? String.format("%s %s", account.getAccountName(), getString(R.string.home_account_suffix))
                    : account.getAccountName();
            if (account.isSelected()) {
                checkedItem = i;
            }
        }

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.switch_accounts)
                .setSingleChoiceItems(names, checkedItem, (dialog, which) -> {
                    mSelectedAccount = mAccounts.get(which);
                    dialog.dismiss();
                    if (mListener != null) {
                        mListener.onFloatingUserAccountSelect(AccountSelectorDialogFragment.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            mListener = (FloatingUserSelectorDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement FloatingUserSelectorDialogListener", context.toString()));
        }
    }

    /**
     * The account the user tapped, or null while none has been picked.
     */
    public FloatingUserAccount getSelectedFloatingUserAccount() {
        return mSelectedAccount;
    }

    /**
     * The activity that shows this dialog must implement this interface to receive the pick.
     */
    public interface FloatingUserSelectorDialogListener {
        void onFloatingUserAccountSelect(AccountSelectorDialogFragment dialog);
    }
}
