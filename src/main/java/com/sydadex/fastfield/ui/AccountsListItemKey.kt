/*
 * Maps a list index to the key computed for the account at that index in items.
 */
package com.sydadex.fastfield.ui

import com.sydadex.fastfield.model.AvailableAccount

class AccountsListItemKey(
    private val key: Function1<AvailableAccount, Any>,
    private val items: List<AvailableAccount>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
