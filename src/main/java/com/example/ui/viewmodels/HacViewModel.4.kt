package com.example.ui.viewmodels

import android.app.Application
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.models.FlightInfo
import com.example.data.models.HotelInfo
import com.example.data.models.PanicAlert
import com.example.data.models.TransferInfo
import com.example.data.models.VisaInfo
import com.example.data.notifications.HacNotificationHelper
import com.example.data.repository.FirebaseRepository
import com.example.ui.theme.AppThemeMode
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale

class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {

    // Text-to-Speech Initialization
    private var tts: TextToSpeech? = null
    private var isTtsReady = false

    private fun initTts() {
        try {
            // Initialization is asynchronous and onInit arrives later. If the constructor throws,
            // tts stays null and speech stays disabled.
            tts = TextToSpeech(getApplication(), this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val turkish = Locale("tr", "TR")
            val result = tts?.setLanguage(turkish)
            // If Turkish data is missing or unsupported, the device default locale is used
            // instead.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts?.setLanguage(Locale.getDefault())
            }
            // 0.70f is 70% of normal speed and 0.95f is just under normal pitch (1.0).
            tts?.setSpeechRate(0.70f)
            tts?.setPitch(0.95f)
            
            // Android cihaz üzerindeki en yüksek kaliteli Türkçe dili (Voice) seçimi
            val bestTurkishVoice = selectBestTurkishVoice()
            if (bestTurkishVoice != null) {
                tts?.voice = bestTurkishVoice
            }

            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) {
                    // UtteranceProgressListener callbacks come on a TextToSpeech worker thread.
                    // StateFlow update is atomic, so these writes do not overwrite a concurrent
                    // change from the main thread.
                    _uiState.update { it.copy(isDailyBriefingPlaying = false) }
                }
                override fun onError(utteranceId: String?) {
                    _uiState.update { it.copy(isDailyBriefingPlaying = false) }
                }
            })
            // The flag is set only on SUCCESS. Until then, or if init fails, speakText does
            // nothing.
            isTtsReady = true
        }
    }

    /**
     * Returns null when the engine, its voice list or any "tr" voice is missing. The voice chosen
     * by setLanguage then stays active.
     */
    private fun selectBestTurkishVoice(): Voice? {
        val engine = tts ?: return null
        val voices = engine.voices ?: return null
        
        val trVoices = voices.filter { it.locale.language == "tr" }
        if (trVoices.isEmpty()) return null
        
        // 1. Kalitesi yüksek ve ağ bağlantısı gerektirmeyen sesleri ara
        val offlineHighQuality = trVoices.filter { it.quality >= Voice.QUALITY_HIGH && !it.isNetworkConnectionRequired }
        if (offlineHighQuality.isNotEmpty()) return offlineHighQuality.first()
        
        // 2. Aksi halde en azından kalitesi yüksek bir Türkçe sesi dön
        val highQuality = trVoices.filter { it.quality >= Voice.QUALITY_HIGH }
        if (highQuality.isNotEmpty()) return highQuality.first()
        
        // 3. Yoksa listedeki ilk Türkçe sesi dön
        return trVoices.first()
    }

    fun speakText(text: String) {
        // When muted, the call returns before stopSpeech, so nothing is stopped or queued.
        if (_uiState.value.isMuted) return
        if (isTtsReady && tts != null) {
            // stopSpeech resets isDailyBriefingPlaying to false, so it must run before the flag is
            // set to true. In the reverse order the flag would end up false while speech plays.
            stopSpeech()
            _uiState.update {
                it.copy(isDailyBriefingPlaying = true)
            }
            // QUEUE_FLUSH discards anything still queued. Every utterance shares the id "HacTTS",
            // so onDone and onError cannot tell which text finished.
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "HacTTS")
        }
    }

    fun stopSpeech() {
        tts?.stop()
        _uiState.update { it.copy(isDailyBriefingPlaying = false) }
    }

    // --- HUB MENU ---
    fun selectTab(tab: AppNavTab) {
        stopSpeech() // Ekran değiştikçe sesi kes
        _uiState.update { it.copy(activeTab = tab, isHubMenuOpen = false) }
    }

    fun toggleHubMenu(open: Boolean) {
        _uiState.update { it.copy(isHubMenuOpen = open) }
    }

    fun setTheme(themeMode: AppThemeMode) {
        _uiState.update { it.copy(themeMode = themeMode) }
    }

    fun toggleUltraBatterySaver() {
        _uiState.update { state ->
            val nextState = !state.isUltraBatterySaverEnabled
            state.copy(
                isUltraBatterySaverEnabled = nextState,
                themeMode = if (nextState) AppThemeMode.AMOLED_BLACK else state.themeMode, // Az pil tüketmesi için OLED siyah teması yükle
                amberConfirmationMessage = if (nextState) 
                    "Ultra Pil Tasarrufu Modu Aktif: Ekran ve GPS optimize edildi." 
                    else "Standart Güç Modu Aktif."
            )
        }
    }

    // --- ACİL DURUM & SOS MEKANİZMASI ---
    fun triggerPanic() {
        vibratePhone(600L)
        
        val p = _uiState.value.profile
        val newAlert = PanicAlert(
            id = "panic_${System.currentTimeMillis()}",
            pilgrimUid = p.uid,
            pilgrimName = p.fullName,
            pilgrimPhone = p.emergencyPhone,
            pilgrimSaudiPhone = p.saudiPhone,
            pilgrimPassport = p.passportNo,
            agencyId = p.agencyId,
            agencyName = p.agencyName,
            groupDetails = p.groupName,
            accommodationName = "${p.hotelMakkah} (Oda: ${p.roomMakkah})",
            bloodType = p.bloodType,
            locationName = "Mescid-i Haram / Kâbe Meydanı",
            currentLat = p.currentLat,
            currentLng = p.currentLng,
            batteryStatus = _uiState.value.batteryPercent,
            timestamp = "Şimdi (Canlı Alarm)",
            isResolved = false
        )

        _uiState.update {
            it.copy(
                isPanicActive = true,
                isPanicResolved = false,
                panicAlerts = listOf(newAlert) + it.panicAlerts
            )
        }

        // SOS kaydını önce API'ye, ardından Firebase'e gönder
        viewModelScope.launch {
            // The Firebase write runs only after the API call returns.
            val apiRepo = getApiRepository()
            apiRepo.createPanicAlert(newAlert)
            // Native Firebase Service entegrasyonu
            FirebaseRepository.createPanicAlert(p.uid, newAlert)
        }

        // Yerel SOS bildirimini göster; Suudi numarası boşsa acil durum numarası kullanılır
        HacNotificationHelper.showPanicSosNotification(
            getApplication<Application>().applicationContext,
            p.fullName,
            "Mescid-i Haram (Canlı Koordinat)",
            p.saudiPhone.ifBlank { p.emergencyPhone }
        )
        
        // This goes through speakText, so nothing is spoken while muted.
        speakText("Acil durum alarmı kafile başkanına, acente adminine ve süper admine canlı konumunuzla iletildi.")
    }

    fun resolvePanic() {
        // Ids are captured before the update marks every alert resolved. That way only alerts open
        // at this moment are resolved remotely.
        val openAlerts = _uiState.value.panicAlerts.filter { !it.isResolved }
        val openAlertIds = openAlerts.map { it.id }
        
        _uiState.update {
            it.copy(
                isPanicActive = false,
                isPanicResolved = true,
                panicAlerts = it.panicAlerts.map { alert -> alert.copy(isResolved = true) }
            )
        }
        viewModelScope.launch {
            resolvePanicAlertsRemotely(openAlertIds)
        }
        speakText("Acil durum alarmı sonlandırıldı.")
    }

    fun resolveSpecificPanicAlert(alertId: String) {
        _uiState.update {
            it.copy(
                panicAlerts = it.panicAlerts.map { alert ->
                    if (alert.id == alertId) alert.copy(isResolved = true) else alert
                },
                amberConfirmationMessage = "Acil durum çağrısı çözüldü olarak işaretlendi."
            )
        }
        viewModelScope.launch {
            FirebaseRepository.resolvePanicAlert(alertId)
        }
    }

    // --- HAC LOJİSTİK ---
    fun saveLogistics(
        flight: FlightInfo,
        hotel: HotelInfo,
        transfer: TransferInfo,
        visa: VisaInfo
    ) {
        // Without a current user, neither local state nor remote storage is changed.
        val agencyId = _uiState.value.currentUser?.agencyId ?: return

        _uiState.update {
            it.copy(
                flightInfo = flight,
                hotelInfo = hotel,
                transferInfo = transfer,
                visaInfo = visa
            )
        }

        viewModelScope.launch {
            persistLogistics(agencyId, flight, hotel, transfer, visa)
        }
    }
}
