/*
 * Renders the settings screen only from uiState and forwards every click to the given callbacks,
 * keeping no state of its own. Each toggle, theme button and the logout button reports through its
 * callback and shows a new value only once uiState changes. Colors come from LocalCustomColors,
 * and the whole column scrolls when it is taller than the screen.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppThemeMode
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

/** Signed-in account, the app's toggles, theme choice and logout. */
@Composable
fun SettingsScreen(
    uiState: HacUiState,
    onSetTheme: (AppThemeMode) -> Unit,
    onToggleMute: () -> Unit,
    onToggleAlarm: () -> Unit,
    onToggleFallDetection: () -> Unit,
    onToggleCezbe: () -> Unit,
    onLogout: () -> Unit
) {
    val colors = LocalCustomColors.current
    Column(
        modifier = Modifier.fillMaxSize().background(colors.bg).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Card(colors = CardDefaults.cardColors(containerColor = colors.card), modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                val user = uiState.currentUser
                // With no signed-in user, both lines show empty text instead of being hidden.
                Text(user?.fullName ?: "", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = colors.textPrimary)
                Text(user?.email ?: "", color = colors.textSecondary)
                // The role reads uiState.userRole, not currentUser, so this line shows even when
                // currentUser is null.
                Text("Rol: ${uiState.userRole}", color = colors.textSecondary)
            }
        }
        Card(colors = CardDefaults.cardColors(containerColor = colors.card), modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                ToggleRow("Sesli Asistan Sessiz", uiState.isMuted, 8.dp, onToggleMute)
                // The alarm toggle takes its state from prayerTimes.isAlarmActive; the other three
                // read flags directly on uiState.
                ToggleRow("Namaz Vakti Alarmı", uiState.prayerTimes.isAlarmActive, 8.dp, onToggleAlarm)
                ToggleRow("Düşme Algılama", uiState.isFallDetectionEnabled, 8.dp, onToggleFallDetection)
                ToggleRow("Cezbe Modu", uiState.isCezbeModeEnabled, 8.dp, onToggleCezbe)
            }
        }
        Text("Tema", fontWeight = FontWeight.Bold, color = colors.textPrimary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shows one button per AppThemeMode entry, in declaration order. The current mode is
            // drawn filled and the others outlined, and clicking the current mode still calls
            // onSetTheme.
            AppThemeMode.entries.forEach { mode ->
                if (mode == uiState.themeMode) {
                    Button(onClick = { onSetTheme(mode) }) { Text(mode.title) }
                } else {
                    OutlinedButton(onClick = { onSetTheme(mode) }) { Text(mode.title) }
                }
            }
        }
        // Logout only calls onLogout, with no confirmation step on this screen.
        Button(
            onClick = onLogout,
            colors = ButtonDefaults.buttonColors(containerColor = colors.danger, contentColor = Color.White),
            modifier = Modifier.fillMaxWidth()
        ) { Text("Çıkış Yap") }
    }
}
