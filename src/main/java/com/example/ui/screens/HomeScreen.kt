/*
 * Home page. The top card shows prayer times from uiState.prayerTimes with the countdown to the
 * next prayer, an alarm toggle and a read-aloud button. Below it, homeShortcuts becomes a grid of
 * buttons, two per row, each calling onTabSelect with its tab. The alarm's on/off state is only
 * read here from isAlarmActive; switching it goes through onToggleAlarm.
 */
package com.example.ui.screens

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.AppNavTab
import com.example.ui.viewmodels.HacUiState

/** Tabs offered as shortcuts on the home screen. */
private val homeShortcuts = listOf(
    AppNavTab.AI_ASSISTANT, AppNavTab.MAP, AppNavTab.WALKIE_TALKIE, AppNavTab.GUIDE,
    AppNavTab.TASBIH, AppNavTab.ID_CARD, AppNavTab.LOGISTICS
)

@Composable
fun HomeScreen(
    uiState: HacUiState,
    onTabSelect: (AppNavTab) -> Unit,
    onToggleAlarm: () -> Unit,
    speakText: (String) -> Unit
) {
    val c = LocalCustomColors.current
    val p = uiState.prayerTimes
    // The same label/time pairs drive both the displayed rows and the spoken text, so the two
    // always list the prayers in the same order.
    val times = listOf(
        "İmsak" to p.imsak, "Güneş" to p.gunes, "Öğle" to p.ogle,
        "İkindi" to p.ikindi, "Akşam" to p.aksam, "Yatsı" to p.yatsi
    )
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Card(colors = CardDefaults.cardColors(containerColor = c.card), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Namaz Vakitleri", color = c.textPrimary, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Text("Sonraki vakte: ${p.nextPrayerCountdown}", color = c.accent, fontWeight = FontWeight.Bold)
                // A blank time is shown as a dash. The spoken text uses the raw value, so a blank
                // time is read as its label alone.
                times.forEach { (label, time) ->
                    LabelValueRow(label, time.ifBlank { "—" }, bold = true)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The colour and the label both follow isAlarmActive: the success colour and
                    // "Açık" when the alarm is on, the primary colour and "Kapalı" when it is off.
                    Button(
                        onClick = onToggleAlarm,
                        colors = ButtonDefaults.buttonColors(containerColor = if (p.isAlarmActive) c.success else c.primary)
                    ) { Text(if (p.isAlarmActive) "Ezan Alarmı: Açık" else "Ezan Alarmı: Kapalı") }
                    SpeakButton {
                        speakText(times.joinToString(". ") { "${it.first} ${it.second}" } +
                            ". Sonraki vakte ${p.nextPrayerCountdown}")
                    }
                }
            }
        }
        Text("Kısayollar", color = c.textPrimary, fontWeight = FontWeight.Bold)
        // chunked(2) turns the seven shortcuts into rows of 2, 2, 2 and 1. The last button is
        // alone in its row, so weight(1f) stretches it across the full width.
        homeShortcuts.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { tab ->
                    Button(
                        onClick = { onTabSelect(tab) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = c.primary)
                    ) { Text(tab.title) }
                }
            }
        }
    }
}
