/*
 * A note, or a dua request when isDuaRequest is set, stored per owner uid.
 */
package com.example.data.models

data class NoteItem(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val isDuaRequest: Boolean = false,
    val createdAt: String = ""
)
