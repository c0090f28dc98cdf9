/*
 * Chat screen for the AI assistant. It lists uiState.aiChatMessages as cards and shows a typing
 * line while isAiLoading is true. A typed question or a tapped suggestion goes to
 * onSendChatMessage; the reply arrives only as a new uiState. User messages are drawn in the
 * primary colour with white text, and assistant messages in the card colour with a listen button
 * that calls speakText. The screen keeps only the draft input; clearing the history is left to
 * onClearChat.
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

@Composable
fun GeminiAiScreen(
    uiState: HacUiState,
    onSendChatMessage: (String) -> Unit,
    onClearChat: () -> Unit,
    speakText: (String) -> Unit
) {
    val c = LocalCustomColors.current
    // Plain remember, so a draft question is lost on a configuration change such as rotation.
    var input by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Text("Mürşid AI Danışman", color = c.textPrimary, fontWeight = FontWeight.Bold)
            TextButton(onClick = onClearChat) { Text("Sohbeti Temizle", color = c.danger) }
        }
        // weight(1f) gives the list all the height left over after the header and the input row,
        // which keeps the input row at the bottom of the screen.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(uiState.aiChatMessages) { msg ->
                Card(
                    colors = CardDefaults.cardColors(containerColor = if (msg.isFromUser) c.primary else c.card),
                    modifier = Modifier.fillMaxWidth(0.9f)
                ) {
                    Column(Modifier.padding(10.dp)) {
                        Text(
                            if (msg.isFromUser) "Siz" else "Mürşid AI",
                            color = if (msg.isFromUser) Color.White else c.accent,
                            fontWeight = FontWeight.Bold
                        )
                        Text(msg.content, color = if (msg.isFromUser) Color.White else c.textPrimary)
                        // A tapped suggestion is sent as a new message exactly as stored, without
                        // trimming. This applies to any message that carries suggestions, whoever
                        // sent it.
                        msg.suggestions.forEach { s ->
                            TextButton(onClick = { onSendChatMessage(s) }) { Text(s, color = c.accent) }
                        }
                        if (!msg.isFromUser) {
                            TextButton(onClick = { speakText(msg.content) }) { Text("🔊 Dinle", color = c.textSecondary) }
                        }
                    }
                }
            }
            // The typing line is appended after the last message, so it appears at the end of the
            // conversation.
            if (uiState.isAiLoading) {
                item { Text("Mürşid AI yazıyor…", color = c.textSecondary) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                label = { Text("Sorunuzu yazın") },
                modifier = Modifier.weight(1f)
            )
            // enabled keeps blank input from being sent, so onClick always has text. The trimmed
            // question is sent, and the field is emptied right away.
            Button(
                onClick = { onSendChatMessage(input.trim()); input = "" },
                enabled = input.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = c.primary)
            ) { Text("Gönder") }
        }
    }
}
