/*
 * Builds a DataTablesRecordEditViewModel from the dispatcher, field, record id and submission id
 * given at construction, whatever class is requested, so it only suits requests for that view
 * model.
 */
package com.sydadex.fastfield.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.sydadex.fastfield.fieldmodels.Field
import kotlinx.coroutines.CoroutineDispatcher

class DataTablesRecordEditViewModelFactory (
    private val ioDispatcher: CoroutineDispatcher,
    private val field: Field,
    private val dataTableRecordId: String?,
    private val formSubmissionId: String?
) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return DataTablesRecordEditViewModel(ioDispatcher, field, dataTableRecordId, formSubmissionId) as T
    }
}
