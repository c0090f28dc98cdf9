/*
 * Moshi adapter that maps RefreshResponseData to and from a JSON object with one key. fromJson
 * ignores every key except accessToken and throws if that key is absent or null, so a response
 * without a token never yields an object. toJson writes the single key back.
 */
package com.example.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RefreshResponseDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RefreshResponseData>() {


    /**
     * Index 0 in this table corresponds to the accessToken branch in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("accessToken")


    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "accessToken")

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("RefreshResponseData").append(')')
    }

    override fun fromJson(reader: JsonReader): RefreshResponseData {
        var accessToken: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {

                    reader.skipName()
                    reader.skipValue()
                }
                // A duplicate key overwrites the earlier value, so only the last one is kept.
                0 -> accessToken = this.stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("accessToken", "accessToken", reader)


                else -> Unit
            }
        }
        reader.endObject()
        return RefreshResponseData(
            accessToken = accessToken ?: throw Util.missingProperty("accessToken",
                "accessToken", reader),
        )
    }

    /**
     * A null value throws here; writing JSON null requires wrapping this adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: RefreshResponseData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("accessToken")
        stringAdapter.toJson(writer, value_.accessToken)
        writer.endObject()
    }
}
