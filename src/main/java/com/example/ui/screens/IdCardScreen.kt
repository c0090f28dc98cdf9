/*
 * Shows the pilgrim's identity card as label/value rows taken from uiState.profile, and a button
 * that reads the whole card aloud through speakText.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
fun IdCardScreen(uiState: HacUiState, speakText: (String) -> Unit) {
    val c = LocalCustomColors.current
    val p = uiState.profile
    // Each pair joins a fixed label to one profile field. The full name falls back to the
    // signed-in user's name. After the map, any blank value becomes a dash, so no row is empty;
    // for example, a blank bloodType shows as "—".
    val rows = listOf(
        "Ad Soyad" to p.fullName.ifBlank { uiState.currentUser?.fullName.orEmpty() },
        "Pasaport No" to p.passportNo,
        "Hacı No" to p.hajjiId,
        "Acente" to p.agencyName,
        "Grup" to p.groupName,
        "Mekke Oteli" to p.hotelMakkah,
        "Mekke Odası" to p.roomMakkah,
        "Medine Oteli" to p.hotelMadinah,
        "Medine Odası" to p.roomMadinah,
        "Kan Grubu" to p.bloodType,
        "Acil Durum Telefonu" to p.emergencyPhone,
        "Suudi Telefon" to p.saudiPhone
    ).map { (label, value) -> label to value.ifBlank { "—" } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Card(colors = CardDefaults.cardColors(containerColor = c.card), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Hacı Kimlik Kartı", color = c.accent, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                rows.forEach { (label, value) -> LabelValueRow(label, value, bold = true) }
                // The spoken text joins every row as "label: value" with ". " between rows, so the
                // dashes of blank fields are read too. For example, the first two rows with blank
                // values give "Ad Soyad: —. Pasaport No: —".
                SpeakButton { speakText(rows.joinToString(". ") { "${it.first}: ${it.second}" }) }
            }
        }
    }
}
