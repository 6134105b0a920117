/*
 * Draws the account at a given list index as an AccountRow followed by a divider. It derives two
 * switching flags from state.switchingGuid and binds the tap callback to that account.
 */
package com.sydadex.fastfield.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.sydadex.fastfield.model.AvailableAccount
import com.sydadex.fastfield.viewmodels.SwitchAccountsState

// ──────────────────────────────────────────────────────────────
// Account row
// ──────────────────────────────────────────────────────────────

class AccountsListItemContent(
    private val items: List<AvailableAccount>,
    private val state: SwitchAccountsState,
    private val onAccountTapped: Function1<AvailableAccount, Unit>
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val account = items[index]
        // Set when the switch in progress targets this row's account, compared by accountGuid.
        val isThis = state.switchingGuid == account.accountGuid
        // Any account switch in progress, including this one
        val isOther = state.switchingGuid != null
        // Keyed on the callback and the account, so the same lambda is reused until either
        // changes.
        val onClick = remember(onAccountTapped, account) {
            { onAccountTapped(account) }
        }
        AccountRow(account = account, isSwitching = isThis, isAnySwitching = isOther, onClick = onClick)
        HorizontalDivider()
    }
}
