package com.example.data.network

/** The data of a successful api/auth/login: both tokens and the signed-in user. */
data class AuthResponseData(
    val accessToken: String,
    val refreshToken: String,
    val user: UserDto
)
