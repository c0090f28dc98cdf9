/*
 * Converts between JSON objects and UserDto using Moshi: fromJson matches incoming names against a
 * fixed table by index, and toJson writes all thirteen properties in that same order. The four
 * string properties id, email, fullName and role are required and rejected whether null or absent.
 * The nine properties from agencyId to isActive are optional and tracked in a bitmask so that
 * absent ones can take UserDto's own defaults. When every optional property arrives, the primary
 * constructor is called directly; otherwise a defaults-aware constructor is looked up by
 * reflection once and cached in a volatile field.
 */
package com.example.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class UserDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<UserDto>() {
    /**
     * The position of each name here is the index selectName returns in fromJson, so reordering
     * this list means renumbering the when branches to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "email", "fullName",
            "role", "agencyId", "agencyName", "hajjiId", "invitationCode", "phone", "passportNo",
            "roomNo", "bloodType", "isActive")

    /**
     * One adapter serves all four required properties; the name argument is what Moshi reports if
     * no adapter can be found.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "id")

    /**
     * Yields null for a JSON null, which the optional string properties accept as a real value
     * rather than as absence.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "agencyId")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "isActive")

    /**
     * The capacity 29 is the exact length of the result: 20 for "GeneratedJsonAdapter", 7 for
     * "UserDto" and 2 for the parentheses.
     */
    public override fun toString(): String = buildString(29) {
            append("GeneratedJsonAdapter(").append("UserDto").append(')') }

    /**
     * Reads the whole object first, then checks required values and chooses a constructor, so a
     * missing required property is reported only after the closing brace is consumed.
     */
    public override fun fromJson(reader: JsonReader): UserDto {
        var id: String? = null
        var email: String? = null
        var fullName: String? = null
        var role: String? = null
        var agencyId: String? = null
        var agencyName: String? = null
        var hajjiId: String? = null
        var invitationCode: String? = null
        var phone: String? = null
        var passportNo: String? = null
        var roomNo: String? = null
        var bloodType: String? = null
        // Starts as false rather than null so the reflective path can pass a primitive boolean; if
        // the key never appears, bit 12 stays set and UserDto's default replaces this placeholder.
        var isActive: Boolean? = false
        // All 32 bits start set; each optional property that is present clears its own bit, bits 4
        // through 12 for agencyId through isActive, while bits 0 to 3 stay set.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for a required property fails here immediately, while an
                // absent one fails later with a missing-property error.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                1 -> email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email",
                        "email", reader)
                2 -> fullName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fullName",
                        "fullName", reader)
                3 -> role = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("role", "role",
                        reader)
                4 -> {
                    agencyId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    agencyName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    hajjiId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    invitationCode = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    phone = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
                9 -> {
                    passportNo = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000200.inv()
                }
                10 -> {
                    roomNo = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000400.inv()
                }
                11 -> {
                    bloodType = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000800.inv()
                }
                12 -> {
                    // Although isActive may be absent, an explicit JSON null is still rejected
                    // because the property is a non-null Boolean.
                    isActive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isActive",
                            "isActive", reader)
                    mask0 = mask0 and 0x00001000.inv()
                }
                -1 -> {
                    // Unknown name, skip.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All optional properties were present: use the primary constructor directly.
        if (mask0 == -8177) {
            return UserDto(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                email = email ?: throw Util.missingProperty("email", "email", reader),
                fullName = fullName ?: throw Util.missingProperty("fullName", "fullName", reader),
                role = role ?: throw Util.missingProperty("role", "role", reader),
                agencyId = agencyId,
                agencyName = agencyName,
                hajjiId = hajjiId,
                invitationCode = invitationCode,
                phone = phone,
                passportNo = passportNo,
                roomNo = roomNo,
                bloodType = bloodType,
                isActive = isActive!!
            )
        } else {
            // Some defaults are needed: go through the synthetic defaults constructor.
            val localConstructor: Constructor<UserDto> = this.constructorRef
                    ?: UserDto::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java,
                    Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // mask0 tells the constructor which arguments to replace with their defaults, and the
            // trailing null fills its marker parameter.
            @Suppress("UNCHECKED_CAST")
            return localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                email ?: throw Util.missingProperty("email", "email", reader),
                fullName ?: throw Util.missingProperty("fullName", "fullName", reader),
                role ?: throw Util.missingProperty("role", "role", reader),
                agencyId,
                agencyName,
                hajjiId,
                invitationCode,
                phone,
                passportNo,
                roomNo,
                bloodType,
                isActive,
                mask0,
                null
            )
        }
    }

    /**
     * Filled lazily on the first defaults-path parse; two threads may both look up the
     * constructor, and whichever stores last is kept.
     */
    @Volatile
    private var constructorRef: Constructor<UserDto>? = null

    /**
     * Writes optional values even when null; Moshi's JsonWriter then emits null or drops the name
     * according to its serializeNulls setting.
     */
    public override fun toJson(writer: JsonWriter, value_: UserDto?) {
        if (value_ == null) {
            // A null top-level value is refused here; wrapping the adapter with nullSafe handles
            // null before this method is reached.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.name("fullName")
        stringAdapter.toJson(writer, value_.fullName)
        writer.name("role")
        stringAdapter.toJson(writer, value_.role)
        writer.name("agencyId")
        nullableStringAdapter.toJson(writer, value_.agencyId)
        writer.name("agencyName")
        nullableStringAdapter.toJson(writer, value_.agencyName)
        writer.name("hajjiId")
        nullableStringAdapter.toJson(writer, value_.hajjiId)
        writer.name("invitationCode")
        nullableStringAdapter.toJson(writer, value_.invitationCode)
        writer.name("phone")
        nullableStringAdapter.toJson(writer, value_.phone)
        writer.name("passportNo")
        nullableStringAdapter.toJson(writer, value_.passportNo)
        writer.name("roomNo")
        nullableStringAdapter.toJson(writer, value_.roomNo)
        writer.name("bloodType")
        nullableStringAdapter.toJson(writer, value_.bloodType)
        writer.name("isActive")
        booleanAdapter.toJson(writer, value_.isActive)
        writer.endObject()
    }
}
