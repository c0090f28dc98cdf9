package com.example.data.models

/** A message on the family portal; pilgrimUid names the pilgrim whose portal holds it. */
data class FamilyMessage(
    val id: String = "",
    val senderName: String = "",
    val senderRole: String = "",
    val text: String = "",
    val timeStr: String = "",
    val isSentByPilgrim: Boolean = false,
    val isDua: Boolean = false,
    val isVideoCallNotice: Boolean = false,
    val pilgrimUid: String = ""
)
