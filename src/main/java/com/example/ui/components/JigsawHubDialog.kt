/*
 * Shows every AppNavTab as a tile in a modal grid three wide. The dialog is drawn only while
 * isHubMenuOpen is true. Both the outside-tap dismiss and the Kapat button call onToggleHubMenu,
 * so the caller owns the open flag and must flip it. Tapping a tile only calls onTabSelect.
 * Nothing here closes the dialog afterwards.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.AppNavTab

/** The hub of every module: one tile per AppNavTab; nothing is shown while closed. */
@Composable
fun JigsawHubDialog(
    isHubMenuOpen: Boolean,
    activeTab: AppNavTab,
    onToggleHubMenu: () -> Unit,
    onTabSelect: (AppNavTab) -> Unit
) {
    // Returning before Dialog is composed removes the window completely. A Dialog left in
    // composition would stay on screen.
    if (!isHubMenuOpen) return
    val colors = LocalCustomColors.current
    Dialog(onDismissRequest = onToggleHubMenu) {
        Card(colors = CardDefaults.cardColors(containerColor = colors.card)) {
            // verticalScroll keeps every tile reachable when the grid is taller than the dialog.
            Column(modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                Text("Tüm Modüller", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = colors.textPrimary)
                Spacer(Modifier.padding(4.dp))
                // chunked(3) groups the tabs into rows in enum order. With 7 tabs that gives rows
                // of 3, 3 and 1, and the last row then gets 2 spacers.
                AppNavTab.entries.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 4.dp)) {
                        row.forEach { tab ->
                            val active = tab == activeTab
                            // weight(1f) gives each tile an equal third of the row. The active
                            // tile is filled with primary, and clickable before padding makes the
                            // whole tile tappable.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .background(if (active) colors.primary else colors.bg, RoundedCornerShape(10.dp))
                                    .clickable { onTabSelect(tab) }
                                    .padding(vertical = 14.dp, horizontal = 4.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // White text keeps the label readable on the primary fill of the
                                // active tile.
                                Text(
                                    tab.title,
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center,
                                    color = if (active) Color.White else colors.textPrimary
                                )
                            }
                        }
                        // Keep tiles of the last, shorter row the same width.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
                // This does the same as tapping outside the dialog.
                TextButton(onClick = onToggleHubMenu, modifier = Modifier.fillMaxWidth()) {
                    Text("Kapat")
                }
            }
        }
    }
}
