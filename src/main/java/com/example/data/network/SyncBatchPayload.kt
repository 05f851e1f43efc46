/*
 * Upload body: client identity, app version, device model and the readings batch to send.
 */
package com.example.data.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncBatchPayload(
    val client_id: String,
    val app_version: String,
    val device_model: String,
    val readings: List<ReadingSyncDto>
)
