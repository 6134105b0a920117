/*
 * Pairs one of three persist outcomes with an internal record id that may be null.
 */
package com.sydadex.fastfield.model

data class DataTablePersistResult(val status: Status, val internalRecordId: String?) {
    enum class Status {
        SUCCESS,
        CONFLICT,
        ERROR;
    }
}
