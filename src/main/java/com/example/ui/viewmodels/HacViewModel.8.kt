package com.example.ui.viewmodels

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.models.Announcement
import com.example.data.notifications.HacNotificationHelper
import com.example.data.repository.FirebaseRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update

/**
 * This file shows part 8 of 11 of HacViewModel. This part covers removing a pilgrim,
 * adding, deleting and showing announcements, and signing in with email and password.
 * The listed members below are declared in other parts and are used here:
 *
 * val _uiState: MutableStateFlow<HacUiState>
 * val apiRepository: ApiRepository
 * private fun onAuthenticated(user: AppUser)
 * fun speakText(text: String)
 * private fun vibratePhone(milliseconds: Long)
 */
class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {

    // Yönetim, Duyuru ve Kontrol İşlemleri
    fun removePilgrim(uid: String) {
        // The list changes at once, before the API and Firebase calls run. Their results are not
        // read here.
        _uiState.update { state -> state.copy(pilgrimsList = state.pilgrimsList.filter { it.uid != uid }) }
        viewModelScope.launch {
            apiRepository.removePilgrim(uid)
            FirebaseRepository.removePilgrim(uid)
        }
    }

    fun addAnnouncement(title: String, content: String, type: String) {
        val newAnnouncement = Announcement(
            id = "ann_${System.currentTimeMillis()}",
            title = title,
            content = content,
            type = type,
            author = if (_uiState.value.userRole == "super_admin") "Süper Admin" else "Kafile Yönetimi",
            dateStr = "Az önce"
        )
        
        // The new announcement is prepended, so the list stays newest first.
        _uiState.update { state ->
            state.copy(announcements = listOf(newAnnouncement) + state.announcements)
        }

        // The signed-in user's agency is used. If there is no user, or its agencyId is null, the
        // selected agency is used instead.
        val agencyId = _uiState.value.currentUser?.agencyId ?: _uiState.value.selectedAgencyId
        viewModelScope.launch {
            apiRepository.createAnnouncement(agencyId, newAnnouncement)
            FirebaseRepository.createAnnouncement(agencyId, newAnnouncement)
        }
        
        // Push Notification & Voice Announcement
        HacNotificationHelper.showAnnouncementNotification(getApplication<Application>().applicationContext, title, content)
        // The notification and speech fire without waiting for the remote creates.
        speakText("Yeni duyuru yayınlandı: $title")
    }

    fun deleteAnnouncement(id: String) {
        _uiState.update { state -> state.copy(announcements = state.announcements.filter { it.id != id }) }
        viewModelScope.launch {
            apiRepository.deleteAnnouncement(id)
            FirebaseRepository.deleteAnnouncement(id)
        }
    }

    // Kimlik Doğrulama & Oturum Akışı (API + Firebase hibrit destekli)
    fun loginWithEmail(email: String, pass: String): Boolean {
        // The email is lowercased so that case variants reach both backends as the same address.
        val cleanEmail = email.trim().lowercase()
        // Leading and trailing spaces are removed from the password before both sign-in attempts.
        val cleanPass = pass.trim()
        
        if (cleanEmail.isBlank() || cleanPass.isBlank()) {
            _uiState.update { it.copy(loginErrorMsg = "Lütfen e-posta ve şifrenizi giriniz.") }
            return false
        }

        _uiState.update { it.copy(isLoginLoading = true, loginErrorMsg = null) }

        // The API is tried first, and Firebase only if it fails. If Firebase sign-in also fails,
        // the API's error message is shown rather than Firebase's. A Firebase account without a
        // profile gets its own message.
        viewModelScope.launch {
            // Try the API sign-in first
            apiRepository.signIn(cleanEmail, cleanPass).fold(
                onSuccess = { user ->
                    onAuthenticated(user)
                    speakText("Hoş geldiniz, ${user.fullName}")
                    vibratePhone(100)
                },
                onFailure = { apiEx ->
                    // Fallback: attempt Firebase Auth
                    FirebaseRepository.signIn(cleanEmail, cleanPass).fold(
                        onSuccess = { uid ->
                            // Fetch custom profile details by Uid
                            FirebaseRepository.fetchUserProfile(uid).fold(
                                onSuccess = { user ->
                                    onAuthenticated(user)
                                    speakText("Hoş geldiniz, ${user.fullName}")
                                    vibratePhone(100)
                                },
                                onFailure = { err ->
                                    _uiState.update { it.copy(isLoginLoading = false, loginErrorMsg = "Hesap bulundu ama profil verisi eksik. Yönetici ile iletişime geçin.") }
                                }
                            )
                        },
                        onFailure = { fEx ->
                            // If both API and Firebase fail, display the API error message
                            val displayMsg = apiEx.message ?: "Hatalı şifre veya e-posta!"
                            _uiState.update { it.copy(isLoginLoading = false, loginErrorMsg = displayMsg) }
                        }
                    )
                }
            )
        }
        // True only means the sign-in was started. The real outcome arrives later through
        // isLoginLoading and loginErrorMsg in the UI state. False is returned only for blank
        // input.
        return true
    }
}
