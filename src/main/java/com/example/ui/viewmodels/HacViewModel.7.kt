package com.example.ui.viewmodels

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.models.InvitationCode
import com.example.data.models.PilgrimProfile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows one part of the HacViewModel class. This part holds the actions that
// create, toggle, delete and redeem invitation codes and that add pilgrims. It uses these
// members declared elsewhere in the class:
//   val _uiState: MutableStateFlow<HacUiState>
//   fun speakText(text: String)
//   private fun vibratePhone(milliseconds: Long)
class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {

    // Bir "Davet Kodu" üretir
    fun generateInvitationCode(
        agencyId: String,
        customCode: String,
        groupName: String,
        hotelMakkah: String,
        hotelMadinah: String,
        maxUses: Int,
        note: String
    ) {
        // Falls back to the first agency when no id matches. agency is null only when the list is
        // empty, and then the given agencyId and default texts are used.
        val agency = _uiState.value.agencies.find { it.id == agencyId } 
            ?: _uiState.value.agencies.firstOrNull()
            
        val agencyName = agency?.name ?: "Ufuk Seyahat"
        // A blank custom code becomes the first three letters of the agency name, upper-cased,
        // plus a random four-digit number. For example, a name starting "Abc" could give
        // "ABC-4821". Custom codes are trimmed and upper-cased the same way redeemInvitationCode
        // normalizes input, so they can match.
        val codeStr = customCode.trim().uppercase().ifBlank { "${agencyName.take(3).uppercase()}-${(1000..9999).random()}" }
        
        // A maxUses of zero or less becomes 50. Every new code starts active with usedCount 0.
        val unitCode = InvitationCode(
            code = codeStr,
            agencyId = agency?.id ?: agencyId,
            agencyName = agencyName,
            groupName = groupName.ifBlank { "Genel Mekke-Medine Kafilesi" },
            hotelMakkah = hotelMakkah.ifBlank { agency?.makkahHotel ?: "Mekke Oteli" },
            hotelMadinah = hotelMadinah.ifBlank { agency?.madinahHotel ?: "Medine Oteli" },
            maxUses = if (maxUses > 0) maxUses else 50,
            usedCount = 0,
            expiryDate = "30.06.2026",
            isActive = true,
            note = note.ifBlank { "Acente Kafile Davet Kodu" }
        )

        // The new code goes first, and any entry with the same code string is dropped. Codes stay
        // unique in the list, and reusing a code resets its usedCount to 0.
        _uiState.update { s ->
            s.copy(
                invitationCodes = listOf(unitCode) + s.invitationCodes.filter { it.code != codeStr },
                statusMessage = "Davet Kodu Oluşturuldu: $codeStr"
            )
        }
        // Runs after the state update in viewModelScope, so the list already shows the code
        // whatever persistence does.
        viewModelScope.launch { persistGeneratedCode(unitCode) }
        speakText("Hacılar için davet kodu üretildi: $codeStr")
    }

    // Toggle davet kodunu dondur/çöz
    fun toggleInvitationCode(code: String) {
        // Set inside the update lambda to the flipped state of the matched code, then passed to
        // persistence so the stored flag follows the list.
        var newActive = true
        _uiState.update { s ->
            val updatedList = s.invitationCodes.map {
                if (it.code == code) {
                    newActive = !it.isActive
                    it.copy(isActive = newActive)
                } else it
            }
            s.copy(invitationCodes = updatedList)
        }
        viewModelScope.launch { persistToggledCode(code, newActive) }
    }

    // Davet kodunu sil
    fun deleteInvitationCode(code: String) {
        _uiState.update { s ->
            s.copy(invitationCodes = s.invitationCodes.filter { it.code != code })
        }
        viewModelScope.launch { persistDeletedCode(code) }
    }

    // Kullanıcının (Hacı) davet koduyla acentesine katılmasını ve profilinin otomatik eşleşmesini sağlar
    fun redeemInvitationCode(
        inputCode: String,
        fullName: String,
        passportNo: String,
        saudiVisaNo: String,
        phone: String,
        bloodType: String,
        roomMakkah: String,
        roomMadinah: String
    ): Boolean {
        val code = inputCode.trim().uppercase()
        // Only active codes match, so a frozen code gets the same rejection as an unknown one.
        val matchedCode = _uiState.value.invitationCodes.find { it.code == code && it.isActive }
        
        if (matchedCode == null) {
            _uiState.update { it.copy(statusMessage = "Geçersiz veya süresi dolmuş davet kodu!") }
            speakText("Girdiğiniz davet kodu bulunamadı. Lütfen acentenizden aldığınız kodu kontrol ediniz.")
            return false
        }
        
        // Quota check. With maxUses 50, redeeming is refused once usedCount has reached 50.
        if (matchedCode.usedCount >= matchedCode.maxUses) {
            _uiState.update { it.copy(statusMessage = "Bu davet kodunun kontenjanı dolmuştur!") }
            speakText("Bu davet kodunun kontenjanı dolmuştur.")
            return false
        }
        
        val hajjiId = "HAC-2026-${(100..999).random()}"
        val currentProfile = _uiState.value.profile
        
        // Blank personal fields keep the current profile's values. Agency, group and hotels always
        // come from the code, and blank room numbers get fixed defaults.
        val redeemedProfile = currentProfile.copy(
            fullName = fullName.ifBlank { currentProfile.fullName },
            passportNo = passportNo.ifBlank { currentProfile.passportNo },
            saudiVisaNo = saudiVisaNo.ifBlank { currentProfile.saudiVisaNo },
            agencyId = matchedCode.agencyId,
            agencyName = matchedCode.agencyName,
            groupName = matchedCode.groupName,
            invitationCodeUsed = matchedCode.code,
            hotelNameMakkah = matchedCode.hotelMakkah,
            roomMakkah = roomMakkah.ifBlank { "1408" },
            hotelNameMadinah = matchedCode.hotelMadinah,
            roomMadinah = roomMadinah.ifBlank { "602" },
            emergencyPhone = phone.ifBlank { currentProfile.emergencyPhone },
            bloodType = bloodType.ifBlank { currentProfile.bloodType },
            hajjNumber = hajjiId,
            isApprovedByAgency = true
        )
        
        // The code's usedCount, the agency total, the profile and the pilgrim list change in one
        // update. The redeemed profile moves to the front, replacing any entry with the same uid.
        _uiState.update { s ->
            val newCodes = s.invitationCodes.map {
                if (it.code == code) it.copy(usedCount = it.usedCount + 1) else it
            }
            val updatedAgencies = s.agencies.map {
                if (it.id == matchedCode.agencyId) it.copy(registeredPilgrimsCount = it.registeredPilgrimsCount + 1) else it
            }
            
            s.copy(
                profile = redeemedProfile,
                agencies = updatedAgencies,
                invitationCodes = newCodes,
                pilgrimsList = listOf(redeemedProfile) + s.pilgrimsList.filter { it.uid != redeemedProfile.uid },
                statusMessage = "Kayıt Başarılı! ${matchedCode.agencyName} kafilesine hoş geldiniz."
            )
        }
        
        vibratePhone(150L)
        speakText("Tebrikler. ${matchedCode.agencyName} kafilesine kaydınız tamamlandı.")
        return true
    }

    // Bir hacıyı doğrudan kafileye ekler
    fun addPilgrimDirect(
        agencyId: String,
        fullName: String,
        passportNo: String,
        phone: String,
        roomMakkah: String,
        bloodType: String
    ) {
        val agency = _uiState.value.agencies.find { it.id == agencyId } 
            ?: _uiState.value.agencies.firstOrNull()
            
        val uid = "pilgrim_${System.currentTimeMillis()}"
        // The visa number is "98" plus eight random digits. A blank passport becomes "U" plus
        // eight random digits.
        val visaNo = "98${(10000000..99999999).random()}"
        val finalPassport = passportNo.ifBlank { "U${(10000000..99999999).random()}" }
        val hajjiId = "HAC-2026-${(100..999).random()}"
        
        val pilgrim = PilgrimProfile(
            uid = uid,
            fullName = fullName,
            passportNo = finalPassport,
            saudiVisaNo = visaNo,
            agencyId = agency?.id ?: agencyId,
            agencyName = agency?.name ?: "Ufuk Seyahat",
            groupName = "1. Kafile",
            invitationCodeUsed = "DIRECT_ADMIN",
            hotelNameMakkah = agency?.makkahHotel ?: "Swissôtel Makkah",
            roomMakkah = roomMakkah.ifBlank { "100" },
            hotelNameMadinah = agency?.madinahHotel ?: "Dar Al Taqwa Hotel",
            roomMadinah = "200",
            emergencyPhone = phone,
            bloodType = bloodType.ifBlank { "0 Rh+" },
            hajjNumber = hajjiId,
            currentStatus = "Otele Giriş Yaptı",
            shareLocationWithAgency = true
        )
        
        // The pilgrim is prepended without removing duplicates. A count changes only if some
        // agency id equals the pilgrim's agencyId.
        _uiState.update { s ->
            val updatedAgencies = s.agencies.map {
                if (it.id == pilgrim.agencyId) it.copy(registeredPilgrimsCount = it.registeredPilgrimsCount + 1) else it
            }
            s.copy(
                agencies = updatedAgencies,
                pilgrimsList = listOf(pilgrim) + s.pilgrimsList,
                statusMessage = "$fullName kafile listesine eklendi."
            )
        }
        
        viewModelScope.launch { persistDirectPilgrim(pilgrim, agency) }
    }
}
