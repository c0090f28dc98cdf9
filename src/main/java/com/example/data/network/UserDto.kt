package com.example.data.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A user as the backend sends it. Moshi uses UserDtoJsonAdapter, which looks up this exact
 * constructor (4 required strings, 8 optional strings, isActive), so keep order and defaults.
 */
@JsonClass(generateAdapter = true)
data class UserDto(
    @Json(name = "id") val id: String,
    @Json(name = "email") val email: String,
    @Json(name = "fullName") val fullName: String,
    @Json(name = "role") val role: String,
    @Json(name = "agencyId") val agencyId: String? = null,
    @Json(name = "agencyName") val agencyName: String? = null,
    @Json(name = "hajjiId") val hajjiId: String? = null,
    @Json(name = "invitationCode") val invitationCode: String? = null,
    @Json(name = "phone") val phone: String? = null,
    @Json(name = "passportNo") val passportNo: String? = null,
    @Json(name = "roomNo") val roomNo: String? = null,
    @Json(name = "bloodType") val bloodType: String? = null,
    @Json(name = "isActive") val isActive: Boolean = true
)
