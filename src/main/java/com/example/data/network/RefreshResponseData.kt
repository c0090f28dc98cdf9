/*
 * Response body holding the access token, which Moshi parses from an accessToken key.
 */
package com.example.data.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RefreshResponseData(
    @Json(name = "accessToken") val accessToken: String
)
