/*
 * Shows the family portal in four section cards: live position status, video call, family link and
 * family messages. Their data comes from uiState.familyPortalData and uiState.familyMessages.
 * Every change to that data goes out through a callback, and the screen shows the result only
 * after the caller passes a new uiState. The screen itself holds only the draft text of the status
 * and message fields, which is cleared as soon as its callback fires.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

@Composable
fun FamilyPortalScreen(
    uiState: HacUiState,
    onSendFamilyMessage: (String, Boolean) -> Unit,
    onUpdateFamilyLiveStatus: (String) -> Unit,
    onStartFamilyVideoCall: () -> Unit,
    onEndFamilyVideoCall: () -> Unit,
    onGenerateNewFamilyToken: () -> Unit,
    speakText: (String) -> Unit
) {
    val c = LocalCustomColors.current
    val portal = uiState.familyPortalData
    // Plain remember, not rememberSaveable, so a half-typed message or status is lost on a
    // configuration change such as rotation.
    var message by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Confirmations and the video-call refusal (outside the agency's hours) appear here.
        uiState.feedbackMessage?.let { Text(it, color = c.accent, fontWeight = FontWeight.Bold) }

        SectionCard("Canlı Konum Durumu") {
            // Blank values show as a dash instead of an empty line.
            Text(portal.livePositionStatus.ifBlank { "—" }, color = c.textPrimary)
            Text("Son güncelleme: ${portal.lastUpdateStr.ifBlank { "—" }}", color = c.textSecondary, fontSize = 12.sp)
            // Speech uses the raw status, not the dash. A blank status is spoken as the prefix
            // alone.
            SpeakButton { speakText("Canlı durum: ${portal.livePositionStatus}") }
            OutlinedTextField(status, { status = it }, label = { Text("Canlı Durum") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // Blank input is ignored. Otherwise the trimmed text is sent and the field is emptied
            // at once, before any result is known.
            Button(
                onClick = { if (status.isNotBlank()) { onUpdateFamilyLiveStatus(status.trim()); status = "" } },
                colors = ButtonDefaults.buttonColors(containerColor = c.primary)
            ) { Text("Durumu Güncelle") }
        }

        SectionCard("Görüntülü Arama") {
            // Only one of the two call buttons is offered, chosen by videoCallActive, so start and
            // end are never shown together.
            if (portal.videoCallActive) {
                Text("📹 Arama açık", color = c.success, fontWeight = FontWeight.Bold)
                Button(onClick = onEndFamilyVideoCall, colors = ButtonDefaults.buttonColors(containerColor = c.danger)) { Text("Aramayı Bitir") }
            } else {
                Button(onClick = onStartFamilyVideoCall, colors = ButtonDefaults.buttonColors(containerColor = c.primary)) { Text("📹 Görüntülü Arama Başlat") }
            }
        }

        SectionCard("Aile Linki") {
            // SelectionContainer lets the user select and copy the URL and the token text.
            SelectionContainer {
                Column {
                    Text(portal.familyTrackingUrl.ifBlank { "—" }, color = c.primary)
                    Text("Token: ${portal.familyTrackivityToken.ifBlank { "—" }}", color = c.textSecondary, fontSize = 12.sp)
                }
            }
            // The new link shows only when the caller updates familyPortalData; nothing here
            // changes the displayed URL.
            OutlinedButton(onClick = onGenerateNewFamilyToken) { Text("Yeni Aile Linki Oluştur", color = c.textPrimary) }
        }

        SectionCard("Aile Mesajları") {
            OutlinedTextField(message, { message = it }, label = { Text("Mesajınız") }, minLines = 2, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The Boolean marks a dua: false here, and true for the button below. Both buttons
                // share the same text field, blank check and clearing.
                Button(
                    onClick = { if (message.isNotBlank()) { onSendFamilyMessage(message.trim(), false); message = "" } },
                    colors = ButtonDefaults.buttonColors(containerColor = c.primary)
                ) { Text("Mesaj Gönder") }
                OutlinedButton(
                    onClick = { if (message.isNotBlank()) { onSendFamilyMessage(message.trim(), true); message = "" } }
                ) { Text("Dua Gönder", color = c.textPrimary) }
            }
            if (uiState.familyMessages.isEmpty()) Text("Henüz mesaj yok.", color = c.textSecondary)
            // Messages are composed all at once inside the scrolling column, not lazily, in the
            // order the list holds them.
            uiState.familyMessages.forEach { m ->
                val mark = when {
                    m.isVideoCallNotice -> "📹 "
                    m.isDua -> "🤲 "
                    else -> ""
                }
                Column {
                    Text("$mark${m.senderName}", color = c.textPrimary, fontWeight = FontWeight.Bold)
                    Text(m.text, color = c.textPrimary)
                    Text(m.timeStr, color = c.textSecondary, fontSize = 12.sp)
                }
            }
        }
    }
}
