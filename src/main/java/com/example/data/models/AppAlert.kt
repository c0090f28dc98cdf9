/*
 * An alert with title, message and timestamp, all strings defaulting empty.
 */
package com.example.data.models

data class AppAlert(
    val id: String = "",
    val title: String = "",
    val message: String = "",
    val timestamp: String = ""
)
