/*
 * Lists the holy sites from uiState as cards and opens the selected one into its details, with
 * fields to edit the photo URL and the visit date and time. A separate eleven-field form adds a
 * new site. Which card is open depends only on uiState.selectedHolySite, matched by id. The form
 * sends its values as one list, and they are spread into onAddCustomHolySite's parameters by
 * index, so addSiteLabels and that call must keep the same order. The screen never changes sites
 * itself; every change goes out through a callback.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.models.HolySite
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

/** Labels of the add form, in the order of onAddCustomHolySite's parameters. */
private val addSiteLabels = listOf(
    "Mekan Adı", "Arapça Adı", "Kategori", "Kısa Açıklama", "Hikaye", "Arapça Dua",
    "Dua Okunuşu", "Dua Anlamı", "Fotoğraf URL", "Ziyaret Tarihi", "Ziyaret Saati"
)

@Composable
fun MapScreen(
    uiState: HacUiState,
    onSelectSite: (HolySite) -> Unit,
    onToggleCezbe: () -> Unit,
    speakText: (String) -> Unit,
    onAddCustomHolySite: (
        String, String, String, String, String, String, String, String, String, String, String
    ) -> Unit,
    onUpdateHolySiteImageAndSchedule: (String, String, String, String) -> Unit
) {
    val c = LocalCustomColors.current
    // Whether the add form is open. It is kept only with remember, so it resets when the screen
    // leaves composition or the activity is recreated.
    var showAddForm by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Text("Kutsal Mekanlar", color = c.textPrimary, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            // Both the color and the text follow uiState.isCezbeModeEnabled. The click only calls
            // onToggleCezbe, so the new state shows once uiState changes.
            Button(
                onClick = onToggleCezbe,
                colors = ButtonDefaults.buttonColors(containerColor = if (uiState.isCezbeModeEnabled) c.success else c.primary)
            ) { Text(if (uiState.isCezbeModeEnabled) "Cezbe Modu: Açık" else "Cezbe Modu: Kapalı") }
        }
        uiState.holySites.forEach { site ->
            val selected = site.id == uiState.selectedHolySite?.id
            Card(colors = CardDefaults.cardColors(containerColor = c.card), modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Only the name and category area is clickable, so taps inside the detail
                    // fields do not select the site again.
                    Column(Modifier.fillMaxWidth().clickable { onSelectSite(site) }) {
                        Text(site.name, color = if (selected) c.accent else c.textPrimary, fontWeight = FontWeight.Bold)
                        Text(site.category, color = c.textSecondary, fontSize = 12.sp)
                    }
                    // The selected site shows its details inside its own card.
                    if (selected) SiteDetails(site, speakText, onUpdateHolySiteImageAndSchedule)
                }
            }
        }
        OutlinedButton(onClick = { showAddForm = !showAddForm }) { Text("+ Yeni Ziyaret Yeri", color = c.textPrimary) }
        if (showAddForm) {
            // values always holds addSiteLabels.size (11) entries, so indexes 0 to 10 exist. The
            // form closes only after onAddCustomHolySite returns.
            AddSiteForm { values ->
                onAddCustomHolySite(
                    values[0], values[1], values[2], values[3], values[4], values[5],
                    values[6], values[7], values[8], values[9], values[10]
                )
                showAddForm = false
            }
        }
    }
}

@Composable
private fun SiteDetails(
    site: HolySite,
    speakText: (String) -> Unit,
    onUpdate: (String, String, String, String) -> Unit
) {
    val c = LocalCustomColors.current
    // These states are keyed by site.id. Selecting another site resets all three fields to that
    // site's stored values. For the same id, the edits survive even when uiState delivers an
    // updated site.
    var imageUrl by remember(site.id) { mutableStateOf(site.imageUrl) }
    var visitDate by remember(site.id) { mutableStateOf(site.visitDate) }
    var visitTime by remember(site.id) { mutableStateOf(site.visitTime) }
    Text(site.arabicName, color = c.textPrimary)
    // No image loading: the URL is shown as text in a plain box.
    Box(Modifier.fillMaxWidth().height(80.dp).background(c.accent), contentAlignment = Alignment.Center) {
        // The box shows the stored site.imageUrl, not the edited imageUrl, so it changes only
        // after the update reaches uiState.
        Text(site.imageUrl.ifBlank { "Fotoğraf yok" }, color = c.bg, modifier = Modifier.padding(8.dp))
    }
    Text(site.shortDescription, color = c.textPrimary)
    Text(site.description, color = c.textSecondary)
    Text(site.dua, color = c.textPrimary, fontWeight = FontWeight.Bold)
    Text(site.duaTranslit, color = c.textSecondary)
    Text(site.duaMeaning, color = c.textSecondary)
    // A blank date or time shows as a dash; for example, date "" and time "14:00" give "Ziyaret: —
    // 14:00".
    Text(
        "Ziyaret: ${site.visitDate.ifBlank { "—" }} ${site.visitTime.ifBlank { "—" }}",
        color = c.textPrimary
    )
    SpeakButton { speakText("${site.name}. ${site.description} ${site.duaMeaning}") }
    OutlinedTextField(imageUrl, { imageUrl = it }, label = { Text("Fotoğraf URL") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(visitDate, { visitDate = it }, label = { Text("Ziyaret Tarihi") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(visitTime, { visitTime = it }, label = { Text("Ziyaret Saati") }, modifier = Modifier.fillMaxWidth())
    Button(
        onClick = { onUpdate(site.id, imageUrl.trim(), visitDate.trim(), visitTime.trim()) },
        colors = ButtonDefaults.buttonColors(containerColor = c.primary)
    ) { Text("Güncelle") }
}

@Composable
private fun AddSiteForm(onAdd: (List<String>) -> Unit) {
    val c = LocalCustomColors.current
    // Holds one empty string per label at first. Each edit copies the list and replaces one index,
    // so the state gets a new list and recomposes.
    var values by remember { mutableStateOf(List(addSiteLabels.size) { "" }) }
    Card(colors = CardDefaults.cardColors(containerColor = c.card), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            addSiteLabels.forEachIndexed { i, label ->
                OutlinedTextField(
                    value = values[i],
                    onValueChange = { v -> values = values.toMutableList().also { it[i] = v } },
                    label = { Text(label) },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            Button(
                onClick = { onAdd(values.map { it.trim() }) },
                enabled = values[0].isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = c.primary)
            ) { Text("Mekanı Ekle") }
        }
    }
}
