/*
 * A ticket entry of four strings, each defaulting empty.
 */
package com.example.data.models

data class MovementTicket(
    val id: String = "",
    val title: String = "",
    val status: String = "",
    val time: String = ""
)
