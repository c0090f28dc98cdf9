package com.example.data.models

/** The prayer times shown on the home screen, with the alarm flag and the countdown. */
data class PrayerTimes(
    val imsak: String = "",
    val gunes: String = "",
    val ogle: String = "",
    val ikindi: String = "",
    val aksam: String = "",
    val yatsi: String = "",
    val isAlarmActive: Boolean = false,
    val nextPrayerCountdown: String = "--:--:--"
)
