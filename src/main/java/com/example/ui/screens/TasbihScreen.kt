/*
 * Shows the tasbih counter. One chip per TasbihItem chooses the active dhikr. Below them, the
 * active item's Arabic text, meaning, count and loops appear, with buttons to count and reset. The
 * screen keeps no state: it reads the item at uiState.activeTasbihIndex and sends every action
 * through its callbacks.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

@Composable
fun TasbihScreen(
    uiState: HacUiState,
    onIncrementTasbih: () -> Unit,
    onResetTasbih: () -> Unit,
    onSelectTasbihItem: (Int) -> Unit
) {
    val c = LocalCustomColors.current
    // getOrNull turns an out-of-range or negative index into null, which hides the card and both
    // buttons instead of throwing; for example, an empty list with index 0.
    val active = uiState.tasbihItems.getOrNull(uiState.activeTasbihIndex)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The chip's position i is passed to onSelectTasbihItem, so it shares its index space with
        // activeTasbihIndex.
        uiState.tasbihItems.forEachIndexed { i, item ->
            FilterChip(
                selected = i == uiState.activeTasbihIndex,
                onClick = { onSelectTasbihItem(i) },
                label = { Text(item.name) },
                modifier = Modifier.fillMaxWidth()
            )
        }
        if (active != null) {
            Card(colors = CardDefaults.cardColors(containerColor = c.card), modifier = Modifier.fillMaxWidth()) {
                Column(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(active.arabic, color = c.textPrimary, fontSize = 24.sp)
                    Text(active.meaning, color = c.textSecondary)
                    // Shows progress within the current loop, for example "12 / 33". How
                    // currentCount wraps and totalLoops grows is decided by whatever handles
                    // onIncrementTasbih, not here.
                    Text("${active.currentCount} / ${active.targetCount}", color = c.accent,
                        fontSize = 36.sp, fontWeight = FontWeight.Bold)
                    Text("Tur: ${active.totalLoops}", color = c.textPrimary)
                }
            }
            Button(
                onClick = onIncrementTasbih,
                modifier = Modifier.fillMaxWidth().height(120.dp),
                colors = ButtonDefaults.buttonColors(containerColor = c.primary)
            ) { Text("Zikir Çek", fontSize = 22.sp) }
            // Reset only calls onResetTasbih; what gets cleared is up to the caller.
            OutlinedButton(onClick = onResetTasbih) { Text("Sıfırla", color = c.danger) }
        }
    }
}
