/*
 * Reads and writes ApiResponse through Moshi by handing each field to an adapter built from the
 * given Moshi instance, with the adapter for data chosen by the single type argument supplied for
 * T. fromJson gathers the fields into locals and tracks in a bitmask which optional fields
 * appeared. It then builds the object with the primary constructor or with a defaults constructor
 * that is looked up once and cached. toJson writes all three names, in a fixed order.
 */
package com.example.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.lang.reflect.Type
import kotlin.collections.emptySet

class ApiResponseJsonAdapter<T> : JsonAdapter<ApiResponse<T>> {
    /**
     * The option indexes 0, 1 and 2 match the when branches in fromJson, so reordering these names
     * changes which local receives which value.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("success", "data", "error")
    private val booleanAdapter: JsonAdapter<Boolean>
    private val nullableTNullableAnyAdapter: JsonAdapter<T?>
    private val nullableStringAdapter: JsonAdapter<String?>

    /**
     * Two threads may both look this constructor up, but each stores an equal result.
     */
    @Volatile
    private var constructorRef: Constructor<ApiResponse<T>>? = null

    constructor(moshi: Moshi, types: Array<Type>) {
        // For ApiResponse<UserDto>, types holds exactly one entry, UserDto; any other count fails
        // here, before any adapter is built.
        require(types.size == 1) {
            "TypeVariable mismatch: Expecting 1 type for generic type variables [T], but received ${types.size}"
        }

        booleanAdapter = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "success")
        nullableTNullableAnyAdapter = moshi.adapter(types[0], emptySet(), "data")
        nullableStringAdapter = moshi.adapter(String::class.java, emptySet(), "error")
    }

    override fun toString(): String = "GeneratedJsonAdapter(ApiResponse)"

    @Suppress("UNCHECKED_CAST")
    override fun fromJson(reader: JsonReader): ApiResponse<T> {
        var success: Boolean? = null
        var data: T? = null
        var error: String? = null
        // Every bit starts set, meaning "use the default". Reading data clears bit 1 and reading
        // error clears bit 2, so with both present the mask is -1 & ~2 & ~4 = -7.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // An unknown name gives -1 and is skipped along with its value; a repeated key
            // overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null for success throws here, while a missing success key fails
                // only at construction.
                0 -> success = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("success", "success", reader)
                1 -> {
                    data = nullableTNullableAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
            }
        }
        reader.endObject()

        // Both optional properties present: call the primary constructor directly.
        if (mask0 == -7) {
            return ApiResponse(
                success = success ?: throw Util.missingProperty("success", "success", reader),
                data = data,
                error = error
            )
        }

        // Otherwise use the synthetic defaults constructor with the presence mask.
        val localConstructor = constructorRef ?: (ApiResponse::class.java.getDeclaredConstructor(
            Boolean::class.javaPrimitiveType,
            Any::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ) as Constructor<ApiResponse<T>>).also { constructorRef = it }

        // With only data present the mask is -3, so bit 2 stays set and error takes its default of
        // null; the trailing null fills the marker slot.
        return localConstructor.newInstance(
            success ?: throw Util.missingProperty("success", "success", reader),
            data,
            error,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: ApiResponse<T>?) {
        val v = value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("success")
        booleanAdapter.toJson(writer, v.success)

        writer.name("data")
        nullableTNullableAnyAdapter.toJson(writer, v.data)

        writer.name("error")
        nullableStringAdapter.toJson(writer, v.error)

        writer.endObject()
    }
}
