/*
 * Renders the announcements in uiState as a lazy list: a heading, a placeholder when the list is
 * empty, then one card per announcement with its title, type badge, body, author and date. The
 * screen keeps no state of its own and redraws whenever the caller passes a new uiState. Reading
 * aloud goes through the speakText callback, which gets each card's title and content joined into
 * one string.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

@Composable
fun AnnouncementsScreen(
    uiState: HacUiState,
    speakText: (String) -> Unit
) {
    val c = LocalCustomColors.current
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { Text("Duyurular", color = c.textPrimary, fontWeight = FontWeight.Bold, fontSize = 20.sp, modifier = Modifier.padding(top = 16.dp)) }
        // The placeholder is a separate item that sits beside the items call below. For an empty
        // list that call emits nothing, so only one of the two ever shows.
        if (uiState.announcements.isEmpty()) {
            item { Text("Henüz duyuru yok.", color = c.textSecondary) }
        }
        items(uiState.announcements) { a ->
            // Urgent and warning announcements are marked in the danger colour.
            val typeColor = if (a.type == "urgent" || a.type == "warning") c.danger else c.primary
            Card(colors = CardDefaults.cardColors(containerColor = c.card), modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(a.title, color = c.textPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // Kotlin's uppercase() ignores the device locale, so a type of "urgent"
                        // always shows as "URGENT", even on a Turkish-locale device.
                        Text(a.type.uppercase(), color = typeColor, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    }
                    Text(a.content, color = c.textPrimary)
                    Text("${a.author} · ${a.dateStr}", color = c.textSecondary, fontSize = 12.sp)
                    // Title and content are joined with ". " so speech pauses between them. For
                    // example, title "X" and content "Y" are spoken as "X. Y".
                    SpeakButton { speakText("${a.title}. ${a.content}") }
                }
            }
        }
    }
}
