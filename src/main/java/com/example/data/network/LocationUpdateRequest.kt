package com.example.data.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi uses LocationUpdateRequestJsonAdapter, which looks up this exact constructor.
 */
@JsonClass(generateAdapter = true)
data class LocationUpdateRequest(
    @Json(name = "lat") val lat: Double,
    @Json(name = "lng") val lng: Double,
    @Json(name = "batteryPercent") val batteryPercent: Int? = null
)
