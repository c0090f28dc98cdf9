/*
 * Moshi adapter for RefreshTokenRequest as a one-field object such as {"refreshToken": "…"}.
 * fromJson walks the object's names against options and fills the single field. toJson writes that
 * field back; AuthInterceptor uses this path to build the refresh body.
 */
package com.example.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RefreshTokenRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RefreshTokenRequest>() {


    /**
     * Index 0 of these options is what selectName returns for "refreshToken".
     */
    private val options: JsonReader.Options = JsonReader.Options.of("refreshToken")


    /**
     * Reads and writes the token value; a JSON null makes it return null, which fromJson rejects.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "refreshToken")

    /**
     * Capacity 41 = 21 + 19 + 1 characters, so the builder never grows.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("RefreshTokenRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): RefreshTokenRequest {
        var refreshToken: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the option's index, or -1 for any other name.
            when (reader.selectName(this.options)) {
                -1 -> {

                    // Unknown names are skipped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null throws rather than producing a null String.
                0 -> refreshToken = this.stringAdapter.fromJson(reader) ?: throw
                        // If the key appears more than once, the last value wins, because the
                        // variable is overwritten.
                        Util.unexpectedNull("refreshToken", "refreshToken", reader)


                else -> Unit
            }
        }
        // The object is closed before the request is built, so the reader stands after it even
        // when a throw follows.
        reader.endObject()
        // An absent field throws here, after the whole object has been consumed.
        return RefreshTokenRequest(
            refreshToken = refreshToken ?: throw Util.missingProperty("refreshToken",
                "refreshToken", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: RefreshTokenRequest?) {
        if (value_ == null) {
            // This adapter does not accept null; only a nullSafe wrapper would write JSON null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("refreshToken")
        stringAdapter.toJson(writer, value_.refreshToken)
        writer.endObject()
    }
}
