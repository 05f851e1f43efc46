/*
 * Retrofit calls for uploading a batch and fetching readings; @Url replaces the base URL on each
 * call, and Response leaves status checks to callers.
 */
package com.example.data.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface TelemetryApiService {

    @POST
    suspend fun syncBatch(
        @Url fullEndpointUrl: String,
        @Body payload: SyncBatchPayload
    ): Response<SyncResponse>

    @GET
    suspend fun fetchReadings(
        @Url fullEndpointUrl: String
    ): Response<ReadingsFetchResponse>
}
