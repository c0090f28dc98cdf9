package com.example.ui.viewmodels

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.models.ExpenseItem
import com.example.data.models.GuideStep
import com.example.data.models.NoteItem
import com.example.data.models.PilgrimProfile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {

    // --- Otonom Excel/CSV Toplu Hacı Kayıt Aktarımı (Dynamic Excel Auto-Parser) ---
    fun bulkImportPilgrims(agencyId: String, rawText: String): Int {
        if (rawText.isBlank()) return 0
        val lines = rawText.lines().map { it.trim() }.filter { it.isNotBlank() }
        val importedProfiles = mutableListOf<PilgrimProfile>()
        var successCount = 0

        // An unknown agencyId falls back to the first agency. With no agencies at all, the fixed
        // default names and the caller's agencyId are used.
        val currentAgency = _uiState.value.agencies.find { it.id == agencyId } ?: _uiState.value.agencies.firstOrNull()
        val agencyName = currentAgency?.name ?: "Bereket Turizm"
        val agencyMakkah = currentAgency?.makkahHotel ?: "Swissôtel Makkah"
        val agencyMadinah = currentAgency?.madinahHotel ?: "Dar Al Taqwa Hotel"

        for (line in lines) {
            // The separator is chosen per line, checking tab, then ";", then "|", and only then
            // ",". A tab line whose names contain commas still splits on tabs, and mixed files
            // work row by row.
            val separator = when {
                line.contains("\t") -> "\t"
                line.contains(";") -> ";"
                line.contains("|") -> "|"
                else -> ","
            }
            val columns = line.split(separator).map { it.trim() }
            if (columns.isEmpty() || columns[0].isBlank()) continue

            val name = columns.getOrNull(0) ?: continue
            // Header rows are recognised only by the first cell matching one of these labels, in
            // any case. A header with a different first label is imported as a pilgrim.
            if (name.equals("Ad Soyad", ignoreCase = true) || 
                name.equals("İsim", ignoreCase = true) || 
                name.equals("Name", ignoreCase = true)) continue

            // A missing or blank cell gets a random placeholder instead of failing the row. Such
            // passport, phone and room values are not checked for uniqueness.
            val passport = columns.getOrNull(1)?.takeIf { it.isNotBlank() } ?: ("U${(10000000..99999999).random()}")
            val phone = columns.getOrNull(2)?.takeIf { it.isNotBlank() } ?: ("+90 532 ${(100..999).random()} ${(10..99).random()} ${(10..99).random()}")
            val room = columns.getOrNull(3)?.takeIf { it.isNotBlank() } ?: ("${(1..18).random()}0${(1..9).random()}")
            val blood = columns.getOrNull(4)?.takeIf { it.isNotBlank() } ?: ("0 Rh+")

            // The millisecond timestamp is shared by the whole batch. Appending successCount keeps
            // ids distinct within one import.
            val newProfile = PilgrimProfile(
                id = "pilgrim_bulk_${System.currentTimeMillis()}_$successCount",
                fullName = name,
                passportNo = passport,
                idNumber = "98${(10000000..99999999).random()}",
                agencyId = currentAgency?.id ?: agencyId,
                agencyName = agencyName,
                tripBatch = "1. Kafile",
                package_type = "EXCEL_IMPORT",
                roomMakkah = room,
                hotelMakkah = agencyMakkah,
                roomMadinah = "${(2..9).random()}0${(1..9).random()}",
                hotelMadinah = agencyMadinah,
                emergencyPhone = phone,
                saudiPhone = "+966 5${(0..9).random()} ${(100..999).random()} ${(1000..9999).random()}",
                bloodType = blood,
                hajjiId = "HAC-2026-${(100..999).random()}",
                isCheckedInMakkah = false,
                isCheckedInMina = false,
                registrationStatus = "Kayıt Onaylandı",
                hasPaid = true,
                latitude = 21.4225 + (Math.random() - 0.5) * 0.01,
                longitude = 39.8262 + (Math.random() - 0.5) * 0.01,
                batteryPercent = (40..100).random()
            )
            importedProfiles.add(newProfile)
            successCount++
        }

        // With no imported rows, state, remote storage and speech are left untouched.
        if (successCount > 0) {
            val targetAgencyId = currentAgency?.id ?: agencyId
            // This total is built from the count read before the update and is sent to the remote
            // side. The local state adds successCount to the agency's current count instead.
            val newTotal = (currentAgency?.registeredPilgrimsCount ?: 0) + successCount
            _uiState.update { it.copy(
                agencies = it.agencies.map { agency ->
                    if (agency.id == targetAgencyId) {
                        agency.copy(registeredPilgrimsCount = agency.registeredPilgrimsCount + successCount)
                    } else {
                        agency
                    }
                },
                pilgrimsList = importedProfiles + it.pilgrimsList,
                message = "Excel/CSV'den $successCount hacı kaydı başarıyla sisteme aktarıldı!"
            ) }
            viewModelScope.launch {
                bulkImportPilgrimsRemote(importedProfiles, targetAgencyId, newTotal)
            }
            speakText("Excel listesinden $successCount hacı kaydı sisteme aktarıldı.")
        }
        return successCount
    }

    fun exportPilgrimsAsCsv(agencyId: String? = null): String {
        val state = _uiState.value
        // A super_admin, or a null or blank agencyId, exports every pilgrim.
        val pilgrimsToExport = if (state.userRole == "super_admin" || agencyId.isNullOrBlank())
            state.pilgrimsList
        else
            state.pilgrimsList.filter { it.agencyId == agencyId }

        val sb = StringBuilder()
        // The output is semicolon-separated, and its header starts with "Ad Soyad", so a bulk
        // import skips that row.
        sb.append("Ad Soyad;Pasaport No;Telefon;Mekke Oda;Medine Oda;Kan Grubu;Acente;Hacı No\n")
        pilgrimsToExport.forEach { p ->
            sb.append("${p.fullName};${p.passportNo};${p.emergencyPhone};${p.roomMakkah};${p.roomMadinah};${p.bloodType};${p.agencyName};${p.hajjiId}\n")
        }
        return sb.toString()
    }

    fun incrementTasbih() {
        vibratePhone(35)
        _uiState.update { currentState ->
            val list = currentState.tasbihItems.toMutableList()
            val idx = currentState.activeTasbihIndex
            // selectTasbihItem stores any index, so an out-of-range index leaves the list
            // unchanged here.
            if (idx >= 0 && idx < list.size) {
                val item = list[idx]
                var newCount = item.currentCount + 1
                var newLoops = item.totalLoops
                // Reaching targetCount wraps the count to 0, adds a loop and gives a longer
                // vibration. A targetCount of 1 or less completes a loop on every tap.
                if (newCount >= item.targetCount) {
                    newLoops++
                    newCount = 0
                    vibratePhone(200)
                }
                list[idx] = item.copy(currentCount = newCount, totalLoops = newLoops)
            }
            currentState.copy(tasbihItems = list)
        }
    }

    fun resetTasbih() {
        vibratePhone(70)
        _uiState.update { currentState ->
            val list = currentState.tasbihItems.toMutableList()
            val idx = currentState.activeTasbihIndex
            if (idx >= 0 && idx < list.size) {
                list[idx] = list[idx].copy(currentCount = 0)
            }
            currentState.copy(tasbihItems = list)
        }
    }

    fun selectTasbihItem(index: Int) {
        _uiState.update { it.copy(activeTasbihIndex = index) }
    }

    fun selectGuideStep(step: GuideStep) {
        _uiState.update { it.copy(selectedGuideStep = step) }
    }

    // --- Seyahat Bütçesi ---
    fun addExpense(title: String, amountSar: Double, category: String) {
        // Without a signed-in user nothing is added, either locally or remotely.
        val currentUserId = _uiState.value.currentUser?.uid ?: return
        val newExp = ExpenseItem(
            id = "exp_${System.currentTimeMillis()}",
            title = title,
            amountSar = amountSar,
            category = category,
            date = "Bugün"
        )
        // The list updates before the remote write, and its result is not awaited.
        _uiState.update { it.copy(expenses = listOf(newExp) + it.expenses) }
        viewModelScope.launch {
            addExpenseRemote(currentUserId, newExp)
        }
    }

    fun deleteExpense(id: String) {
        // The local removal happens even if the remote delete later fails.
        _uiState.update { it.copy(expenses = it.expenses.filter { e -> e.id != id }) }
        viewModelScope.launch {
            deleteExpenseRemote(id)
        }
    }

    // --- Dua Defteri & Notlar ---
    fun addNote(title: String, content: String, isDuaRequest: Boolean) {
        val currentUserId = _uiState.value.currentUser?.uid ?: return
        val newNote = NoteItem(
            id = "note_${System.currentTimeMillis()}",
            title = title,
            content = content,
            isDuaRequest = isDuaRequest,
            createdAt = "Bugün"
        )
        _uiState.update { it.copy(notes = listOf(newNote) + it.notes) }
        viewModelScope.launch {
            addNoteRemote(currentUserId, newNote)
        }
    }

    fun deleteNote(id: String) {
        _uiState.update { it.copy(notes = it.notes.filter { n -> n.id != id }) }
        viewModelScope.launch {
            deleteNoteRemote(id)
        }
    }
}
