package com.example.data.models

/** Timings as the Aladhan API names them, already stripped of the timezone suffix. */
data class PrayerTimesData(
    val fajr: String,
    val sunrise: String,
    val dhuhr: String,
    val asr: String,
    val maghrib: String,
    val isha: String
)
