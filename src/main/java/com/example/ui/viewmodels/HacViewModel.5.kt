package com.example.ui.viewmodels

import android.app.Application
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.models.WalkieMessage
import java.io.File
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {

    // -----------------------------------------------------------------
    // 3. TELSİZ (WALKIE-TALKIE)
    // -----------------------------------------------------------------
    private var mediaPlayer: MediaPlayer? = null
    private var mediaRecorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var recordingStartedAt = 0L

    fun startWalkieRecording() {
        val context = getApplication<Application>().applicationContext
        val outFile = File(context.cacheDir, "walkie_${System.currentTimeMillis()}.m4a")
        try {
            // The Context constructor exists only from API 31; older devices use the deprecated
            // no-argument one.
            val recorder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            // MediaRecorder needs this order: source, then format, then encoder, then output file,
            // before prepare() and start().
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(outFile.absolutePath)
            recorder.prepare()
            recorder.start()
            // Fields are assigned only after start() succeeds, so a failed start leaves no
            // half-built recorder behind.
            mediaRecorder = recorder
            recordingFile = outFile
            recordingStartedAt = System.currentTimeMillis()
            
            vibratePhone(50)
            _uiState.update { it.copy(isWalkieRecording = true) }
        } catch (e: Exception) {
            android.util.Log.w("HacViewModel", "Telsiz kaydı başlatılamadı (mikrofon izni?)", e)
            _uiState.update {
                it.copy(successMessage = "Mikrofon başlatılamadı. İzin verildiğinden emin olun.")
            }
        }
    }

    fun stopWalkieRecordingAndSend() {
        if (!_uiState.value.isWalkieRecording) return
        val recorder = mediaRecorder
        val file = recordingFile
        // Fields are cleared before stop() so a repeated call or a failed stop never touches this
        // recorder again.
        mediaRecorder = null
        recordingFile = null
        vibratePhone(100)
        // Whole seconds rounded down, never below 1: 2700 ms gives 2, and 400 ms gives 1 rather
        // than 0.
        val durationSec = (((System.currentTimeMillis() - recordingStartedAt) / 1000L).toInt())
            .coerceAtLeast(1)
        // The recording flag drops even when no recorder or file is held, so the UI always leaves
        // the recording state.
        _uiState.update { it.copy(isWalkieRecording = false) }

        if (recorder == null || file == null) return
        try {
            recorder.stop()
            recorder.release()
        } catch (e: Exception) {
            android.util.Log.w("HacViewModel", "Telsiz kaydı durdurulamadı", e)
            file.delete()
            return
        }

        val channel = _uiState.value.activeWalkieChannel
        val roleName = when (_uiState.value.userRole) {
            "super_admin" -> "Süper Admin"
            "agency_admin" -> "Acente Yöneticisi"
            else -> if (_uiState.value.profile.isLeader) "Kafile Başkanı" else "Hacı"
        }
        val agencyId = _uiState.value.profile.agencyId
        // Without a signed-in user nothing is uploaded or announced.
        val uid = _uiState.value.currentUser?.uid ?: return
        val msgId = "walkie_${System.currentTimeMillis()}"

        val newMsg = WalkieMessage(
            id = msgId,
            senderId = uid,
            senderName = _uiState.value.profile.fullName,
            senderRole = roleName,
            channel = channel,
            audioDuration = durationSec,
            timestamp = "Az önce",
            isFromMe = true,
            agencyId = agencyId
        )

        viewModelScope.launch {
            when (val result = HacRepository.getInstance(getApplication()).uploadWalkieMessage(agencyId, newMsg, file)) {
                is Result.Success -> {
                    file.delete()
                }
                is Result.Error -> {
                    android.util.Log.e("HacViewModel", "Walkie message upload failed", result.exception)
                    // The local fallback depends only on the error text mentioning a storage
                    // bucket or admin.
                    val errorMsg = if (result.exception.message?.contains("Storage bucket", ignoreCase = true) == true ||
                        result.exception.message?.contains("admin", ignoreCase = true) == true) {
                        // Bucket yokken yerel dönüş yapıyoruz
                        loadLocalWalkieData(updateUiState = true, currentList = _uiState.value.walkieMessages, addedLocal = newMsg)
                        "Kayıt Firebase Storage'a yüklenemedi. Bucket oluşturulmadı. Ancak ses kaydı bu oturuma yerel olarak eklendi."
                    } else {
                        "Telsiz mesajı gönderilemedi: ${result.exception.message}"
                    }
                    _uiState.update {
                        it.copy(errorMessage = errorMsg)
                    }
                    // The cached file is removed after both success and failure, so each recording
                    // is uploaded once at most.
                    file.delete()
                }
                is Result.Loading -> { }
            }
        }

        // This runs right after the upload is launched, so the notification appears whether or not
        // the upload later succeeds.
        val context = getApplication<Application>().applicationContext
        com.example.data.notifications.HacNotificationHelper.showWalkieNotification(
            context,
            _uiState.value.profile.fullName,
            roleName,
            channel
        )
    }

    fun selectWalkieChannel(channel: String) {
        _uiState.update { it.copy(activeWalkieChannel = channel) }
    }

    fun playWalkieAudio(audioUrl: String) {
        if (audioUrl.isBlank()) return
        // Releasing the previous player first keeps only one clip playing at a time.
        mediaPlayer?.release()
        mediaPlayer = null
        try {
            mediaPlayer = MediaPlayer().apply {
                setDataSource(audioUrl)
                // prepareAsync() keeps the caller's thread free; playback starts in the prepared
                // callback.
                setOnPreparedListener { start() }
                setOnCompletionListener {
                    it.release()
                    // The identity check keeps a finished older player from clearing a newer one.
                    if (mediaPlayer === it) mediaPlayer = null
                }
                setOnErrorListener { mp, _, _ ->
                    mp.release()
                    if (mediaPlayer === mp) mediaPlayer = null
                    // Returning true marks the error as handled, so the completion listener does
                    // not also run.
                    true
                }
                prepareAsync()
            }
        } catch (e: Exception) {
            android.util.Log.w("HacViewModel", "Telsiz kaydı oynatılamadı", e)
        }
    }

    // -----------------------------------------------------------------
    // HOLY SITE GUIDES
    // -----------------------------------------------------------------
    fun selectHolySite(site: com.example.data.models.HolySite) {
        _uiState.update { it.copy(selectedHolySite = site) }
    }

    fun addHolySite(
        name: String,
        arabicName: String,
        category: String,
        summary: String,
        story: String,
        duaArabic: String,
        duaTranslit: String,
        duaMeaning: String,
        imageUrl: String = "",
        visitDate: String = "",
        visitTime: String = ""
    ) {
        val newSite = com.example.data.models.HolySite(
            id = "site_${System.currentTimeMillis()}",
            name = name,
            arabicName = if (arabicName.isBlank()) name else arabicName,
            category = if (category.isBlank()) "Mekke-i Mükerreme" else category,
            lat = (Math.random() - 0.5) * 0.05 + 21.4225,
            lng = (Math.random() - 0.5) * 0.05 + 39.8262,
            radius = (1000..15000).random(),
            shortDescription = summary,
            description = if (story.isBlank()) summary else story,
            dua = if (duaArabic.isBlank()) "رَبَّنَا آتِنَا فِي الدُّنْيَا حَسَنَةً" else duaArabic,
            duaTranslit = if (duaTranslit.isBlank()) "Rabbenâ âtinâ..." else duaTranslit,
            duaMeaning = if (duaMeaning.isBlank()) "Rabbimiz bizi bağışla..." else duaMeaning,
            imageUrl = if (imageUrl.isBlank()) "https://images.unsplash.com/photo-1591604129939-f1efa4d9f7fa?auto=format&fit=crop&w=800&q=80" else imageUrl,
            visitDate = if (visitDate.isBlank()) "Belirlenecek" else visitDate,
            visitTime = if (visitTime.isBlank()) "09:00" else visitTime,
            isCustom = true,
            agencyId = _uiState.value.selectedAgencyId
        )

        _uiState.update { state ->
            state.copy(
                holySites = listOf(newSite) + state.holySites,
                selectedHolySite = newSite,
                successMessage = "'$name' ziyaret yeri ve fotoğrafı başarıyla eklendi."
            )
        }
        speakText(name + " ziyaret noktası programa eklendi.")
    }

    fun resolveSpecificPanic(alertId: String) {
        resolveSpecificPanicAlert(alertId)
    }

    fun updateHolySiteImage(siteId: String, newImageUrl: String) {
        updateHolySiteImageAndSchedule(siteId, newImageUrl, "", "")
    }

    fun updateHolySiteImageAndSchedule(siteId: String, newImageUrl: String, visitDate: String, visitTime: String) {
        _uiState.update { state ->
            val updatedSites = state.holySites.map { site ->
                if (site.id == siteId) {
                    // A blank argument keeps the stored value, so updateHolySiteImage leaves the
                    // date and time unchanged.
                    site.copy(
                        imageUrl = newImageUrl.ifBlank { site.imageUrl },
                        visitDate = visitDate.ifBlank { site.visitDate },
                        visitTime = visitTime.ifBlank { site.visitTime }
                    )
                } else site
            }
            // Selection moves to the edited site; if no site has that id, the old selection stays.
            val updatedSelected = updatedSites.find { it.id == siteId } ?: state.selectedHolySite
            state.copy(
                holySites = updatedSites,
                selectedHolySite = updatedSelected,
                successMessage = "Ziyaret yeri fotoğrafı ve tarihi güncellendi."
            )
        }
    }

    fun deleteHolySite(siteId: String) {
        _uiState.update { state ->
            val remainingSites = state.holySites.filter { it.id != siteId }
            // The selection moves to the first site that was not deleted
            val nextSelected = state.holySites.firstOrNull { it.id != siteId }
            // Selection becomes null once the last site is deleted.
            state.copy(
                holySites = remainingSites,
                selectedHolySite = nextSelected
            )
        }
    }

    fun sendAiMessage(prompt: String) {
        sendAiPrompt(prompt)
    }

    fun clearAiChat() {
        resetAiChat()
    }

    fun resetAiChat() {
        // Clearing the typing flag as well stops a typing indicator outliving the cleared chat.
        _uiState.update { it.copy(aiChatMessages = emptyList(), isAiTyping = false) }
    }
}
