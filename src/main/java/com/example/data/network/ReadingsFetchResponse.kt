/*
 * Fetch reply body; readings defaults to an empty list when absent.
 */
package com.example.data.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReadingsFetchResponse(
    val readings: List<ReadingSyncDto> = emptyList()
)
