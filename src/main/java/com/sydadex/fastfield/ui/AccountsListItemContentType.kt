/*
 * Maps a list index to the content type computed for the account at that index.
 */
package com.sydadex.fastfield.ui

import com.sydadex.fastfield.model.AvailableAccount

class AccountsListItemContentType(
    private val contentType: Function1<AvailableAccount, Any?>,
    private val items: List<AvailableAccount>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
