package com.example.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The colours the screens share, read through LocalCustomColors.current. */
data class CustomColors(
    val bg: Color,
    val card: Color,
    val primary: Color,
    val accent: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val danger: Color,
    val success: Color
)

private val lightColors = CustomColors(
    bg = Color(0xFFFAF7F0),
    card = Color(0xFFFFFFFF),
    primary = Color(0xFF0B5D3B),
    accent = Color(0xFFC9A227),
    textPrimary = Color(0xFF1B1B1B),
    textSecondary = Color(0xFF5F5F5F),
    danger = Color(0xFFC62828),
    success = Color(0xFF2E7D32)
)

private val darkColors = CustomColors(
    bg = Color(0xFF121212),
    card = Color(0xFF1E1E1E),
    primary = Color(0xFF4CAF7D),
    accent = Color(0xFFE0B84C),
    textPrimary = Color(0xFFEDEDED),
    textSecondary = Color(0xFFB0B0B0),
    danger = Color(0xFFEF5350),
    success = Color(0xFF66BB6A)
)

/** Pure black background: dark pixels stay off on AMOLED screens (battery saver). */
private val amoledColors = darkColors.copy(bg = Color(0xFF000000), card = Color(0xFF0D0D0D))

val LocalCustomColors = staticCompositionLocalOf { lightColors }

@Composable
fun HacUmreTheme(themeMode: AppThemeMode, content: @Composable () -> Unit) {
    val colors = when (themeMode) {
        AppThemeMode.LIGHT -> lightColors
        AppThemeMode.DARK -> darkColors
        AppThemeMode.AMOLED_BLACK -> amoledColors
    }
    val light = themeMode == AppThemeMode.LIGHT
    val scheme = (if (light) lightColorScheme() else darkColorScheme()).copy(
        primary = colors.primary,
        onPrimary = if (light) Color.White else Color.Black,
        secondary = colors.accent,
        background = colors.bg,
        onBackground = colors.textPrimary,
        surface = colors.card,
        onSurface = colors.textPrimary,
        onSurfaceVariant = colors.textSecondary,
        error = colors.danger
    )
    MaterialTheme(colorScheme = scheme) {
        // Text outside a Surface (e.g. the login screen) also follows the palette.
        CompositionLocalProvider(
            LocalCustomColors provides colors,
            LocalContentColor provides colors.textPrimary,
            content = content
        )
    }
}
