package com.example.ui.viewmodels

import android.app.Application
import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.alarm.PrayerAlarmScheduler
import com.example.data.models.Agency
import com.example.data.models.FamilyMessage
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {

    private var tts: TextToSpeech? = null
    private var mediaPlayer: MediaPlayer? = null
    private var mediaRecorder: MediaRecorder? = null
    private var recordingFile: File? = null

    // --- FAMILY PORTAL & MESSAGING ACTIONS ---
    fun sendFamilyMessage(text: String, isDua: Boolean) {
        if (text.isBlank()) return
        val uid = _uiState.value.currentUser?.uid ?: return
        val myName = _uiState.value.profile.fullName

        val newMsg = FamilyMessage(
            id = "fm_${System.currentTimeMillis()}",
            senderName = "$myName (Siz)",
            senderRole = "Hacı",
            text = text.trim(),
            timeStr = "Az önce",
            isSentByPilgrim = true,
            isDua = isDua,
            isVideoCallNotice = false
        )

        // Optimistically update local state instantly
        _uiState.update { 
            it.copy(
                familyMessages = listOf(newMsg) + it.familyMessages,
                successMessage = "Aile web portalına mesajınız iletildi."
            )
        }
        // The uid is captured before launching, so a later sign-out does not change where this
        // message is sent.
        viewModelScope.launch { sendFamilyMessageRemote(uid, newMsg) }

        vibratePhone(100)
    }

    private fun persistFamilyPortalData() {
        val uid = _uiState.value.currentUser?.uid ?: return
        val profile = _uiState.value.profile
        
        // Ensure hajji details are synced
        val finalData = _uiState.value.familyPortalData.copy(
            hajjiName = profile.fullName,
            hajjiIdCard = profile.hajjiId
        )
        
        _uiState.update { it.copy(familyPortalData = finalData) }
        viewModelScope.launch { persistFamilyPortalDataRemote(uid, finalData) }
    }

    fun updateFamilyLiveStatus(statusMessage: String) {
        _uiState.update { 
            val updated = it.familyPortalData.copy(
                livePositionStatus = statusMessage,
                lastUpdateStr = "Şimdi güncellendi"
            )
            it.copy(
                familyPortalData = updated,
                successMessage = "Ailenizin gördüğü durum güncellendi: $statusMessage"
            )
        }
        // The state is updated first because persistFamilyPortalData reads the portal data back
        // from the current state.
        persistFamilyPortalData()
        vibratePhone(150)
    }

    private fun videoCallBlockedReason(agency: Agency?): String? {
        // With no agency loaded, the call is never blocked.
        if (agency == null) return null
        if (!agency.isVideoCallEnabled) {
            return "Görüntülü arama şu an kapalı. Lütfen kafile yetkilinizle görüşün."
        }

        val start = agency.videoCallStartHour
        val end = agency.videoCallEndHour

        // A 0 to 24 window means the calls are open all day, so the clock is not read.
        if (start == 0 && end == 24) return null

        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The end hour is exclusive; a window with start > end wraps past midnight
        val isAllowed = if (start <= end) {
            // For a same-day window such as 9 to 17, hours 9 through 16 pass, and hour 17 is
            // already refused.
            hour in start until end
        } else {
            // For a window of 22 to 2, hours 22, 23, 0 and 1 pass, and hour 2 is refused.
            hour >= start || hour < end
        }

        if (!isAllowed) {
            return String.format("Görüntülü arama sadece saat %02d:00 - %02d:00 arasında açık. Lütfen o saatlerde tekrar deneyin.", start, end)
        }
        return null
    }

    fun startFamilyVideoCall() {
        val block = videoCallBlockedReason(_uiState.value.currentAgency)
        // A blocked call only shows, speaks and vibrates the reason; the portal state is left
        // unchanged.
        if (block != null) {
            _uiState.update { it.copy(successMessage = block) }
            speakText(block)
            vibratePhone(150)
            return
        }

        val noticeMsg = FamilyMessage(
            id = "fm_call_${System.currentTimeMillis()}",
            senderName = "${_uiState.value.profile.fullName} (Siz)",
            senderRole = "Hacı",
            text = "📹 Canlı Görüntülü Arama Başlatıldı! Aile linkine tıklayarak hemen katılabilirsiniz.",
            timeStr = "Şimdi",
            isSentByPilgrim = true,
            isDua = false,
            isVideoCallNotice = true
        )

        _uiState.update { 
            it.copy(
                familyPortalData = it.familyPortalData.copy(videoCallActive = true),
                familyMessages = listOf(noticeMsg) + it.familyMessages,
                successMessage = "Canlı görüntülü görüşme odası açıldı. Aileniz web linkinden bağlanabilir."
            )
        }
        val uid = _uiState.value.currentUser?.uid
        // Without a signed-in user, the notice exists only locally; persistFamilyPortalData also
        // returns early in that case.
        if (uid != null) viewModelScope.launch { startFamilyVideoCallRemote(uid, noticeMsg) }
        persistFamilyPortalData()
        vibratePhone(300)
    }

    fun endFamilyVideoCall() {
        _uiState.update {
            it.copy(
                familyPortalData = it.familyPortalData.copy(videoCallActive = false),
                successMessage = "Görüntülü görüşme sonlandırıldı."
            )
        }
        persistFamilyPortalData()
    }

    fun generateNewFamilyToken() {
        val uid = _uiState.value.currentUser?.uid ?: return
        // The UUID without dashes leaves 32 hex characters, so the token is 36 characters with the
        // prefix.
        val randomTokenHex = "sec_" + UUID.randomUUID().toString().replace("-", "")
        val newUrl = "https://app.pilgrim-portal.example/family/takip?uid=$uid&token=$randomTokenHex"
        
        _uiState.update {
            it.copy(
                familyPortalData = it.familyPortalData.copy(
                    familyTrackivityToken = randomTokenHex,
                    familyTrackingUrl = newUrl
                ),
                successMessage = "Yeni güvenli aile linki oluşturuldu. Eski linkler geçersiz kılındı."
            )
        }
        persistFamilyPortalData()
        vibratePhone(150)
    }

    // --- PREFERENCES & FEATURES ---
    fun toggleAlarm() {
        val curr = _uiState.value.prayerTimes.isAlarmActive
        val nextState = !curr
        _uiState.update { 
            it.copy(
                prayerTimes = it.prayerTimes.copy(isAlarmActive = nextState)
            )
        }

        val ctx = getApplication<Application>().applicationContext
        // The schedule is built from the state just updated, so it sees isAlarmActive already
        // flipped.
        if (nextState) PrayerAlarmScheduler.scheduleAll(ctx, _uiState.value.prayerTimes)
        else PrayerAlarmScheduler.cancelAll(ctx)
    }

    fun toggleMute() {
        _uiState.update { 
            val nextStat = !it.isMuted
            // The update lambda can run more than once if the state changes at the same time, so
            // stopSpeech must tolerate repeated calls.
            if (nextStat) stopSpeech()
            it.copy(isMuted = nextStat) 
        }
    }

    fun toggleFallDetection() {
        _uiState.update { it.copy(isFallDetectionEnabled = !it.isFallDetectionEnabled) }
    }

    fun toggleCezbeMode() {
        _uiState.update { it.copy(isCezbeModeEnabled = !it.isCezbeModeEnabled) }
    }

    private fun vibratePhone(milliseconds: Long) {
        try {
            val context = getApplication<Application>().applicationContext
            // VibratorManager needs API 31, VibrationEffect needs API 26, and older devices take a
            // plain duration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vm?.defaultVibrator?.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                val v = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v?.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    v?.vibrate(milliseconds)
                }
            }
        } catch (e: Exception) {
            // Vibration is best-effort; failures are ignored
        }
    }

    // Countdown logic to next prayer
    private var timerJob: Job? = null
    private fun startCountdownTicker() {
        // Cancelling the previous ticker first keeps a single coroutine writing the countdown.
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            // This starts at 6135 seconds, so the first value shown, one second later, is
            // 01:42:14.
            var seconds = 1 * 3600 + 42 * 60 + 15
            while (true) {
                delay(1000)
                // The count stops at zero, so the ticker then keeps emitting 00:00:00 every
                // second.
                if (seconds > 0) seconds--
                val h = seconds / 3600
                val m = (seconds % 3600) / 60
                val s = seconds % 60
                val fmtStr = String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s)
                
                _uiState.update { st ->
                    st.copy(prayerTimes = st.prayerTimes.copy(nextPrayerCountdown = fmtStr))
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        timerJob?.cancel()
        detachFirestoreListeners()
        // Speech is stopped before shutdown so that no utterance is left playing.
        tts?.stop()
        tts?.shutdown()
        mediaPlayer?.release()
        mediaPlayer = null
        try {
            // stop throws if recording never started; catching it lets release and the file
            // cleanup still run.
            mediaRecorder?.stop()
        } catch (_: Exception) {}
        mediaRecorder?.release()
        mediaRecorder = null
        recordingFile?.delete()
    }
}
