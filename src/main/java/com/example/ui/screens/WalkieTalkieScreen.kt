/*
 * Push-to-talk screen: channel chips, a read-aloud button, a hold-to-talk bar, a feedback line and
 * the message list with play buttons. Pressing the bar calls onStartWalkieRecording through
 * holdToTalk, and releasing it calls onStopWalkieRecording. uiState.isWalkieRecording then colors
 * the bar and shows the recording line. The screen keeps no state and shows uiState.walkieMessages
 * exactly as given, without filtering by channel.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.holdToTalk
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

/**
 * These are fixed channel names. A chip is selected when its name equals
 * uiState.activeWalkieChannel, so a channel value outside this list leaves no chip selected.
 */
private val walkieChannels = listOf("KAFİLE", "ACENTE", "ACİL")

@Composable
fun WalkieTalkieScreen(
    uiState: HacUiState,
    onStartWalkieRecording: () -> Unit,
    onStopWalkieRecording: () -> Unit,
    onSelectChannel: (String) -> Unit,
    speakText: (String) -> Unit,
    onAudioPlay: (String) -> Unit
) {
    val c = LocalCustomColors.current
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            walkieChannels.forEach { ch ->
                FilterChip(
                    selected = uiState.activeWalkieChannel == ch,
                    onClick = { onSelectChannel(ch) },
                    label = { Text(ch) }
                )
            }
            // Reads out the channel and the latest message's sender.
            TextButton(onClick = {
                val last = uiState.walkieMessages.lastOrNull()
                speakText(
                    "Kanal ${uiState.activeWalkieChannel}. " +
                        (last?.let { "Son mesaj: ${it.senderName}, ${it.senderRole}" } ?: "Mesaj yok")
                )
            }) { Text("🔊 Sesli Oku", color = c.textPrimary) }
        }
        // Hold to talk: recording starts on press and stops (and sends) on release.
        Box(
            Modifier.fillMaxWidth().height(72.dp).clip(RoundedCornerShape(36.dp))
                .background(if (uiState.isWalkieRecording) c.danger else c.primary)
                .holdToTalk(onStartWalkieRecording, onStopWalkieRecording),
            contentAlignment = Alignment.Center
        ) { Text("Bas Konuş", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp) }
        // This line and the bar color follow uiState.isWalkieRecording, not the press itself, so
        // both change only once the start callback updates the state.
        if (uiState.isWalkieRecording) Text("🔴 Kayıt yapılıyor…", color = c.danger)
        // Any feedbackMessage in uiState shows here; null shows nothing.
        uiState.feedbackMessage?.let { Text(it, color = c.textSecondary) }
        // weight(1f) lets the list fill the space left below the fixed controls and scroll inside
        // it.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(uiState.walkieMessages) { msg ->
                Card(colors = CardDefaults.cardColors(containerColor = c.card), modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // Own messages get the " (Siz)" suffix and the accent color; for
                            // example, a sender name "X" shows as "X (Siz)".
                            Text(
                                msg.senderName + if (msg.isMine) " (Siz)" else "",
                                color = if (msg.isMine) c.accent else c.textPrimary,
                                fontWeight = FontWeight.Bold
                            )
                            // audioDuration is shown as given with "sn" appended; for example, 7
                            // shows as "… · 7 sn".
                            Text("${msg.senderRole} · ${msg.audioDuration} sn", color = c.textSecondary, fontSize = 12.sp)
                        }
                        // Passes the message's audioUrl unchanged to onAudioPlay, even when it is
                        // blank.
                        TextButton(onClick = { onAudioPlay(msg.audioUrl) }) { Text("▶ Dinle", color = c.primary) }
                    }
                }
            }
        }
    }
}
