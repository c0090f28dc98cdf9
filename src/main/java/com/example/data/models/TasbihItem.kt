package com.example.data.models

/** A dhikr with its counter; a loop is completed each time currentCount reaches targetCount. */
data class TasbihItem(
    val id: String,
    val name: String,
    val arabic: String,
    val meaning: String,
    val targetCount: Int = 33,
    val currentCount: Int = 0,
    val totalLoops: Int = 0
)
