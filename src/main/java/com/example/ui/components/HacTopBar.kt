/*
 * Renders the top bar from three values in uiState: activeTab for the title, isMuted for the sound
 * button and themeMode for the check mark in the menu. Whether the theme menu is open is kept in
 * local remembered state, not in uiState. That flag is lost when the bar leaves composition. Every
 * action goes out through a callback, and the bar changes nothing itself.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppThemeMode
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.AppNavTab
import com.example.ui.viewmodels.HacUiState

/** Title of the active tab (tapping it goes home), mute toggle, theme menu and hub button. */
@Composable
fun HacTopBar(
    uiState: HacUiState,
    onTabSelect: (AppNavTab) -> Unit,
    onToggleMute: () -> Unit,
    onSetTheme: (AppThemeMode) -> Unit,
    onToggleHubMenu: () -> Unit
) {
    val colors = LocalCustomColors.current
    // onPrimary colours the title and the menu glyph. The emoji buttons set no colour.
    val onBar = MaterialTheme.colorScheme.onPrimary
    var themeMenuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().background(colors.primary).padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the title fill the free width and pushes the buttons to the right edge.
        // clickable before padding makes the padding part of the tap target.
        Text(
            text = uiState.activeTab.title,
            color = onBar,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f).clickable { onTabSelect(AppNavTab.HOME) }.padding(8.dp)
        )
        // The label names the action a tap will take, not the current state. When muted it reads
        // "Sesi aç", meaning unmute.
        val muteLabel = if (uiState.isMuted) "Sesi aç" else "Sesi kapat"
        // The label goes into semantics so screen readers get words instead of the emoji.
        TextButton(onClick = onToggleMute, modifier = Modifier.semantics { contentDescription = muteLabel }) {
            Text(if (uiState.isMuted) "🔇" else "🔊", fontSize = 20.sp)
        }
        // The Box gives the DropdownMenu the button as its anchor.
        Box {
            TextButton(
                onClick = { themeMenuOpen = true },
                modifier = Modifier.semantics { contentDescription = "Tema" }
            ) {
                Text("🎨", fontSize = 20.sp)
            }
            // Tapping outside the menu only closes it. It does not change the theme.
            DropdownMenu(expanded = themeMenuOpen, onDismissRequest = { themeMenuOpen = false }) {
                // Modes are listed in enum order, and the current one gets a "✓ " prefix. A choice
                // closes the menu first and then calls onSetTheme.
                AppThemeMode.entries.forEach { mode ->
                    DropdownMenuItem(
                        text = { Text((if (mode == uiState.themeMode) "✓ " else "") + mode.title) },
                        onClick = {
                            themeMenuOpen = false
                            onSetTheme(mode)
                        }
                    )
                }
            }
        }
        // This opens the same hub as the bottom bar's Modüller item.
        TextButton(onClick = onToggleHubMenu, modifier = Modifier.semantics { contentDescription = "Menü" }) {
            Text("☰", color = onBar, fontSize = 22.sp)
        }
    }
}
