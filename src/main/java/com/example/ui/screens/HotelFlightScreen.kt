/*
 * Read-only travel summary. From uiState it builds four titled sections of label/value pairs:
 * flight, hotel, transfer and visa. It draws each section as a card of LabelValueRow lines and
 * adds one button that reads every section aloud. The section list is rebuilt on each
 * recomposition from the current uiState.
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
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

@Composable
fun HotelFlightScreen(uiState: HacUiState, speakText: (String) -> Unit) {
    val c = LocalCustomColors.current
    val f = uiState.flightInfo
    val h = uiState.hotelInfo
    val t = uiState.transferInfo
    val v = uiState.visaInfo
    // The map at the end replaces blank values with a dash. Display and speech both use this list,
    // so a missing value is shown and spoken as "—".
    val sections = listOf(
        "✈️ Uçuş" to listOf(
            "Havayolu" to f.airline, "Uçuş No" to f.flightNo, "Kalkış" to f.departure,
            "Varış" to f.arrival, "Kalkış Saati" to f.departureTime, "Dönüş Saati" to f.returnTime
        ),
        "🏨 Otel" to listOf(
            "Mekke Oteli" to h.makkahHotel, "Medine Oteli" to h.madinahHotel,
            "Giriş" to h.checkIn, "Çıkış" to h.checkOut
        ),
        "🚌 Transfer" to listOf(
            "Firma" to t.company, "Otobüs No" to t.busNo,
            "Alınış Saati" to t.pickupTime, "Alınış Noktası" to t.pickupPoint
        ),
        "🛂 Vize" to listOf("Vize No" to v.visaNo, "Durum" to v.status, "Geçerlilik" to v.validUntil)
    ).map { (title, rows) -> title to rows.map { (label, value) -> label to value.ifBlank { "—" } } }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        sections.forEach { (title, rows) ->
            Card(colors = CardDefaults.cardColors(containerColor = c.card), modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(title, color = c.accent, fontWeight = FontWeight.Bold)
                    rows.forEach { (label, value) -> LabelValueRow(label, value) }
                }
            }
        }
        SpeakButton {
            // substringAfter(' ') drops the emoji before the first space, so "✈️ Uçuş" is spoken
            // as "Uçuş". Sections are joined with ". " and rows with ", ", giving for example
            // "Vize: Vize No —, Durum —, Geçerlilik —. ".
            speakText(sections.joinToString(". ") { (title, rows) ->
                title.substringAfter(' ') + ": " + rows.joinToString(", ") { "${it.first} ${it.second}" }
            })
        }
    }
}
