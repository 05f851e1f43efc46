/*
 * Converts SyncBatchPayload to and from JSON with Moshi. fromJson collects each of the four keys
 * into nullable locals, then builds the payload only if every one was seen, so all fields are
 * required and none has a default. One shared string adapter serves the three text fields. toJson
 * writes all four keys in declaration order.
 */
package com.example.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SyncBatchPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<SyncBatchPayload>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "client_id",
        "app_version",
        "device_model",
        "readings"
    )

    /**
     * Obtained once with client_id as the reported name, yet reused for app_version and
     * device_model.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "client_id")

    private val listOfReadingSyncDtoAdapter: JsonAdapter<List<ReadingSyncDto>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, ReadingSyncDto::class.java),
            emptySet(),
            "readings"
        )

    override fun toString(): String = "GeneratedJsonAdapter(SyncBatchPayload)"

    /**
     * Never returns null: any missing or null required field throws instead.
     */
    override fun fromJson(reader: JsonReader): SyncBatchPayload {
        var client_id: String? = null
        var app_version: String? = null
        var device_model: String? = null
        var readings: List<ReadingSyncDto>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for an unknown key, whose name
            // and value are skipped; a repeated key overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null here throws unexpectedNull, which is distinct from the key being
                    // absent; an absent key is reported later by missingProperty.
                    client_id = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("client_id", "client_id", reader)
                }
                1 -> {
                    app_version = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("app_version", "app_version", reader)
                }
                2 -> {
                    device_model = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("device_model", "device_model", reader)
                }
                3 -> {
                    readings = listOfReadingSyncDtoAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("readings", "readings", reader)
                }
            }
        }
        reader.endObject()

        // Checks run in field order, so with both client_id and readings missing the error names
        // client_id.
        return SyncBatchPayload(
            client_id = client_id ?: throw Util.missingProperty("client_id", "client_id", reader),
            app_version = app_version ?: throw Util.missingProperty("app_version", "app_version", reader),
            device_model = device_model ?: throw Util.missingProperty("device_model", "device_model", reader),
            readings = readings ?: throw Util.missingProperty("readings", "readings", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: SyncBatchPayload?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("client_id")
        stringAdapter.toJson(writer, value_.client_id)
        writer.name("app_version")
        stringAdapter.toJson(writer, value_.app_version)
        writer.name("device_model")
        stringAdapter.toJson(writer, value_.device_model)
        writer.name("readings")
        listOfReadingSyncDtoAdapter.toJson(writer, value_.readings)
        writer.endObject()
    }
}
