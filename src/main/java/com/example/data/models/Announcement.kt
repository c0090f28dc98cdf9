/*
 * An announcement record whose type defaults to "info"; createAnnouncement overwrites agencyId.
 */
package com.example.data.models

data class Announcement(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val type: String = "info",
    val author: String = "",
    val dateStr: String = "",
    val agencyId: String = ""
)
