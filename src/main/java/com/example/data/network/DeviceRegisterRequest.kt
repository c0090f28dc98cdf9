package com.example.data.network

/** Body of api/devices: the FCM token of this device. */
data class DeviceRegisterRequest(
    val token: String,
    val platform: String = "android"
)
