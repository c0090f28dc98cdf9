package com.example.ui.viewmodels

import android.app.Application
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.alarm.PrayerAlarmScheduler
import com.example.data.models.AiChatMessage
import com.example.data.models.AppUser
import com.example.data.network.LocationHelper
import com.example.data.network.PrayerTimesService
import com.example.data.notifications.HacNotificationHelper
import com.example.data.repository.ApiRepository
import com.example.data.repository.FirebaseRepository
import com.example.data.repository.HacRepository
import com.google.firebase.firestore.ListenerRegistration
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {

    private val _uiState = MutableStateFlow(HacUiState())
    val uiState: StateFlow<HacUiState> = _uiState.asStateFlow()

    // State & Clients
    private var tts: TextToSpeech? = null
    private var isTtsReady = false
    private var timerJob: Job? = null
    private var mediaRecorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var recordingStartedAt: Long = 0L
    private var mediaPlayer: MediaPlayer? = null

    // Firestore listeners
    private var announcementsListener: ListenerRegistration? = null
    private var panicAlertsListener: ListenerRegistration? = null
    private var walkieMessagesListener: ListenerRegistration? = null
    private var pilgrimsListener: ListenerRegistration? = null
    private var invitationCodesListener: ListenerRegistration? = null
    private var agenciesListener: ListenerRegistration? = null
    private var myProfileListener: ListenerRegistration? = null
    private var notesListener: ListenerRegistration? = null
    private var expensesListener: ListenerRegistration? = null
    private var logisticsListener: ListenerRegistration? = null
    private var familyMessagesListener: ListenerRegistration? = null
    private var familyPortalListener: ListenerRegistration? = null

    val apiRepository: ApiRepository by lazy { ApiRepository(application.applicationContext) }

    /**
     * Order matters here. loadStaticContent sets the initial prayer times synchronously, before
     * the async refresh is launched, so the fetched times are never overwritten by the defaults.
     */
    init {
        HacNotificationHelper.initChannels(application.applicationContext)
        loadStaticContent()
        initTts()
        startCountdownTicker()
        resumeSessionIfSignedIn()
        // Fetch real prayer times in the background
        refreshRealPrayerTimes()
    }

    /**
     * Fetches today's prayer times for the device's last known location and
     * replaces the current values. Keeps the existing values when nothing is
     * returned. When prayer alarms are active, the schedule is rebuilt with the
     * refreshed times.
     */
    fun refreshRealPrayerTimes() {
        viewModelScope.launch {
            val appContext = getApplication<Application>().applicationContext
            val location = LocationHelper.getLastKnownLocation(appContext)
            // When the fetch returns null, the coroutine ends early and the current prayer times,
            // whether defaults or earlier fetched values, are kept.
            val fetched = PrayerTimesService.fetchTodayTimings(location) ?: return@launch
            // Only the six time fields are replaced, so other prayerTimes fields such as
            // isAlarmActive keep their values.
            _uiState.update { state ->
                state.copy(
                    prayerTimes = state.prayerTimes.copy(
                        imsak = fetched.imsak,
                        gunes = fetched.gunes,
                        ogle = fetched.ogle,
                        ikindi = fetched.ikindi,
                        aksam = fetched.aksam,
                        yatsi = fetched.yatsi
                    )
                )
            }
            // Keep the alarm schedule in sync with the refreshed times.
            if (_uiState.value.prayerTimes.isAlarmActive) {
                // This reads _uiState.value after the update, so the schedule uses the merged
                // times together with the current alarm flag.
                PrayerAlarmScheduler.scheduleAll(
                    getApplication<Application>().applicationContext,
                    _uiState.value.prayerTimes
                )
            }
        }
    }

    /** Restores a previous backend or Firebase session, if any. */
    private fun resumeSessionIfSignedIn() {
        // The flag is set before the coroutine starts. It is cleared either by onAuthenticated or
        // by the final update when no session is found.
        _uiState.update { it.copy(isRestoringSession = true) }
        viewModelScope.launch {
            // Prefer the backend session when present.
            val backendUser = if (apiRepository.isLoggedIn()) {
                // A failed profile fetch gives null here, so a stored backend login with a failing
                // request falls back to Firebase instead of ending restoration.
                apiRepository.fetchCurrentUserProfile().getOrNull()
            } else null
            if (backendUser != null) {
                onAuthenticated(backendUser)
                return@launch
            }
            // Fall back to the Firebase session.
            val uid = FirebaseRepository.getCurrentUid()
            if (uid != null) {
                FirebaseRepository.fetchUserProfile(uid).getOrNull()?.let { user ->
                    onAuthenticated(user)
                    // This exits the coroutine and skips the reset below, because onAuthenticated
                    // has already cleared isRestoringSession.
                    return@launch
                }
            }
            _uiState.update { it.copy(isRestoringSession = false) }
        }
    }

    private fun loadStaticContent() {
        val welcomeMessage = AiChatMessage(
            id = "ai_welcome",
            content = "Esselâmü Aleyküm Muhterem Hacım! Ben Mürşid AI, Hac ve Umre fıkhı ve mekanlar danışmanınızım.\n\n" +
                    "İhram yasakları, tavaf duaları, sa'y şavtları veya ziyaret yerleri hakkında merak ettiğiniz her şeyi bana sorabilirsiniz.",
            isUser = false,
            createdAt = "Az önce",
            suggestions = listOf(
                "İhram yasakları ve cezaları nelerdir?",
                "Tavafta okunacak dualar nelerdir?",
                "Kâbe'de kaybolursam ne yapmalıyım?",
                "Arafat vakfesi nasıl yapılır?"
            )
        )

        _uiState.update {
            it.copy(
                prayerTimes = HacRepository.initialPrayerTimes,
                holySites = HacRepository.holySites,
                selectedSite = HacRepository.holySites.firstOrNull(),
                guideSteps = HacRepository.guideSteps,
                selectedGuideStep = HacRepository.guideSteps.firstOrNull(),
                tasbihItems = HacRepository.initialTasbihItems,
                chatHistory = listOf(welcomeMessage)
            )
        }
    }

    private fun onAuthenticated(user: AppUser) {
        // Existing registrations are removed first, so authenticating again does not leave
        // duplicate listeners writing into the same state.
        detachFirestoreListeners()
        _uiState.update {
            it.copy(
                currentUser = user,
                userRole = user.role,
                activeAgencyId = user.agencyId,
                isAuthLoading = true,
                isRestoringSession = false
            )
        }
        // Sync data with the backend.
        syncBackendData(user)

        // Every role other than these two, including unknown values, takes the pilgrim path: own
        // profile plus family portal.
        val isStaff = user.role == "super_admin" || user.role == "agency_admin"
        // super_admin passes null instead of its own agency id, while agency_admin is limited to
        // user.agencyId.
        val queryAgencyId = if (user.role == "super_admin") null else user.agencyId

        // Agency directory.
        agenciesListener = FirebaseRepository.listenAgencies { agencies ->
            _uiState.update { it.copy(agencies = agencies) }
        }
        // Announcements relevant to this user.
        announcementsListener = FirebaseRepository.listenAnnouncements(user.agencyId) { announcements ->
            _uiState.update { it.copy(announcements = announcements) }
        }
        // Panic alerts; the local panic flag stays on only while this user has an unresolved alert.
        panicAlertsListener = FirebaseRepository.listenPanicAlerts(user.agencyId) { alerts ->
            _uiState.update {
                val activeFromCloud = alerts.any { alert -> !alert.isResolved && alert.pilgrimUid == user.uid }
                // The cloud can only turn the panic flag off, never on. A local true stays true
                // while an unresolved alert for user.uid exists; if the local value is false, it
                // stays false.
                it.copy(isPanicActive = it.isPanicActive && activeFromCloud, panicAlerts = alerts)
            }
        }
        // Walkie messages.
        if (user.agencyId.isNotBlank()) {
            walkieMessagesListener = FirebaseRepository.listenWalkieMessages(user.agencyId) { messages ->
                onWalkieMessages(user, messages)
            }
        }
        // Role-specific directories.
        if (isStaff) {
            pilgrimsListener = FirebaseRepository.listenPilgrims(queryAgencyId) { pilgrims ->
                onPilgrims(pilgrims)
            }
            invitationCodesListener = FirebaseRepository.listenInvitationCodes(queryAgencyId) { codes ->
                onInvitationCodes(codes)
            }
        } else {
            myProfileListener = FirebaseRepository.listenMyPilgrimProfile(user.uid) { profile ->
                onMyProfile(profile)
            }
        }
        // Personal notes and expenses.
        notesListener = FirebaseRepository.listenNotes(user.uid) { userNotes ->
            onNotes(userNotes)
        }
        expensesListener = FirebaseRepository.listenExpenses(user.uid) { userExpenses ->
            onExpenses(userExpenses)
        }
        // Shared Flight / Hotel / Transfer / Visa data.
        if (user.agencyId.isNotBlank()) {
            logisticsListener = FirebaseRepository.listenLogistics(user.agencyId) { flight, hotel, transfer, visa ->
                onLogistics(flight, hotel, transfer, visa)
            }
        }
        // Family portal for non-staff users.
        if (!isStaff) {
            familyMessagesListener = FirebaseRepository.listenFamilyMessages(user.uid) { msgs ->
                onFamilyMessages(msgs)
            }
            familyPortalListener = FirebaseRepository.listenFamilyPortalData(user.uid) { portal ->
                onFamilyPortal(portal)
            }
            // This is a one-off load, not a registration, so detachFirestoreListeners does not
            // stop it.
            viewModelScope.launch { loadFamilyData(user) }
        }
    }

}
