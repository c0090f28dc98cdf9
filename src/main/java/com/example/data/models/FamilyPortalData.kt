package com.example.data.models

/** What the family sees on the web portal of one pilgrim. */
data class FamilyPortalData(
    val hajjiName: String = "",
    val hajjiIdCard: String = "",
    val livePositionStatus: String = "",
    val lastUpdateStr: String = "",
    val videoCallActive: Boolean = false,
    val familyTrackivityToken: String = "",
    val familyTrackingUrl: String = ""
)
