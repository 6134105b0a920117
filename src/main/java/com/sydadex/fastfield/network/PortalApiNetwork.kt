/*
 * Declares the portal's HTTP endpoints as Retrofit suspend functions and keeps one shared service
 * for them. Callers reach the service through portalNetworkService, which builds it from
 * getPortalBaseUrl() on first use and rebuilds it under a lock whenever that URL changes. Every
 * endpoint except the token request takes the Authorization value as a parameter. Each one returns
 * a Retrofit Response, so HTTP error statuses come back as values for the caller to check rather
 * than as exceptions.
 */
package com.sydadex.fastfield.network

import com.sydadex.fastfield.model.DataTable
import com.sydadex.fastfield.model.DataTableContinuationToken
import com.sydadex.fastfield.model.DataTableDownloadDataMultiple
import com.sydadex.fastfield.model.DataTablePortalData
import com.sydadex.fastfield.model.DataTableRecord
import com.sydadex.fastfield.model.DataTableSeedFile
import com.sydadex.fastfield.model.DataTableSeedList
import com.sydadex.fastfield.model.PortalApiAuthToken
import com.sydadex.fastfield.model.assettracker.AssetEvent
import com.sydadex.fastfield.model.assettracker.AssetEvents
import com.sydadex.fastfield.model.assettracker.PortalApiAssetTrackerResponse
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.Utilities
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface PortalApiNetwork {

    /**
     * Sends fields as a form-encoded body; Retrofit leaves out the X-FFF-API-AUTH-CONTEXT header
     * when authContext is null.
     */
    @FormUrlEncoded
    @POST("fffapi/auth/token?api-version=v1")
    suspend fun fetchPortalApiToken(
        @Header("X-FFF-API-AUTH-CONTEXT") authContext: String?,
        @FieldMap fields: Map<String, String>
    ): Response<PortalApiAuthToken>

    /**
     * Page size is fixed at 1000 in the path, and callers step through the results by changing
     * page.
     */
    @GET("fffapi/datatables?api-version=v1&pageSize=1000")
    suspend fun fetchDataTableDefinitions(
        @Header("Authorization") auth: String,
        @Query("page") page: Int
    ): Response<DataTableDownloadDataMultiple<DataTable>>

    @GET("fffapi/datatables/{dataTableId}?api-version=v1")
    suspend fun fetchDataTableDefinition(
        @Header("Authorization") auth: String,
        @Path("dataTableId") dataTableId: String
    ): Response<DataTablePortalData<DataTable>>

    /**
     * This endpoint pages with a continuation token sent as a header instead of a page number; the
     * default null leaves the header out.
     */
    @GET("fffapi/datatables/{dataTableId}/items?api-version=v1&pageSize=1000")
    suspend fun fetchRecordsForDataTable(
        @Header("Authorization") auth: String,
        @Header("x-fff-continuation-token") continuationToken: String? = null,
        @Path("dataTableId") dataTableId: String
    ): Response<DataTableDownloadDataMultiple<DataTableRecord>>

    @GET("fffapi/datatables/{dataTableId}/items/{itemId}?api-version=v1")
    suspend fun fetchRecordForDataTable(
        @Header("Authorization") auth: String,
        @Path("dataTableId") dataTableId: String,
        @Path("itemId") remoteItemId: String
    ): Response<DataTableRecord>

    /**
     * Returns records changed since lastSyncWithRemote. Unlike the other reads it is a POST, and
     * the continuation token travels in the JSON body.
     */
    @POST("fffapi/datatables/{dataTableId}/delta?api-version=v1&pageSize=1000")
    suspend fun fetchDeltasForDataTable(
        @Header("Authorization") auth: String,
        @Path("dataTableId") dataTableId: String,
        @Query("since") lastSyncWithRemote: String,
        @Body continuationToken: DataTableContinuationToken
    ): Response<DataTableDownloadDataMultiple<DataTableRecord>>

    @GET("fffapi/datatables/{dataTableId}/seeds?api-version=v1")
    suspend fun fetchSeedListForDataTable(
        @Header("Authorization") auth: String,
        @Path("dataTableId") dataTableId: String
    ): Response<DataTableSeedList>

    @GET("fffapi/datatables/{dataTableId}/seeds/{seedId}?api-version=v1")
    suspend fun fetchSeedRecordsForDataTable(
        @Header("Authorization") auth: String,
        @Path("dataTableId") dataTableId: String,
        @Path("seedId") seedId: String
    ): Response<DataTableSeedFile>

    /**
     * isOfflineRecord is passed as a string, and Retrofit leaves a null sourceReferenceId out of
     * the query.
     */
    @POST("fffapi/datatables/{dataTableId}/items?api-version=v1&sourceType=Submission")
    suspend fun addNewRecordForDataTable(
        @Header("Authorization") auth: String,
        @Path("dataTableId") dataTableId: String,
        @Query("isOfflineRecord") isOfflineRecord: String,
        @Query("deviceItemId") deviceItemId: String,
        @Query("sourceReferenceId") sourceReferenceId: String?,
        @Body dataTableRecord: DataTableRecord
    ): Response<DataTablePortalData<DataTableRecord>>

    /**
     * Uses the same path and query parameters as addNewRecordForDataTable and differs only in
     * using the PUT method.
     */
    @PUT("fffapi/datatables/{dataTableId}/items?api-version=v1&sourceType=Submission")
    suspend fun updateRecordForDataTable(
        @Header("Authorization") auth: String,
        @Path("dataTableId") dataTableId: String,
        @Query("isOfflineRecord") isOfflineRecord: String,
        @Query("deviceItemId") deviceItemId: String,
        @Query("sourceReferenceId") sourceReferenceId: String?,
        @Body dataTableRecord: DataTableRecord
    ): Response<DataTablePortalData<DataTableRecord>>

    @POST("fffapi/locations/user-events?api-version=v1")
    suspend fun userEvent(
        @Header("Authorization") auth: String,
        @Body assetEvent: AssetEvent
    ): Response<PortalApiAssetTrackerResponse>


    @POST("fffapi/intelligence/vision/extract?api-version=v1")
    suspend fun aiVisionExtract(
        @Header("Authorization") auth: String,
        @Body request: AiVisionExtractRequest,
    ): Response<AiVisionExtractResponse>

    @POST("fffapi/intelligence/vision/insights?api-version=v1")
    suspend fun aiPhotoInsights(
        @Header("Authorization") auth: String,
        @Body request: AiPhotoInsightsRequest,
    ): Response<AiPhotoInsightsResponse>

    /**
     * Check-in and check-out post the same AssetEvent body as userEvent, each to its own sub-path,
     * while locationBatch sends an AssetEvents body to the batch sub-path.
     */
    @POST("fffapi/locations/user-events/check-ins?api-version=v1")
    suspend fun locationCheckIn(
        @Header("Authorization") auth: String,
        @Body assetEvent: AssetEvent
    ): Response<PortalApiAssetTrackerResponse>

    @POST("fffapi/locations/user-events/check-outs?api-version=v1")
    suspend fun locationCheckOut(
        @Header("Authorization") auth: String,
        @Body assetEvent: AssetEvent
    ): Response<PortalApiAssetTrackerResponse>

    @POST("fffapi/locations/user-events/batch?api-version=v1")
    suspend fun locationBatch(
        @Header("Authorization") auth: String,
        @Body assetEvents: AssetEvents
    ): Response<PortalApiAssetTrackerResponse>
}

 /**
  * Built on first access and built again when the base URL changes (the server-URL setting changes
  * at run time, e.g. for a trial sign-up), so calls always go to the current server.
  */
 private var service: PortalApiNetwork? = null
 /**
  * Holds the normalized URL the cached service was built with; portalNetworkService compares it
  * with the current URL on every access.
  */
 private var serviceBaseUrl: String? = null

 /**
  * Builds a new OkHttp client and Retrofit service for one base URL; each rebuild creates a new
  * client rather than reusing the previous one.
  */
 private fun buildService(baseUrl: String): PortalApiNetwork {
        val loggingInterceptor = HttpLoggingInterceptor()

        //set your desired log level
        loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE //no logging by default, but turn it on if you need it….

        // Application interceptors run in the order they were added, so the logging interceptor
        // sees each request before SessionTokenInterceptor does. Connecting is capped at 1 minute,
        // while reads and writes may each take up to 30 minutes.
        val okHttpClient = OkHttpClient()
            .newBuilder()
            .addInterceptor(loggingInterceptor)
            .addInterceptor(SessionTokenInterceptor)
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(30, TimeUnit.MINUTES)
            .writeTimeout(30, TimeUnit.MINUTES)
            .build()

        // Uses the Moshi instance held by GlobalState, so JSON conversion follows however that
        // instance is configured.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(GlobalState.getInstance().moshi))
            .build()
            .create(PortalApiNetwork::class.java)
    }

    val portalNetworkService: PortalApiNetwork
        get() = synchronized(PortalApiNetwork::class.java) {
            val baseUrl = getPortalBaseUrl()
            // The comparison uses the normalized URL, so changing the setting to the same value
            // with a trailing slash produces the same string and keeps the existing service.
            if (service == null || baseUrl != serviceBaseUrl) {
                service = buildService(baseUrl)
                serviceBaseUrl = baseUrl
            }
            service!!
        }

    /**
     * Retrofit requires a base URL that ends in "/", so one is appended when it is missing. A
     * setting that Utilities.stringIsBlank judges blank falls back to the fixed default host.
     */
    fun getPortalBaseUrl(): String {
        return if (!Utilities.stringIsBlank(GlobalState.getInstance().prodUrl)) {
            if (GlobalState.getInstance().prodUrl.endsWith("/")) {
                GlobalState.getInstance().prodUrl
            } else {
                GlobalState.getInstance().prodUrl + "/"
            }
        } else {
            "https://mmgatekeeper.azurewebsites.net/"
        }
    }
