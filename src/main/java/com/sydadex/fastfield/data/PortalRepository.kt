package com.sydadex.fastfield.data

import android.util.Log
import com.sydadex.fastfield.enums.AuthTokenType
import com.sydadex.fastfield.gatekeeper.DataTablePortalException
import com.sydadex.fastfield.gatekeeper.GatekeeperException
import com.sydadex.fastfield.model.DataTable
import com.sydadex.fastfield.model.DataTableContinuationToken
import com.sydadex.fastfield.model.DataTableDownloadPage
import com.sydadex.fastfield.model.DataTableRecord
import com.sydadex.fastfield.model.DataTableSeedFile
import com.sydadex.fastfield.model.DataTableSeedList
import com.sydadex.fastfield.model.assettracker.AssetEvent
import com.sydadex.fastfield.model.assettracker.AssetEventType
import com.sydadex.fastfield.model.assettracker.AssetEvents
import com.sydadex.fastfield.model.assettracker.PortalApiAssetTrackerResponse
import com.sydadex.fastfield.network.AiPhotoInsightsRequest
import com.sydadex.fastfield.network.AiPhotoInsightsResponse
import com.sydadex.fastfield.network.AiVisionExtractRequest
import com.sydadex.fastfield.network.AiVisionExtractResponse
import com.sydadex.fastfield.network.PortalApiNetwork
import com.sydadex.fastfield.utility.Constants
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.TAG
import com.sydadex.fastfield.utility.Utilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.owasp.encoder.Encode
import retrofit2.Response

/**
 * Each public call switches to Dispatchers.IO and reads its bearer token from the GlobalState
 * singleton, keyed by AuthTokenType. DataTable calls use the DATA_TABLE token, and asset tracking
 * calls use the LOCATION_EVENT token.
 */
class PortalRepository (val network: PortalApiNetwork) {

    // Dispatcher for the IO thread
    private val ioDispatcher = Dispatchers.IO

    // Function to refresh the portal API token for the given scope
    suspend fun refreshPortalApiToken(tokenType: AuthTokenType,
                                      scope: String): Int {
        // Callers in this class already run on ioDispatcher, so for them this withContext does not
        // change threads. The repository itself is passed along with the scope and token type.
        return withContext(ioDispatcher) {
            refreshPortalApiToken(scope, tokenType)
        }
    }

    // Function to request the remote DataTable structure definitions
    suspend fun getDataTableDefinitions(page: Int): DataTableDownloadPage<DataTable>? {

        return withContext(ioDispatcher) {

            val liveGlobalState: GlobalState = GlobalState.getInstance()

            // First ensure that we have a token
            var tempToken = liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)

            try {
                var dataTableDefinitions: DataTableDownloadPage<DataTable>?

                if (tempToken.isNullOrBlank()) {
                    // A missing or blank token triggers one refresh. The Int that refresh returns
                    // is ignored, and the token is read back from GlobalState instead. The !!
                    // throws if no scope is mapped for DATA_TABLE; inside this try, that surfaces
                    // as a GatekeeperException.
                    refreshPortalApiToken(AuthTokenType.DATA_TABLE, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.DATA_TABLE]!!)
                    tempToken = liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)
                }

                // If the refresh still left no token, the method returns null without calling the
                // network.
                if (tempToken.isNullOrBlank()) {
                    return@withContext null
                }

                // The header reads the token from GlobalState again rather than using tempToken.
                // This method has no 401 retry: a 401 is handled like any other non-200 code and
                // yields null.
                val response = network.fetchDataTableDefinitions(
                    "Bearer ${liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)}",
                    page)

                // Only exactly 200 counts as success here, unlike the isSuccessful checks
                // elsewhere, so another 2xx code is logged and gives null.
                if (response.code() == 200) {
                    // The page sits in the body's data field; a missing body or data field also
                    // gives null.
                    dataTableDefinitions = response.body()?.data
                } else {
                    val error = response.errorBody()?.charStream()?.readText()
                    Utilities.logError(TAG, "getDataTableDefinitions - Error retrieving data - error: $error")
                    dataTableDefinitions = null
                }

                return@withContext dataTableDefinitions
            } catch (e: Throwable) {
                Utilities.logException(e)
                Utilities.logError(TAG, "getAllDataTableDefinitions error: {${e}.message}, {${e.cause?.message}}")
                // Every failure, including the !! scope lookup and network I/O errors, reaches
                // callers wrapped in GatekeeperException.
                throw GatekeeperException(e)
            }
        }
    }

    // Function to request the remote DataTable structure definition for one table
    suspend fun getDataTableDefinition(dataTableId: String): DataTable? {

        return withContext(ioDispatcher) {

            val liveGlobalState: GlobalState = GlobalState.getInstance()

            // First ensure that we have a token
            var tempToken = liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)

            try {
                var dataTable: DataTable?

                if (tempToken.isNullOrBlank()) {
                    // The !! throws if no DATA_TABLE scope is mapped; in this method the catch
                    // below turns that into null.
                    refreshPortalApiToken(AuthTokenType.DATA_TABLE, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.DATA_TABLE]!!)
                    tempToken = liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)
                }

                if (tempToken.isNullOrBlank()) {
                    return@withContext null
                }

                val response = network.fetchDataTableDefinition(
                    "Bearer ${liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)}",
                    dataTableId)

                // As with the definitions list, only a 200 counts as success, and a 401 is not
                // retried.
                if (response.code() == 200) {
                    dataTable = response.body()?.data
                } else {
                    val error = response.errorBody()?.charStream()?.readText()
                    Utilities.logError(TAG, "getDataTableDefinition - Error retrieving data - dataTableId: $dataTableId, error: $error")
                    dataTable = null
                }

                return@withContext dataTable
            } catch (e: Throwable) {
                Utilities.logException(e)
                Utilities.logError(TAG, "getAllDataTableDefinition error: " + e.message)
                // Unlike getDataTableDefinitions, this method swallows every exception and returns
                // null. A null result therefore stands for no token, an error code or a thrown
                // failure.
                return@withContext null
            }
        }
    }

    // Function to return the seed list for the given data table.
    // Valid data tables have been identified in the API earlier.
    suspend fun getSeedListForDataTable(dataTableId: String)
            : DataTableSeedList? {

        return withContext(ioDispatcher) {

            val liveGlobalState: GlobalState = GlobalState.getInstance()

            // First ensure that we have a token
            var tempToken = liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)

            try {
                var dataTableSeedList: DataTableSeedList?

                if (tempToken.isNullOrBlank()) {
                    refreshPortalApiToken(AuthTokenType.DATA_TABLE, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.DATA_TABLE]!!)
                    tempToken = liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)
                }

                if (tempToken.isNullOrBlank()) {
                    return@withContext null
                }

                // Attempt this call up to 3 times, refreshing the token after a 401
                var attemptCount: Int = 1

                // attemptCount starts at 1 and is raised after each 401, so the request is sent at
                // most three times. 401s on attempts 1, 2 and 3 raise it to 4, which ends the
                // loop. Each pass rebuilds the header from GlobalState, so the next attempt sends
                // the token the refresh just stored.
                do {
                    // Now make the fetch call for the seed list for the given table id
                    val response = network.fetchSeedListForDataTable(
                        "Bearer ${liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)}",
                        dataTableId)

                    if (response.isSuccessful) {
                        Log.i(TAG, "===== getSeedListForDataTable - have seed list for table $dataTableId with ${response.body()?.seeds?.size} seed files defined. ======")
                        // The seed list is the response body itself, with no data wrapper, unlike
                        // the definition and record calls.
                        dataTableSeedList = response.body()
                        break
                    } else if (response.code() == 401) {
                        // Unauthorized error. Refresh token and retry
                        Log.i(TAG, "====== getSeedListForDataTable - 401. AttemptCount: $attemptCount ======")
                        refreshPortalApiToken(AuthTokenType.DATA_TABLE, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.DATA_TABLE]!!)

                        // The refresh runs before this check, so even the third 401 triggers a
                        // refresh and leaves a new token in GlobalState for the next caller.
                        if (++attemptCount > 3) {
                            dataTableSeedList = null
                            break
                        }

                        // In a do-while, continue jumps to the condition, which is always true, so
                        // this just starts the next attempt.
                        continue
                    } else {
                        val error = response.errorBody()?.charStream()?.readText()
                        Utilities.logError(TAG, "getSeedListForDataTable - Error retrieving data: dataTable: $dataTableId, error: $error")
                        dataTableSeedList = null
                        break
                    }
                } while (true)

                return@withContext dataTableSeedList
            } catch (e: Throwable) {
                Utilities.logException(e)
                Utilities.logError(TAG, "getSeedListForDataTable error: " + e.message)
                throw GatekeeperException(e)
            }
        }
    }

    // Function to return the seed records of the given seed file for the given data table.
    // Valid data tables have been identified in the API earlier.
    suspend fun getSeedsForDataTable(dataTableId: String, seedFileId: String)
            : DataTableSeedFile? {

        return withContext(ioDispatcher) {

            val liveGlobalState: GlobalState = GlobalState.getInstance()

            // First ensure that we have a token
            var tempToken = liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)

            try {
                var seedFile: DataTableSeedFile?

                if (tempToken.isNullOrBlank()) {
                    refreshPortalApiToken(AuthTokenType.DATA_TABLE, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.DATA_TABLE]!!)
                    tempToken = liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)
                }

                if (tempToken.isNullOrBlank()) {
                    return@withContext null
                }

                // Attempt this call up to 3 times, refreshing the token after a 401
                var attemptCount: Int = 1

                // Same three-attempt 401 loop as the seed list call; attemptCount 4 ends it with a
                // null result.
                do {
                    // Now make the fetch call for the seed records now that we have the token
                    val tempAuth = "Bearer ${liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)}"
                    // Encode.forJava escapes control characters such as line breaks, so ids
                    // containing them stay on this one log line.
                    Log.i(TAG, Encode.forJava("fetchSeedRecordsForDataTable: table $dataTableId, seedFile $seedFileId"))

                    val response = network.fetchSeedRecordsForDataTable(
                        tempAuth,
                        dataTableId,
                        seedFileId
                        )

                    if (response.isSuccessful) {
                        Log.i(TAG, Encode.forJava("================ get seeds for table $dataTableId " +
                                "call done ==============") )
                        seedFile = response.body()
                        Log.i(TAG, "Have ${seedFile?.items?.size ?: 0} seed records.")
                        break
                    } else if (response.code() == 401) {
                        // Unauthorized error. Refresh token and retry
                        Log.i(TAG, "====== getSeedsForDataTable - 401. AttemptCount: $attemptCount ======")
                        refreshPortalApiToken(AuthTokenType.DATA_TABLE, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.DATA_TABLE]!!)

                        if (++attemptCount > 3) {
                            seedFile = null
                            break
                        }

                        continue
                    } else {
                        val error = response.errorBody()?.charStream()?.readText()
                        Utilities.logError(TAG, "getSeedsForDataTable - Error retrieving data: dataTable: $dataTableId, error: $error")
                        seedFile = null
                        break
                    }
                } while (true)

                return@withContext seedFile
            } catch (e: Throwable) {
                Utilities.logException(e)
                Utilities.logError(TAG, "getSeedsForDataTable error: " + e.message)
                throw GatekeeperException(e)
            }
        }
    }

    // Function to get the records for a data table
    // Must have knowledge of the data table previously
    // Returns the actual records
    suspend fun getRecordsForDataTable(dataTableId: String, continuationToken: String? = null)
            : DataTableDownloadPage<DataTableRecord>? {

        return withContext(ioDispatcher) {

            val liveGlobalState: GlobalState = GlobalState.getInstance()

            // First ensure that we have a token
            var tempToken = liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)

            try {
                if (tempToken.isNullOrBlank()) {
                    refreshPortalApiToken(AuthTokenType.DATA_TABLE, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.DATA_TABLE]!!)
                    tempToken = liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)
                }

                if (tempToken.isNullOrBlank()) {
                    return@withContext null
                }

                // Attempt this call up to 3 times, refreshing the token after a 401
                var attemptCount: Int = 1

                // Same three-attempt 401 loop. A success or an error code returns from inside the
                // loop, so only the third 401 reaches the code after it.
                do {
                    val tempAuth = "Bearer ${liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)}"
                    Log.i(TAG, Encode.forJava("calling fetchRecordsForDataTable: table $dataTableId"))

                    val response = network.fetchRecordsForDataTable(
                        tempAuth,
                        continuationToken,
                        dataTableId)

                    if (response.isSuccessful) {
                        Log.i(TAG, Encode.forJava("================ table record call done for $dataTableId ==============" ))
                        val recordList = response.body()?.data
                        // totalCount comes from the page, so this logs the count the page reports,
                        // not the number of records it holds.
                        Log.i(TAG, "================ Have page of ${recordList?.totalCount ?: 0} records ==============")
                        return@withContext recordList
                    } else if (response.code() == 401) {
                        // Unauthorized error. Refresh token and retry
                        Log.i(TAG, "====== fetchRecordsForDataTable - 401. AttemptCount: $attemptCount ======")
                        refreshPortalApiToken(AuthTokenType.DATA_TABLE, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.DATA_TABLE]!!)

                        if (++attemptCount > 3) {
                            break
                        }

                        continue
                    } else {
                        val error = response.errorBody()?.charStream()?.readText()
                        Utilities.logError(TAG, "fetchRecordsForDataTable - Error retrieving data: dataTable: $dataTableId, error: $error")
                        return@withContext null
                    }
                } while (true)   // Should not be here for any normal situation

                // Reached only by the break after the third 401. A null result therefore covers
                // repeated authorization failure, an error response and a missing token alike.
                return@withContext null
            } catch (e: Throwable) {
                Utilities.logException(e)
                Utilities.logError(TAG, "getRecordsForDataTable error: " + e.message)
                throw GatekeeperException(e)
            }
        }
    }

    // Function to get a single record for a data table
    // Must have knowledge of the data table previously
    // Returns the actual record
    suspend fun getRecordForDataTable(dataTableId: String, remoteItemId: String)
            : DataTableRecord? {

        return withContext(ioDispatcher) {

            val liveGlobalState: GlobalState = GlobalState.getInstance()

            // First ensure that we have a token
            var tempToken = liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)

            try {
                if (tempToken.isNullOrBlank()) {
                    refreshPortalApiToken(AuthTokenType.DATA_TABLE, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.DATA_TABLE]!!)
                    tempToken = liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)
                }

                if (tempToken.isNullOrBlank()) {
                    return@withContext null
                }

                // Attempt this call up to 3 times, refreshing the token after a 401
                var attemptCount: Int = 1

                // Same three-attempt 401 loop as the multi-record call; success and other error
                // codes return from inside it.
                do {
                    val tempAuth = "Bearer ${liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)}"
                    Log.i(TAG, Encode.forJava("calling fetchRecordForDataTable: table $dataTableId, remoteItemId: $remoteItemId"))

                    val response = network.fetchRecordForDataTable(
                        tempAuth,
                        dataTableId,
                        remoteItemId)

                    if (response.isSuccessful) {
                        Log.i(TAG,
                            Encode.forJava("================ table single record call done for table: $dataTableId, " +
                                    "remoteItemId: $remoteItemId ==============" ))
                        val remoteDataRecord = response.body()
                        Log.i(TAG, "================ Have remote record ${remoteDataRecord?.remoteId} ==============")
                        return@withContext remoteDataRecord
                    } else if (response.code() == 401) {
                        // Unauthorized error. Refresh token and retry
                        Log.i(TAG, "====== fetchRecordForDataTable - 401. AttemptCount: $attemptCount ======")
                        refreshPortalApiToken(AuthTokenType.DATA_TABLE, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.DATA_TABLE]!!)

                        if (++attemptCount > 3) {
                            break
                        }

                        continue
                    } else {
                        val error = response.errorBody()?.charStream()?.readText()
                        Utilities.logError(TAG, "fetchRecordForDataTable - Error retrieving data: dataTable: $dataTableId, remoteItemId: $remoteItemId, error: $error")
                        return@withContext null
                    }

                } while (true)       // Should not be here for any normal situation

                // Reached only after three 401 responses in a row.
                return@withContext null
            } catch (e: Throwable) {
                Utilities.logException(e)
                Utilities.logError(TAG, "getRecordForDataTable error: " + e.message)
                throw GatekeeperException(e)
            }
        }
    }

    // Function to get the delta records for a data table
    // Must have knowledge of the data table previously
    // Returns the actual records
    suspend fun getDeltasForDataTable(dataTableId: String,
                                      lastSyncWithRemoteUtc: String,
                                      continuationToken: DataTableContinuationToken
    ) : DataTableDownloadPage<DataTableRecord>? {

        return withContext(ioDispatcher) {

            val liveGlobalState: GlobalState = GlobalState.getInstance()

            // First ensure that we have a token
            var tempToken = liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)

            try {
                if (tempToken.isNullOrBlank()) {
                    refreshPortalApiToken(AuthTokenType.DATA_TABLE, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.DATA_TABLE]!!)
                    tempToken = liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)
                }

                if (tempToken.isNullOrBlank()) {
                    return@withContext null
                }

                // Attempt this call up to 3 times, refreshing the token after a 401
                var attemptCount: Int = 1

                // Same three-attempt 401 loop. In this method, a 409 is the only response code
                // that leaves by exception rather than by return.
                do {
                    val tempAuth = "Bearer ${liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)}"
                    Log.i(TAG, Encode.forJava("calling fetchDeltasForDataTable: table $dataTableId"))

                    val response = network.fetchDeltasForDataTable(
                        tempAuth,
                        dataTableId,
                        lastSyncWithRemoteUtc,
                        continuationToken)

                    if (response.isSuccessful) {
                        val recordList = response.body()?.data
                        Log.i(TAG, "====== getDeltasForDataTable $dataTableId attempt $attemptCount call done - have ${recordList?.pageSize} of ${recordList?.totalCount} records ======" )
                        return@withContext recordList
                    } else if (response.code() == 401) {
                        // Unauthorized error. Refresh token and retry
                        Log.i(TAG, Encode.forJava("====== fetchDeltasForDataTable $dataTableId - 401. AttemptCount: $attemptCount ======"))

                        refreshPortalApiToken(AuthTokenType.DATA_TABLE, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.DATA_TABLE]!!)

                        if (++attemptCount > 3) {
                            // Three 401s give null rather than an exception, so callers see the
                            // same result as for any error code other than 409.
                            return@withContext null
                        }

                        continue
                    } else if (response.code() == 409) {
                        // Status code 409 indicates that we need a full table reload
                        Log.i(TAG, Encode.forJava("====== fetchDeltasForDataTable $dataTableId - 409, needs full reload. AttemptCount: $attemptCount ======"))
                        // This GatekeeperException is thrown inside the try, so it is caught by
                        // the GatekeeperException clause below and rethrown unchanged. Its 409
                        // status therefore reaches the caller, which must then reload the whole
                        // table instead of applying deltas.
                        throw GatekeeperException("HTTP 409 during delta retrieve. Needs full reload", 409)
                    }
                    else {
                        val error = response.errorBody()?.charStream()?.readText()
                        Utilities.logError(TAG, "getDeltasForDataTable - Error retrieving delta data: dataTable: $dataTableId, error: $error")
                        return@withContext null
                    }
                } while (true)
                // Every pass returns, continues or throws, so the loop never ends here.
                @Suppress("UNREACHABLE_CODE")
                return@withContext null
            } catch (e: GatekeeperException) {
                // This clause must stay ahead of the Throwable clause. Otherwise the 409 would be
                // wrapped in a new GatekeeperException, and callers could no longer tell a
                // full-reload request from any other failure. Any other GatekeeperException raised
                // in the try also passes through here unwrapped.
                Utilities.logException(e)
                Utilities.logError(TAG, "getDeltasForDataTable $dataTableId error: " + e.message)

                // Throw along the 409 so that the calling code can deal with the reload requirements
                throw e
            } catch (e: Throwable) {
                Utilities.logException(e)
                Utilities.logError(TAG, "getDeltasForDataTable $dataTableId error: " + e.message)

                // Throw the generic Gatekeeper exception
                throw GatekeeperException(e)
            }
        }
    }

    // Function to send the insert for a table row for the given DataTable.
    // Returns the inserted remote DataTableRecord, or null if no token was available.
    // Throws a DataTablePortalException for an unsuccessful response.
    suspend fun addNewRemoteDataTableRecord(dataTableId: String,
                                            dataTableRecord: DataTableRecord,
                                            submissionId: String?): DataTableRecord? {

        return withContext(ioDispatcher) {

            val liveGlobalState: GlobalState = GlobalState.getInstance()

            // First ensure that we have a token
            var tempToken = liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)

            try {
                if (tempToken.isNullOrBlank()) {
                    refreshPortalApiToken(AuthTokenType.DATA_TABLE, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.DATA_TABLE]!!)
                    tempToken = liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)
                }

                if (tempToken.isNullOrBlank()) {
                    return@withContext null
                }

                var attemptCount: Int = 1
                // At most three sends: each 401 refreshes the token, and the third one breaks out
                // to the null return below.
                do {
                    // Now make the insert call now that we have the token
                    val tempAuth = "Bearer ${liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)}"
                    Log.i(TAG, Encode.forJava("calling addNewRemoteDataTableRecord: table $dataTableId"))

                    val response = network.addNewRecordForDataTable(
                        tempAuth,
                        dataTableId,
                        dataTableRecord.isOfflineRecord?.toString() ?: "false",
                        dataTableRecord.id,
                        submissionId,
                        dataTableRecord
                        )

                    if (response.isSuccessful) {
                        Log.i(TAG,"================ addNewRemoteDataTableRecord success ==============" )
                        val insertedRemoteResult = response.body()?.data
                        return@withContext insertedRemoteResult
                    } else if (response.code() == 401) {
                        // Unauthorized error. Refresh token and retry
                        Log.i(TAG, "====== addNewRemoteDataTableRecord - 401. AttemptCount: $attemptCount ======")
                        refreshPortalApiToken(AuthTokenType.DATA_TABLE, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.DATA_TABLE]!!)

                        if (++attemptCount > 3) {
                            break
                        }

                        continue
                    } else {
                        // The error body stream is consumed while building this message. HTTP
                        // header names are case-insensitive, which is why the item error id header
                        // below is matched after lowercasing both names.
                        val errorMessage = "addNewRemoteDataTableRecord unsuccessful - Response code: ${response.code()}, " +
                                "message: ${response.message()}, body: ${response.body()}, " +
                                " error: ${response.errorBody()?.charStream()?.readText()}"
                        Utilities.logError(TAG, errorMessage)

                        // Look up the item error id header, if present
                        val itemErrorId = response.headers().firstOrNull { header ->
                            header.first.lowercase() == "X-FFF-DataTable-ItemError-Id".lowercase()
                        }?.second

                        // Throw a DataTablePortalException so the caller can handle
                        // the status code and the item error id
                        throw DataTablePortalException(errorMessage, response.code(), itemErrorId)
                    }
                } while (true)

                // Reached only after three 401 responses in a row. So null from this method also
                // means repeated authorization failure, not just a missing token.
                return@withContext null
            } catch (e: DataTablePortalException) {
                // The DataTablePortalException thrown for a response that is neither 2xx nor 401
                // is caught here and rethrown as is, so its status code and item error id reach
                // the caller. This clause has to come before the Throwable clause, which would
                // wrap it in a GatekeeperException and lose both.
                val errorMessage = "addNewRemoteDataTableRecord DataTablePortalException: ${e.message}, " +
                        "statusCode: ${e.statusCode}, itemErrorId: ${e.dataTableItemErrorId}"

                Log.e(TAG, errorMessage)
                Utilities.logError(TAG, errorMessage)

                // Now throw the exception on for the caller to manage
                throw e
            } catch (e: Throwable) {
                val errorMessage = "addNewRemoteDataTableRecord error: ${e.message}"
                Log.e(TAG, errorMessage)

                Utilities.logException(e)
                Utilities.logError(TAG, errorMessage)

                // Throw the generic Gatekeeper exception
                throw GatekeeperException(e)
            }
        }
    }

    // Function to send the update for a table row for the given DataTable.
    // Returns the updated remote DataTableRecord, or null if no token was available.
    // Throws a DataTablePortalException for an unsuccessful response.
    suspend fun updateRemoteDataTableRecord(dataTableId: String, dataTableRecord: DataTableRecord, submissionId: String?): DataTableRecord? {

        return withContext(ioDispatcher) {

            val liveGlobalState: GlobalState = GlobalState.getInstance()

            // First ensure that we have a token
            var tempToken = liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)

            try {
                if (tempToken.isNullOrBlank()) {
                    refreshPortalApiToken(AuthTokenType.DATA_TABLE, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.DATA_TABLE]!!)
                    tempToken = liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)
                }

                if (tempToken.isNullOrBlank()) {
                    return@withContext null
                }

                var attemptCount: Int = 1
                // Same three-send 401 loop as the insert call.
                do {
                    val tempAuth = "Bearer ${liveGlobalState.getPortalApiToken(AuthTokenType.DATA_TABLE)}"
                    Log.i(TAG, Encode.forJava("calling updateRemoteDataTableRecord: table $dataTableId"))

                    // Now call to make the data update to remote
                    val response = network.updateRecordForDataTable(
                        tempAuth,
                        dataTableId,
                        dataTableRecord.isOfflineRecord?.toString() ?: "false",
                        dataTableRecord.id,
                        submissionId,
                        dataTableRecord)

                    if (response.isSuccessful) {
                        Log.i(TAG,"================ updateRemoteDataTableRecord success ==============" )
                        val updatedRemoteResult = response.body()?.data
                        return@withContext updatedRemoteResult
                    } else if (response.code() == 401) {
                        // Unauthorized error. Refresh token and retry
                        Log.i(TAG, "====== updateRemoteDataTableRecord - 401. AttemptCount: $attemptCount ======")
                        refreshPortalApiToken(AuthTokenType.DATA_TABLE, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.DATA_TABLE]!!)

                        if (++attemptCount > 3) {
                            break
                        }

                        continue
                    } else {
                        val errorMessage = "updateRemoteDataTableRecord unsuccessful - Response code: ${response.code()}, " +
                            "message: ${response.message()}, body: ${response.body()}, " +
                            " error: ${response.errorBody()?.charStream()?.readText()}"
                        Log.e(TAG, errorMessage)

                        // Look up the item error id header, if present
                        val itemErrorId = response.headers().firstOrNull { header ->
                            header.first.lowercase() == "X-FFF-DataTable-ItemError-Id".lowercase()
                        }?.second

                        // Throw a DataTablePortalException so the caller can handle
                        // the status code and the item error id
                        throw DataTablePortalException(errorMessage, response.code(), itemErrorId)
                    }
                } while (true)

                // Reached only after three 401 responses in a row, so null also means repeated
                // authorization failure.
                return@withContext null
            } catch (e: DataTablePortalException) {
                // As in the insert call, this clause must precede the Throwable clause so the
                // status code and item error id survive to the caller.
                val errorMessage = "updateRemoteDataTableRecord DataTablePortalException: ${e.message}, " +
                        "statusCode: ${e.statusCode}, itemErrorId: ${e.dataTableItemErrorId}"

                Log.e(TAG, errorMessage)
                Utilities.logError(TAG, errorMessage)

                // Now throw the exception on for the caller to manage
                throw e
            } catch (e: Throwable) {
                Utilities.logException(e)
                Utilities.logError(TAG, "updateRemoteDataTableRecord error: " + e.message)

                // Throw the generic Gatekeeper exception
                throw GatekeeperException(e)
            }
        }
    }

    // Function to send all asset tracking user events, such as
    // LocationCheckin, LocationCheckout, etc
    // Response will always be of type PortalApiAssetTrackerResponse
    suspend fun sendAssetTrackingUserEvent(assetEvent: AssetEvent)
    : Response<PortalApiAssetTrackerResponse> {

        return withContext(ioDispatcher) {

            val liveGlobalState: GlobalState = GlobalState.getInstance()

            // Ensure we have a valid Location Events token
            if (liveGlobalState.getPortalApiToken(AuthTokenType.LOCATION_EVENT).isNullOrBlank()) {
                // Unlike the DataTable calls, there is no early return when the token is still
                // blank after this refresh. The request is sent anyway, and a 401 feeds the retry
                // loop below. The !! throws outside any try here, so a missing LOCATION_EVENT
                // scope propagates to the caller.
                refreshPortalApiToken(AuthTokenType.LOCATION_EVENT, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.LOCATION_EVENT]!!)
            }

            var attemptCount: Int = 1
            // lateinit holds because every pass assigns response before any break or continue, and
            // an unsupported event type throws before the return.
            lateinit var response: Response<PortalApiAssetTrackerResponse>
            do {
                val tempAuth = "Bearer ${liveGlobalState.getPortalApiToken(AuthTokenType.LOCATION_EVENT)}"

                // Event types outside the listed ones throw GatekeeperException. This method has
                // no try, so that exception and any network exception reach the caller unwrapped.
                response = when (assetEvent.eventType) {
                    AssetEventType.CHECK_IN -> network.locationCheckIn(tempAuth, assetEvent)

                    AssetEventType.CHECK_OUT -> {
                        network.locationCheckOut(tempAuth, assetEvent)
                    }

                    AssetEventType.BREAK_START, AssetEventType.BREAK_END,
                    AssetEventType.FORM_ACTION, AssetEventType.LOCATION_UPDATE -> {
                        network.userEvent(tempAuth, assetEvent)
                    }
                    else -> throw GatekeeperException("sendAssetTrackingUserEvent - Unsupported AssetEventType: ${assetEvent.eventType}")
                }

                // Any non-401 response, failing codes included, is returned to the caller
                // untouched. After three 401s, the last 401 response is returned.
                if (response.code() == 401) {
                    Log.i(TAG, "sendAssetTrackingUserEvent - 401 Unauthorized. Refreshing token and retrying. Attempt: $attemptCount")
                    refreshPortalApiToken(AuthTokenType.LOCATION_EVENT, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.LOCATION_EVENT]!!)

                    if (++attemptCount > 3) {
                        break
                    }

                    continue
                } else {
                    break
                }
            } while (true)

            return@withContext response
        }
    }

    // Function to send a batch of asset tracking user events, such as
    // LocationCheckin, LocationCheckout, etc
    // Response will always be of type PortalApiAssetTrackerResponse
    suspend fun sendAssetTrackingUserEventBatch(assetEvents: List<AssetEvent>): Response<PortalApiAssetTrackerResponse> {

        return withContext(ioDispatcher) {
            val liveGlobalState: GlobalState = GlobalState.getInstance()

            // Ensure we have a valid Location Events token
            if (liveGlobalState.getPortalApiToken(AuthTokenType.LOCATION_EVENT).isNullOrBlank()) {
                refreshPortalApiToken(AuthTokenType.LOCATION_EVENT, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.LOCATION_EVENT]!!)
            }

            var attemptCount: Int = 1
            // No initializer is needed, because the do body assigns response on every pass before
            // the loop can exit.
            var response: Response<PortalApiAssetTrackerResponse>
            do {
                val tempAuth = "Bearer ${liveGlobalState.getPortalApiToken(AuthTokenType.LOCATION_EVENT)}"

                // The whole list goes in one AssetEvents request, so on a 401 retry every event is
                // sent again together.
                response = network.locationBatch(tempAuth, AssetEvents(assetEvents))

                // As in the single-event call, any non-401 response ends the loop and is returned
                // to the caller. Three 401s return the last 401 response.
                if (response.code() == 401) {
                    Log.i(TAG, "sendAssetTrackingUserEventBatch - 401 Unauthorized. Refreshing token and retrying. Attempt: $attemptCount")
                    refreshPortalApiToken(AuthTokenType.LOCATION_EVENT, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.LOCATION_EVENT]!!)

                    if (++attemptCount > 3) {
                        break
                    }

                    continue
                } else {
                    break
                }

            } while (true)

            return@withContext response
        }
    }

    // Function to send one photo for AI insights. The response is returned as is; a 401 refreshes
    // the AI token and retries, at most 3 attempts.
    suspend fun analyzePhoto(request: AiPhotoInsightsRequest): Response<AiPhotoInsightsResponse> =
        callWithAiVisionToken("analyzePhoto") { auth -> network.aiPhotoInsights(auth, request) }

    // Function to send one label image for AI field extraction. The response is returned as is; a
    // 401 refreshes the AI token and retries, at most 3 attempts.
    suspend fun aiVisionExtract(request: AiVisionExtractRequest): Response<AiVisionExtractResponse> =
        callWithAiVisionToken("aiVisionExtract") { auth -> network.aiVisionExtract(auth, request) }

    // The AI calls share one token: fetched when blank, refreshed on each 401, at most 3 attempts.
    private suspend fun <T> callWithAiVisionToken(name: String, call: suspend (String) -> Response<T>): Response<T> {

        return withContext(ioDispatcher) {
            val liveGlobalState: GlobalState = GlobalState.getInstance()

            // Ensure we have a valid AI token
            if (liveGlobalState.getPortalApiToken(AuthTokenType.AI_VISION).isNullOrBlank()) {
                refreshPortalApiToken(AuthTokenType.AI_VISION, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.AI_VISION]!!)
            }

            var attemptCount: Int = 1
            var response: Response<T>
            do {
                response = call("Bearer ${liveGlobalState.getPortalApiToken(AuthTokenType.AI_VISION)}")

                if (response.code() == 401) {
                    Log.i(TAG, "$name - 401 Unauthorized. Refreshing token and retrying. Attempt: $attemptCount")
                    refreshPortalApiToken(AuthTokenType.AI_VISION, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.AI_VISION]!!)

                    if (++attemptCount > 3) {
                        break
                    }

                    continue
                } else {
                    break
                }
            } while (true)

            return@withContext response
        }
    }
}
