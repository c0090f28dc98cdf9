/*
 * Converts LocationUpdateRequest to and from a JSON object with lat, lng and batteryPercent keys
 * through Moshi. fromJson reads the object once and sends each known name to the double or
 * nullable-int adapter. It clears a bit in a mask when batteryPercent appears. If that key
 * appeared, the primary constructor is called directly. If not, a reflective constructor that
 * takes the mask is looked up once, cached and used, so the omitted parameter gets its declared
 * default. toJson writes all three keys in a fixed order.
 */
package com.example.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LocationUpdateRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LocationUpdateRequest>() {


    /**
     * Indices 0, 1 and 2 in this table are the branch numbers in the when inside fromJson, so the
     * two must change together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("lat", "lng",
        "batteryPercent")


    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter<Double>(Double::class.java,
        emptySet(), "lat")


    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "batteryPercent")

    @Volatile
    private var constructorRef: Constructor<LocationUpdateRequest>? = null

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("LocationUpdateRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): LocationUpdateRequest {
        var lat: Double? = null
        var lng: Double? = null
        var batteryPercent: Int? = null
        // All bits start set, and bit value 4 marks batteryPercent as still defaulted; -1 and
        // 4.inv() gives -5 once the key has been read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {

                    reader.skipName()
                    reader.skipValue()
                }
                0 -> lat = this.doubleAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("lat", "lat", reader)
                1 -> lng = this.doubleAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("lng", "lng", reader)
                2 -> {
                    batteryPercent = this.nullableIntAdapter.fromJson(reader)
                    // The bit is cleared even when the value is an explicit JSON null, so null is
                    // passed on rather than the default.
                    mask0 = mask0 and 4.inv()
                }


                else -> Unit
            }
        }
        reader.endObject()
        if (mask0 == -5) {
            return LocationUpdateRequest(
                lat = lat ?: throw Util.missingProperty("lat", "lat", reader),
                lng = lng ?: throw Util.missingProperty("lng", "lng", reader),
                batteryPercent = batteryPercent,
            )
        } else {
            // The parameter types must match the arguments passed below: two primitive doubles,
            // the boxed Int, the int mask and the marker.
            val localConstructor = this.constructorRef ?:
            LocationUpdateRequest::class.java.getDeclaredConstructor(
                Double::class.javaPrimitiveType, Double::class.javaPrimitiveType,
                Int::class.javaObjectType,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
            return localConstructor.newInstance(
                lat ?: throw Util.missingProperty("lat", "lat", reader),
                lng ?: throw Util.missingProperty("lng", "lng", reader),
                batteryPercent,
                mask0,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: LocationUpdateRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("lat")
        doubleAdapter.toJson(writer, value_.lat)
        writer.name("lng")
        doubleAdapter.toJson(writer, value_.lng)
        writer.name("batteryPercent")
        nullableIntAdapter.toJson(writer, value_.batteryPercent)
        writer.endObject()
    }
}
