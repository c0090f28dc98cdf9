package com.example.ui.viewmodels

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.models.Agency
import com.example.data.models.AiChatMessage
import com.example.data.network.GeminiService
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// AI advisor message flow, agency toggles, video call window and agency creation actions.
// Members used here and declared elsewhere in the class:
//   val _uiState: MutableStateFlow<HacUiState>
//   fun speakText(text: String)
class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {

    // Send AI Chat prompt
    fun sendAiPrompt(prompt: String) {
        if (prompt.isBlank()) return

        val currentAgency = _uiState.value.currentAgency
        // A null agency skips this check and goes to the advisor with a null config.
        if (currentAgency != null && !currentAgency.isAiAssistantEnabled) {
            // The agency has the AI advisor module turned off
            val msgUser = AiChatMessage(id = "user_${System.currentTimeMillis()}", content = prompt, isFromUser = true, relativeTime = "Şimdi")
            val msgBlocked = AiChatMessage(
                id = "ai_blocked_${System.currentTimeMillis()}",
                content = "⚠️ Muhterem Hacım, bağlı olduğunuz acente (${currentAgency.name}) bu paket için Yapay Zeka Danışman modülünü aktif etmemiştir. Bilgi almak için acente yetkilinizle iletişime geçebilirsiniz.",
                isFromUser = false,
                relativeTime = "Şimdi"
            )
            // Both messages go in one update, so the prompt never shows without its reply.
            _uiState.update { state ->
                state.copy(aiChatMessages = state.aiChatMessages + msgUser + msgBlocked)
            }
            // Returning here keeps the disabled agency from reaching the advisor and leaves
            // isAiLoading untouched.
            return
        }

        val userMsg = AiChatMessage(id = "user_${System.currentTimeMillis()}", content = prompt, isFromUser = true, relativeTime = "Şimdi")
        _uiState.update { state ->
            state.copy(aiChatMessages = state.aiChatMessages + userMsg, isAiLoading = true)
        }

        viewModelScope.launch {
            // Read again inside the coroutine, so the config comes from the agency current at
            // launch, not from the check above.
            val currentAgency = _uiState.value.currentAgency
            val agencyConfig = currentAgency?.let {
                GeminiService.AiConfig(
                    provider = it.aiProvider,
                    model = it.aiModel,
                    customApiKey = it.aiApiKey
                )
            }

            val responseText = GeminiService.askHacAdvisor(prompt, agencyConfig)

            val aiMsg = AiChatMessage(id = "ai_${System.currentTimeMillis()}", content = responseText, isFromUser = false, relativeTime = "Şimdi")
            // isAiLoading is cleared in the same update that adds the reply.
            _uiState.update { state ->
                state.copy(aiChatMessages = state.aiChatMessages + aiMsg, isAiLoading = false)
            }
        }
    }

    fun toggleAgencyAiAssistant(agencyId: String) {
        toggleAgencyAi(agencyId)
    }

    fun toggleAgencyAi(agencyId: String) {
        // The lambda of update can run more than once under contention, so newState holds the
        // value from the attempt that was committed. If no agency has this id, it stays true and
        // true is still sent.
        var newState = true
        _uiState.update { state ->
            state.copy(
                agencies = state.agencies.map {
                    if (it.id == agencyId) {
                        newState = !it.isAiAssistantEnabled
                        it.copy(isAiAssistantEnabled = newState)
                    } else it
                },
                statusMessage = "Acente Yapay Zeka (Gemini AI) erişim durumu güncellendi."
            )
        }
        viewModelScope.launch {
            runAgencyAiToggle(agencyId, newState)
        }
    }

    /**
     * Same capture pattern as toggleAgencyAi: if the id matches no agency, true is sent to
     * runAgencyWalkieToggle.
     */
    fun toggleAgencyWalkie(agencyId: String) {
        var newState = true
        _uiState.update { state ->
            state.copy(
                agencies = state.agencies.map {
                    if (it.id == agencyId) {
                        newState = !it.isWalkieEnabled
                        it.copy(isWalkieEnabled = newState)
                    } else it
                },
                statusMessage = "Acente Telsiz erişim durumu güncellendi."
            )
        }
        viewModelScope.launch {
            runAgencyWalkieToggle(agencyId, newState)
        }
    }

    /**
     * Same capture pattern as toggleAgencyAi: if the id matches no agency, true is sent to
     * runAgencyVideoCallToggle.
     */
    fun toggleAgencyVideoCall(agencyId: String) {
        var newlyEnabled = true
        _uiState.update { state ->
            state.copy(
                agencies = state.agencies.map {
                    if (it.id == agencyId) {
                        newlyEnabled = !it.isVideoCallEnabled
                        it.copy(isVideoCallEnabled = newlyEnabled)
                    } else it
                },
                statusMessage = "Acente görüntülü arama erişim durumu güncellendi."
            )
        }
        viewModelScope.launch {
            runAgencyVideoCallToggle(agencyId, newlyEnabled)
        }
    }

    /**
     * The hours are stored as given, without range or order checks.
     */
    fun setAgencyVideoCallWindow(agencyId: String, startHour: Int, endHour: Int) {
        _uiState.update { state ->
            state.copy(
                agencies = state.agencies.map {
                    if (it.id == agencyId) {
                        it.copy(videoCallStartHour = startHour, videoCallEndHour = endHour)
                    } else it
                },
                statusMessage = "Görüntülü arama saat aralığı güncellendi."
            )
        }
        viewModelScope.launch {
            runAgencyVideoCallWindow(agencyId, startHour, endHour)
        }
    }

    // Directory actions: Create new Agency
    fun createAgency(
        name: String,
        licenseNo: String,
        managerName: String,
        contactPhone: String,
        saudiPhone: String,
        makkahHotel: String,
        madinahHotel: String,
        quota: Int
    ) {
        val newId = "agency_${System.currentTimeMillis()}"
        // The fallback draws from 1000..9999 inclusive, so it always has four digits.
        val actualLicense = licenseNo.ifBlank { "TURSAB-${(1000..9999).random()}" }
        val actualMakkah = makkahHotel.ifBlank { "Mekke Oteli" }
        val actualMadinah = madinahHotel.ifBlank { "Medine Oteli" }
        // Zero or a negative quota becomes 100, e.g. quota = 0 gives maxQuota = 100.
        val actualQuota = if (quota > 0) quota else 100

        val newAgency = Agency(
            id = newId,
            name = name,
            licenseNumber = actualLicense,
            managerName = managerName,
            contactPhone = contactPhone,
            saudiEmergencyPhone = saudiPhone,
            makkahHotelName = actualMakkah,
            madinahHotelName = actualMadinah,
            maxQuota = actualQuota,
            currentPilgrims = 0,
            isActive = true,
            isAiAssistantEnabled = true,
            isWalkieEnabled = true,
            subscriptionPlan = "Enterprise SaaS Pro",
            registrationDate = "Bugün"
        )

        // Prepending puts the new agency first in the list, and it becomes the selected one.
        _uiState.update { state ->
            state.copy(
                agencies = listOf(newAgency) + state.agencies,
                selectedAgencyId = newAgency.id,
                statusMessage = "'$name' acentesi başarıyla sisteme tanımlandı."
            )
        }

        viewModelScope.launch {
            runAgencyCreate(newAgency)
        }

        // Play a small announcement in Turkish
        speakText("$name acentesi sisteme eklendi.")
    }

    /**
     * Same capture pattern as toggleAgencyAi: if the id matches no agency, true is sent to
     * runAgencyStatusToggle.
     */
    fun toggleAgencyStatus(agencyId: String) {
        var newStatus = true
        _uiState.update { state ->
            state.copy(
                agencies = state.agencies.map {
                    if (it.id == agencyId) {
                        newStatus = !it.isActive
                        it.copy(isActive = newStatus)
                    } else it
                }
            )
        }
        viewModelScope.launch {
            runAgencyStatusToggle(agencyId, newStatus)
        }
    }
}
