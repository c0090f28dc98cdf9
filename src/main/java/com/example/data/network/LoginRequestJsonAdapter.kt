/*
 * Reads and writes LoginRequest as a JSON object through Moshi, using one String adapter for both
 * fields. fromJson accepts email and password in any order and skips unknown keys. It fails if
 * either key is missing or holds null, and a repeated key keeps its last value. toJson writes both
 * keys in a fixed order.
 */
package com.example.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class LoginRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LoginRequest>() {


    private val options: JsonReader.Options = JsonReader.Options.of("email", "password")


    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "email")

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("LoginRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): LoginRequest {
        var email: String? = null
        var password: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {

                    // An unknown key needs both its name and its value skipped, so the reader
                    // stays positioned at the next entry.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> email = this.stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("email", "email", reader)
                1 -> password = this.stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("password", "password", reader)


                else -> Unit
            }
        }
        reader.endObject()
        // An absent key leaves its local variable null, and that is reported here rather than
        // inside the loop, so key order in the input does not matter.
        return LoginRequest(
            email = email ?: throw Util.missingProperty("email", "email", reader),
            password = password ?: throw Util.missingProperty("password", "password", reader),
        )
    }

    /**
     * Throws on null instead of writing JSON null; callers that need nullable output wrap this
     * adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: LoginRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.name("password")
        stringAdapter.toJson(writer, value_.password)
        writer.endObject()
    }
}
