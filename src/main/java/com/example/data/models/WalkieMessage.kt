package com.example.data.models

/** A push-to-talk clip; audioUrl is where playback fetches it, isMine marks the own ones. */
data class WalkieMessage(
    val id: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val senderRole: String = "",
    val channel: String = "",
    val audioDuration: Int = 0,
    val audioUrl: String = "",
    val timestamp: String = "",
    val isMine: Boolean = false,
    val agencyId: String = ""
)
