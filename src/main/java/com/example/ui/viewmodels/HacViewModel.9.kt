package com.example.ui.viewmodels

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.models.AppUser
import com.example.data.models.FamilyPortalData
import com.example.data.models.PilgrimProfile
import com.example.data.repository.FirebaseRepository
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {

    /**
     * Returns true once the input passes the local checks and the async sign-up has started; the
     * real outcome arrives later through uiState. False means nothing was launched.
     */
    fun registerUserWithInvitation(
        email: String,
        pass: String,
        fullName: String,
        invitationCodeInput: String,
        phone: String = "",
        passportNo: String = "",
        roomNo: String = "",
        bloodType: String = ""
    ): Boolean {
        // Email is lowercased and the invitation code uppercased, so casing typed by the user does
        // not affect matching. The password is trimmed, so surrounding spaces are dropped before
        // the length check.
        val cleanEmail = email.trim().lowercase()
        val cleanPass = pass.trim()
        val cleanCode = invitationCodeInput.trim().uppercase()

        // Only checks for an "@"; any further format checking is left to the backend.
        if (cleanEmail.isBlank() || !cleanEmail.contains("@")) {
            _uiState.update { it.copy(feedbackMessage = "Lütfen geçerli bir e-posta adresi giriniz.") }
            return false
        }
        if (cleanPass.length < 4) {
            _uiState.update { it.copy(feedbackMessage = "Şifreniz en az 4 karakter olmalıdır.") }
            return false
        }
        if (fullName.isBlank()) {
            _uiState.update { it.copy(feedbackMessage = "Lütfen Ad Soyad bilginizi giriniz.") }
            return false
        }

        // Every failure path below sets isLoading back to false.
        _uiState.update { it.copy(isLoading = true, feedbackMessage = null) }

        viewModelScope.launch {
            // Try the backend API first; fall back to Firebase sign-up if it fails
            val apiResult = apiRepository.signUpWithInvitation(cleanEmail, cleanPass, fullName.trim(), cleanCode)
            val apiUser = apiResult.getOrNull()
            // When the API sign-up succeeds, the Firebase path is skipped entirely.
            if (apiUser != null) {
                onAuthenticated(apiUser)
                vibratePhone(200)
                speakText("Tebrikler ${apiUser.fullName}. Kafilenize kaydınız tamamlandı.")
                return@launch
            }

            val result = FirebaseRepository.signUp(cleanEmail, cleanPass)
            val uid = result.getOrNull()
            if (uid == null) {
                _uiState.update { 
                    it.copy(
                        isLoading = false,
                        feedbackMessage = apiResult.exceptionOrNull()?.message
                            ?: result.exceptionOrNull()?.message
                            ?: "Hesap oluşturulamadı. Bu e-posta zaten kayıtlı olabilir."
                    ) 
                }
                return@launch
            }

            val codeResult = FirebaseRepository.redeemInvitationCode(cleanCode)
            val redeemedCode = codeResult.getOrNull()

            if (redeemedCode == null) {
                // Sign-up has already signed in the new account, so it is signed out again when
                // the code cannot be redeemed.
                FirebaseRepository.signOut()
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        feedbackMessage = codeResult.exceptionOrNull()?.message
                            ?: "Geçersiz veya dolu davet kodu."
                    )
                }
                speakText("Geçersiz davet kodu. Davetsiz kayıt yapılamaz.")
                vibratePhone(300)
                return@launch
            }

            // The suffix is three random digits, so ids look like "HAC-2026-437".
            val hajjiId = "HAC-2026-${(100..999).random()}"
            // Blank optional fields get placeholder values. A blank passport becomes "U" plus
            // eight random digits, such as "U12345678".
            val profilePhone = phone.ifBlank { "+90 500 000 00 00" }
            val profilePassport = passportNo.ifBlank { "U${(10000000..99999999).random()}" }
            val profileRoom = roomNo.ifBlank { "1408" }
            val profileBloodType = bloodType.ifBlank { "0 Rh+" }

            val appUser = AppUser(
                uid = uid,
                email = cleanEmail,
                fullName = fullName.trim(),
                role = "pilgrim",
                agencyId = redeemedCode.agencyId,
                agencyName = redeemedCode.agencyName,
                hajiNumber = hajjiId,
                invitationCode = redeemedCode.code,
                phone = profilePhone,
                passportNo = profilePassport,
                roomNo = profileRoom,
                bloodType = profileBloodType
            )

            // These fields are copied from appUser so both stored records carry the same defaults.
            val newProfile = PilgrimProfile(
                uid = uid,
                name = appUser.fullName,
                passportNo = appUser.passportNo,
                agencyId = redeemedCode.agencyId,
                agencyName = redeemedCode.agencyName,
                groupName = redeemedCode.groupName,
                invitationCode = redeemedCode.code,
                hotelMakkah = redeemedCode.hotelMakkah,
                roomNo = appUser.roomNo,
                hotelMadinah = redeemedCode.hotelMadinah,
                phone = appUser.phone,
                bloodType = appUser.bloodType,
                hajiNumber = hajjiId,
                isActive = true,
                status = "Kayıt Yaptı",
                isLocationSharing = true
            )

            FirebaseRepository.saveUserProfile(appUser)
            FirebaseRepository.savePilgrim(newProfile)

            // The profile is set before onAuthenticated so it is already in place when the
            // authenticated state is applied.
            _uiState.update { it.copy(currentPilgrimProfile = newProfile) }
            onAuthenticated(appUser)
            vibratePhone(200)
            speakText("Tebrikler ${appUser.fullName}. ${redeemedCode.agencyName} kafilesine kaydınız tamamlandı.")
        }

        return true
    }

    fun logout() {
        detachFirestoreListeners()
        apiRepository.signOut()
        FirebaseRepository.signOut()
        // Every per-user list is cleared, and the role returns to "pilgrim", so the next account
        // starts empty.
        _uiState.update {
            it.copy(
                pilgrims = emptyList(),
                alerts = emptyList(),
                chatMessages = emptyList(),
                agencyPilgrims = emptyList(),
                isAuthenticated = false,
                currentUser = null,
                userRole = "pilgrim",
                systemLogs = emptyList(),
                agencyInvitationCodes = emptyList(),
                notifications = emptyList(),
                feedbackMessage = "Oturum başarıyla kapatıldı.",
                familyMembers = emptyList(),
                familyPortalData = FamilyPortalData()
            )
        }
        speakText("Oturum kapatıldı.")
    }

    fun setUserRole(role: String) {
        _uiState.update { it.copy(userRole = role) }
    }

    fun selectAgency(agencyId: String) {
        _uiState.update { it.copy(activeAgencyId = agencyId) }
    }

    fun clearFeedback() {
        _uiState.update { it.copy(feedbackMessage = null) }
    }

}
