/*
 * Key function that returns null for any item, whatever its value.
 */
package com.sydadex.fastfield.ui

object AccountsListNoKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
