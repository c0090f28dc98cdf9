package com.example.data.network

/** Body of api/auth/register; read by KotlinJsonAdapterFactory (no generated adapter). */
data class RegisterRequest(
    val email: String,
    val password: String,
    val fullName: String,
    val invitationCode: String
)
