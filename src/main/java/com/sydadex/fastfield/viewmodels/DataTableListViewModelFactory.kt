/*
 * Factory that builds DataTablesListViewModel from a field, its containing section's guid and an
 * optional filter value, whatever class is requested.
 */
package com.sydadex.fastfield.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.sydadex.fastfield.fieldmodels.Field

class DataTableListViewModelFactory(
    private val field: Field,
    private val containingSectionGuid: String,
    private val filterValue: String?
) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return DataTablesListViewModel(field, containingSectionGuid, filterValue) as T
    }
}
