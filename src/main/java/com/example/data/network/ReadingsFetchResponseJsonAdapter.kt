/*
 * Converts ReadingsFetchResponse to and from JSON with Moshi. fromJson walks the object's keys,
 * reads readings through a list adapter, and records in a bitmask whether the key appeared. When
 * it appeared, the plain constructor is used; otherwise a cached synthetic constructor fills in
 * the empty-list default. toJson always writes the single readings key.
 */
package com.example.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ReadingsFetchResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ReadingsFetchResponse>() {

    private val options: JsonReader.Options = JsonReader.Options.of("readings")

    private val listOfReadingSyncDtoAdapter: JsonAdapter<List<ReadingSyncDto>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, ReadingSyncDto::class.java),
            emptySet(),
            "readings"
        )

    override fun toString(): String = "GeneratedJsonAdapter(ReadingsFetchResponse)"

    /**
     * Holds the synthetic defaults constructor, looked up by reflection on first need and reused
     * afterwards.
     */
    @Volatile
    private var constructorRef: Constructor<ReadingsFetchResponse>? = null

    override fun fromJson(reader: JsonReader): ReadingsFetchResponse? {
        var readings: List<ReadingSyncDto>? = null
        // Each cleared bit marks a property that was present in the JSON.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys give -1 and are skipped with their values, so extra server fields do
            // not fail parsing. An explicit null readings throws rather than falling back to the
            // default.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    readings = listOfReadingSyncDtoAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("readings", "readings", reader)
                    mask0 = mask0 and 1.inv()
                }
            }
        }
        reader.endObject()

        // -1 with bit 0 cleared is -2, meaning readings was present.
        if (mask0 == -2) {
            return ReadingsFetchResponse(readings as List<ReadingSyncDto>)
        }

        // Missing properties: use the synthetic constructor that applies the defaults.
        val localConstructor = constructorRef ?: ReadingsFetchResponse::class.java.getDeclaredConstructor(
            List::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also {
            constructorRef = it
        }

        // Here mask0 is still -1, so bit 0 tells the constructor to use emptyList() and to ignore
        // the null readings argument.
        return localConstructor.newInstance(readings, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: ReadingsFetchResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("readings")
        listOfReadingSyncDtoAdapter.toJson(writer, value_.readings)
        writer.endObject()
    }
}
