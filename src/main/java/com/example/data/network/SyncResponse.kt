/*
 * Sync reply; every field is optional and nullable, defaulting to null when absent.
 */
package com.example.data.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncResponse(
    val status: String? = null,
    val inserted: Int? = null,
    val accepted: Int? = null,
    val message: String? = null
)
