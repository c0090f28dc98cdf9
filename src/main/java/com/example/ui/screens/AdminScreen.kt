/*
 * An admin screen laid out as one scrolling column of foldable AdminSection cards. It only reads
 * uiState, and every change goes out through the callbacks. Form input lives in remembered
 * SnapshotStateLists, and slot i holds the field for label i. The order of each label list
 * therefore has to match the order of the arguments the buttons pass. The code and pilgrim actions
 * target currentAgency, else the first agency, else an empty id.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

/**
 * The index order is also the onCreateAgency argument order. Slot 7, the quota, is the only one
 * parsed as an Int.
 */
private val agencyLabels = listOf(
    "Acente Adı", "Lisans No", "Yönetici Adı", "Telefon (TR)", "Telefon (Suudi)", "Mekke Oteli", "Medine Oteli", "Kontenjan"
)
/**
 * Slot 4 is parsed as an Int for maximum uses. The other slots are sent as trimmed strings.
 */
private val codeLabels = listOf("Özel Kod", "Grup Adı", "Mekke Oteli", "Medine Oteli", "Maks. Kullanım", "Not")
/**
 * All eight slots go to onRedeemInvitationCode as trimmed strings, in this order.
 */
private val redeemLabels = listOf("Davet Kodu", "Ad Soyad", "Pasaport No", "Vize No", "Telefon", "Kan Grubu", "Mekke Oda", "Medine Oda")
/**
 * The five slots follow the agency id in the onAddPilgrimToGroup call.
 */
private val pilgrimLabels = listOf("Ad Soyad", "Pasaport No", "Telefon", "Mekke Oda", "Kan Grubu")
/**
 * The Tür slot holds the announcement type, which starts as and falls back to "info".
 */
private val announcementLabels = listOf("Duyuru Başlığı", "Duyuru İçeriği", "Tür")
/**
 * Each pair holds the stored role value and its Turkish label. A role not in this list is shown by
 * its raw value.
 */
private val roles = listOf("pilgrim" to "Hacı", "agency_admin" to "Acente Admin", "super_admin" to "Süper Admin")

/**
 * Agency, invitation-code and pilgrim management. Every section starts open and its header folds
 * it; the code and pilgrim forms act on the selected agency, else the first one.
 */
@Composable
fun AdminScreen(
    uiState: HacUiState,
    onAddAnnouncement: (String, String, String) -> Unit,
    onSetRole: (String) -> Unit,
    onResolvePanic: () -> Unit,
    onResolveSpecificPanic: (String) -> Unit,
    onCreateAgency: (String, String, String, String, String, String, String, Int) -> Unit,
    onToggleAgencyStatus: (String) -> Unit,
    onToggleAgencyAi: (String) -> Unit,
    onToggleAgencyWalkie: (String) -> Unit,
    onSelectAgency: (String) -> Unit,
    onGenerateInvitationCode: (String, String, String, String, String, Int, String) -> Unit,
    onToggleInvitationCode: (String) -> Unit,
    onDeleteInvitationCode: (String) -> Unit,
    onRedeemInvitationCode: (String, String, String, String, String, String, String, String) -> Unit,
    onAddPilgrimToGroup: (String, String, String, String, String, String) -> Unit,
    onBulkImportPilgrims: (String, String) -> Unit,
    onExportPilgrims: (String) -> String,
    onRemovePilgrim: (String) -> Unit,
    onClearFeedback: () -> Unit,
    speakText: (String) -> Unit
) {
    val c = LocalCustomColors.current
    // An explicitly chosen agency wins. With none chosen, the first one in the list is used, and
    // targetAgency is null when the list is empty.
    val targetAgency = uiState.currentAgency ?: uiState.agencies.firstOrNull()
    // With no agency this is an empty string, and the code, bulk import and export buttons still
    // send it.
    val targetAgencyId = targetAgency?.id ?: ""
    // The spread fills the list with one empty string per label, so FormFields can index every
    // slot. remember keeps the text across recompositions and while a section is folded. Unlike
    // AdminSection's fold flag, it is not saved if the activity is recreated.
    val agencyForm = remember { mutableStateListOf(*Array(agencyLabels.size) { "" }) }
    val codeForm = remember { mutableStateListOf(*Array(codeLabels.size) { "" }) }
    val redeemForm = remember { mutableStateListOf(*Array(redeemLabels.size) { "" }) }
    val pilgrimForm = remember { mutableStateListOf(*Array(pilgrimLabels.size) { "" }) }
    // The type field starts as "info" instead of empty.
    val announcementForm = remember { mutableStateListOf("", "", "info") }
    var bulkText by remember { mutableStateOf("") }
    // The export card stays hidden until the first export sets a value.
    var exportedCsv by remember { mutableStateOf<String?>(null) }
    // Only unresolved alerts count. The same number feeds both the spoken summary and the alarm
    // section.
    val openAlerts = uiState.panicAlerts.count { !it.isResolved }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Yönetim Paneli", color = c.textPrimary, fontWeight = FontWeight.Bold, fontSize = 20.sp, modifier = Modifier.weight(1f))
            // The summary is read out, for example "3 acente, 40 hacı, 1 açık acil durum çağrısı."
            SpeakButton {
                speakText("${uiState.agencies.size} acente, ${uiState.pilgrimsList.size} hacı, $openAlerts açık acil durum çağrısı.")
            }
        }
        // The message row shows only while feedbackMessage is non-null. Temizle asks the caller to
        // clear it.
        uiState.feedbackMessage?.let { msg ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(msg, color = c.accent, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                OutlinedButton(onClick = onClearFeedback) { Text("Temizle", color = c.textPrimary) }
            }
        }

        AdminSection("Rol") {
            // find maps the stored role to its label. When nothing matches, the elvis falls back
            // to the raw role string.
            Text("Geçerli rol: ${roles.find { it.first == uiState.userRole }?.second ?: uiState.userRole}", color = c.textSecondary)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The current role's button is drawn in primary and the others in the secondary
                // colour. Pressing the current role sends it again anyway.
                roles.forEach { (role, label) ->
                    Button(
                        onClick = { onSetRole(role) },
                        colors = ButtonDefaults.buttonColors(containerColor = if (uiState.userRole == role) c.primary else c.textSecondary)
                    ) { Text(label, fontSize = 12.sp) }
                }
            }
        }

        AdminSection("Acil Durum Çağrıları") {
            // The count turns to the danger colour as soon as one alert is open.
            Text("Açık çağrı: $openAlerts", color = if (openAlerts > 0) c.danger else c.textSecondary)
            Button(onClick = onResolvePanic, colors = ButtonDefaults.buttonColors(containerColor = c.danger)) { Text("Tümünü Çöz") }
            // Resolved alerts stay in the list with a ✅. Only open ones get a Çözüldü button,
            // which resolves that alert by id.
            uiState.panicAlerts.forEach { a ->
                HorizontalDivider()
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text((if (a.isResolved) "✅ " else "🚨 ") + a.pilgrimName, color = c.textPrimary, fontWeight = FontWeight.Bold)
                        Text("${a.locationName} · Kan: ${a.bloodType} · ${a.timestamp}", color = c.textSecondary, fontSize = 12.sp)
                    }
                    if (!a.isResolved) {
                        Button(onClick = { onResolveSpecificPanic(a.id) }, colors = ButtonDefaults.buttonColors(containerColor = c.success)) { Text("Çözüldü") }
                    }
                }
            }
        }

        AdminSection("Acenteler") {
            FormFields(agencyLabels, agencyForm)
            // Nothing is sent while the agency name is blank. The form is cleared only after a
            // send, so a rejected press keeps what was typed.
            Button(
                onClick = {
                    val f = agencyForm
                    if (f[0].isNotBlank()) {
                        // A quota that is not a number is sent as 0, which the view model turns into its default.
                        onCreateAgency(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim(), f[5].trim(), f[6].trim(), f[7].trim().toIntOrNull() ?: 0)
                        f.clearAll()
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = c.primary)
            ) { Text("Acente Oluştur") }
            // The selection border compares against activeAgencyId. The forms below use
            // targetAgency, which comes from currentAgency.
            uiState.agencies.forEach { ag ->
                val selected = ag.id == uiState.activeAgencyId
                Card(
                    colors = CardDefaults.cardColors(containerColor = c.bg),
                    border = if (selected) BorderStroke(2.dp, c.primary) else null,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(Modifier.padding(10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text((if (selected) "✓ " else "") + ag.name, color = c.textPrimary, fontWeight = FontWeight.Bold)
                                Text("${ag.licenseNo} · ${ag.managerName}", color = c.textSecondary, fontSize = 12.sp)
                                // Shows registered pilgrims against the quota, for example "Hacı:
                                // 12/45".
                                Text("Hacı: ${ag.registeredPilgrimsCount}/${ag.quota}", color = c.textSecondary, fontSize = 12.sp)
                            }
                            OutlinedButton(onClick = { onSelectAgency(ag.id) }) { Text("Seç", color = c.textPrimary) }
                        }
                        // Each toggle passes only the agency id, and the new value is left to the
                        // caller.
                        ToggleRow("Aktif/Pasif", ag.isActive) { onToggleAgencyStatus(ag.id) }
                        ToggleRow("AI", ag.isAiAssistantEnabled) { onToggleAgencyAi(ag.id) }
                        ToggleRow("Telsiz", ag.isWalkieEnabled) { onToggleAgencyWalkie(ag.id) }
                    }
                }
            }
        }

        AdminSection("Davet Kodları") {
            Text("Acente: ${targetAgency?.name ?: "—"}", color = c.textSecondary)
            FormFields(codeLabels, codeForm)
            // This form has no blank check. A press sends whatever is typed, even all blanks, and
            // then clears the form. A maximum-uses value that is not a number is sent as 0.
            Button(
                onClick = {
                    val f = codeForm
                    onGenerateInvitationCode(targetAgencyId, f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim().toIntOrNull() ?: 0, f[5].trim())
                    f.clearAll()
                },
                colors = ButtonDefaults.buttonColors(containerColor = c.primary)
            ) { Text("Kod Üret") }
            // Every invitation code in uiState is listed, whichever agency is targeted above.
            uiState.invitationCodes.forEach { code ->
                HorizontalDivider()
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(code.code, color = c.textPrimary, fontWeight = FontWeight.Bold)
                        // Reads like "Grup A · 3/10 · Aktif". Green means active and red means
                        // frozen.
                        Text(
                            "${code.groupName} · ${code.usedCount}/${code.maxUses} · " + if (code.isActive) "Aktif" else "Donduruldu",
                            color = if (code.isActive) c.success else c.danger, fontSize = 12.sp
                        )
                    }
                    // Codes are toggled and deleted by their code string, not by an id.
                    OutlinedButton(onClick = { onToggleInvitationCode(code.code) }) {
                        Text(if (code.isActive) "Dondur" else "Aktifleştir", color = c.textPrimary)
                    }
                    OutlinedButton(onClick = { onDeleteInvitationCode(code.code) }) { Text("Sil", color = c.danger) }
                }
            }
            HorizontalDivider()
            Text("Davet kodu ile kayıt", color = c.textPrimary, fontWeight = FontWeight.Bold)
            FormFields(redeemLabels, redeemForm)
            // This needs a non-blank code. Unlike the other forms, it is not cleared after
            // sending, so the same values can be sent again.
            Button(
                onClick = {
                    val f = redeemForm
                    if (f[0].isNotBlank()) onRedeemInvitationCode(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim(), f[5].trim(), f[6].trim(), f[7].trim())
                },
                colors = ButtonDefaults.buttonColors(containerColor = c.primary)
            ) { Text("Kodu Kullan") }
        }

        AdminSection("Hacılar") {
            Text("Acente: ${targetAgency?.name ?: "—"}", color = c.textSecondary)
            FormFields(pilgrimLabels, pilgrimForm)
            Button(
                onClick = {
                    val f = pilgrimForm
                    if (f[0].isNotBlank()) {
                        // The pilgrim goes to the target agency, or the empty id when there is
                        // none. The name is checked above, and the other fields may be blank.
                        onAddPilgrimToGroup(targetAgencyId, f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim())
                        f.clearAll()
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = c.primary)
            ) { Text("Hacı Ekle") }
            OutlinedTextField(bulkText, { bulkText = it }, label = { Text("CSV/TSV Yapıştır") }, minLines = 3, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A blank paste sends nothing. After a send the text is cleared, whatever the
                // import result.
                Button(
                    onClick = { if (bulkText.isNotBlank()) { onBulkImportPilgrims(targetAgencyId, bulkText); bulkText = "" } },
                    colors = ButtonDefaults.buttonColors(containerColor = c.primary)
                ) { Text("Toplu Aktar") }
                // Export returns the text synchronously. It is stored here and shown until the
                // next export replaces it.
                OutlinedButton(onClick = { exportedCsv = onExportPilgrims(targetAgencyId) }) { Text("CSV Dışa Aktar", color = c.textPrimary) }
            }
            exportedCsv?.let { csv ->
                Card(colors = CardDefaults.cardColors(containerColor = c.bg), modifier = Modifier.fillMaxWidth()) {
                    // SelectionContainer lets the admin select and copy the exported text.
                    SelectionContainer { Text(csv, color = c.textPrimary, fontSize = 12.sp, modifier = Modifier.padding(8.dp)) }
                }
            }
            // Every pilgrim in uiState is listed, not only those of the target agency. Removal
            // uses the pilgrim's uid.
            uiState.pilgrimsList.forEach { p ->
                HorizontalDivider()
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(p.fullName, color = c.textPrimary, fontWeight = FontWeight.Bold)
                        Text("${p.passportNo} · Oda ${p.roomMakkah} · ${p.agencyName}", color = c.textSecondary, fontSize = 12.sp)
                    }
                    OutlinedButton(onClick = { onRemovePilgrim(p.uid) }) { Text("Çıkar", color = c.danger) }
                }
            }
        }

        AdminSection("Duyuru Yayınla") {
            FormFields(announcementLabels, announcementForm)
            Button(
                onClick = {
                    val f = announcementForm
                    if (f[0].isNotBlank()) {
                        // A blank type is sent as "info".
                        onAddAnnouncement(f[0].trim(), f[1].trim(), f[2].trim().ifBlank { "info" })
                        // Only the title and body are cleared. The type stays for the next
                        // announcement.
                        f[0] = ""; f[1] = ""
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = c.primary)
            ) { Text("Yayınla") }
        }
    }
}

/**
 * Writes "" into each slot instead of calling clear(), so the list keeps its size. An empty list
 * would make values[i] in FormFields throw.
 */
private fun SnapshotStateList<String>.clearAll() = indices.forEach { this[it] = "" }

@Composable
private fun FormFields(labels: List<String>, values: SnapshotStateList<String>) {
    // One single-line field per label, editing values[i] in place. values must have at least as
    // many slots as labels.
    labels.forEachIndexed { i, label ->
        OutlinedTextField(values[i], { values[i] = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    }
}

/** A card whose header folds and unfolds its body. */
@Composable
private fun AdminSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    val c = LocalCustomColors.current
    // rememberSaveable keeps each section's fold state when the activity is recreated. The value
    // is keyed by where the section is called, so each card folds on its own.
    var open by rememberSaveable { mutableStateOf(true) }
    Card(colors = CardDefaults.cardColors(containerColor = c.card), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth().clickable { open = !open }, verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = c.textPrimary, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f))
                Text(if (open) "▲" else "▼", color = c.textSecondary)
            }
            // A folded section drops its fields from composition. The typed text survives because
            // the form lists belong to AdminScreen.
            if (open) content()
        }
    }
}
