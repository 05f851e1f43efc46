/*
 * Converts SyncResponse to and from JSON with Moshi. fromJson reads four optional keys, keeping
 * explicit JSON nulls, and clears one bit in mask0 for each key found. If all four were seen, the
 * plain constructor runs; otherwise a reflected synthetic constructor, cached in constructorRef,
 * applies the null defaults for the rest. toJson writes every key, even when its value is null.
 */
package com.example.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SyncResponseJsonAdapter(moshi: Moshi) : JsonAdapter<SyncResponse>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "status",
        "inserted",
        "accepted",
        "message"
    )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "status")

    /**
     * javaObjectType asks for a boxed Integer, so a JSON null yields null rather than failing as a
     * primitive int would.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "inserted")

    override fun toString(): String = "GeneratedJsonAdapter(SyncResponse)"

    @Volatile
    private var constructorRef: Constructor<SyncResponse>? = null

    override fun fromJson(reader: JsonReader): SyncResponse? {
        var status: String? = null
        var inserted: Int? = null
        var accepted: Int? = null
        var message: String? = null
        // Each cleared bit marks a property that was present in the JSON.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // Bits: status 1, inserted 2, accepted 4, message 8; unknown keys are skipped.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    status = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    inserted = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    accepted = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
            }
        }
        reader.endObject()

        // All four bits cleared gives -1 and 15.inv(), which is -16.
        if (mask0 == -16) {
            return SyncResponse(status, inserted, accepted, message)
        }

        // Missing properties: use the synthetic constructor that applies the defaults.
        val localConstructor = constructorRef ?: SyncResponse::class.java.getDeclaredConstructor(
            String::class.java,
            Int::class.javaObjectType,
            Int::class.javaObjectType,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also {
            constructorRef = it
        }

        // Set bits mean absent: with only status and message present, mask0 is -1 and 9.inv() =
        // -10, so bits 2 and 4 leave inserted and accepted at their default null.
        return localConstructor.newInstance(status, inserted, accepted, message, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: SyncResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Null fields appear as JSON null only if the writer serializes nulls; otherwise the name
        // and value are dropped.
        writer.beginObject()
        writer.name("status")
        nullableStringAdapter.toJson(writer, value_.status)
        writer.name("inserted")
        nullableIntAdapter.toJson(writer, value_.inserted)
        writer.name("accepted")
        nullableIntAdapter.toJson(writer, value_.accepted)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
