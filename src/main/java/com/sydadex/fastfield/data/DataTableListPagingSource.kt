package com.sydadex.fastfield.data

import androidx.paging.PagingSource
import androidx.paging.PagingState

import com.sydadex.fastfield.model.DataTable
import com.sydadex.fastfield.model.DataTableDataSource

/**
 * Pages lookup rows of one data table. Page keys are 1-based page numbers, and the search values
 * fixed at construction pick which repository query runs.
 */
class DataTableListPagingSource(
    private val repo: DBAdapter,
    private val tableDefinition: DataTable,
    private val fieldSpecifiedColumns: List<String>,
    private val filterSearchValue: String?,
    private val textSearchValue: String?
) : PagingSource<Int, DataTableDataSource>()
{
    companion object {
        private const val DEFAULT_PAGE_SIZE = 50
    }

    override fun getRefreshKey(state: PagingState<Int, DataTableDataSource>): Int? {
        // The key is the page number of the page nearest the anchor item, not the item index.
        return state.anchorPosition?.let { anchorPosition ->
            val anchorPage = state.closestPageToPosition(anchorPosition)
            anchorPage?.prevKey?.plus(1) ?: anchorPage?.nextKey?.minus(1)
        }
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, DataTableDataSource> {
        return try {
            val page = params.key ?: 1 // set page 1 as default
            val pageSize = DEFAULT_PAGE_SIZE
            // Offset of the page's first row. For example, page 3 with the page size of 50 starts
            // at row 100.
            val startPosition = (page - 1) * pageSize

            // require a non-null, non-empty filter string, AND a non-null, non-empty name string
            val responseItems: List<DataTableDataSource>
            // Empty strings count as absent, so "" behaves like null and falls through to the next
            // branch.
            if (!filterSearchValue.isNullOrEmpty() && !textSearchValue.isNullOrEmpty()) {
                responseItems = repo.dataTablesGetLookupListValuesByFilterAndName(
                    tableDefinition,
                    fieldSpecifiedColumns,
                    filterSearchValue,
                    textSearchValue,
                    DEFAULT_PAGE_SIZE,
                    startPosition
                )
            } else if (!filterSearchValue.isNullOrEmpty()) {
                // require a non-null, non-empty filter string
                responseItems = repo.dataTablesGetLookupListValuesByFilter(
                    tableDefinition,
                    fieldSpecifiedColumns,
                    filterSearchValue,
                    DEFAULT_PAGE_SIZE,
                    startPosition
                )
            } else if (!textSearchValue.isNullOrEmpty()) {
                // require a non-null, non-empty name string
                responseItems = repo.dataTablesGetLookupListValuesByName(
                    tableDefinition,
                    fieldSpecifiedColumns,
                    textSearchValue,
                    DEFAULT_PAGE_SIZE,
                    startPosition
                )
            } else {
                // no search criteria specified
                responseItems = repo.dataTablesGetLookupListValues(
                    tableDefinition,
                    fieldSpecifiedColumns,
                    DEFAULT_PAGE_SIZE,
                    startPosition
                )
            }

            // An empty result ends forward paging, and page 1 has no previous page.
            LoadResult.Page(
                data = responseItems,
                prevKey = if (page == 1) null else page - 1,
                nextKey = if (responseItems.isNotEmpty()) page + 1 else null
            )
        } catch (exception: Exception) {
            // Any repository exception becomes an error result instead of propagating, so the
            // pager can show it and retry.
            LoadResult.Error(exception)
        }
    }
}
