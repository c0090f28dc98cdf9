package com.example.ui.theme

/** AMOLED_BLACK is the pure-black scheme that the ultra battery saver switches to. */
enum class AppThemeMode(val title: String) {
    LIGHT("Açık"),
    DARK("Koyu"),
    AMOLED_BLACK("AMOLED Siyah")
}
