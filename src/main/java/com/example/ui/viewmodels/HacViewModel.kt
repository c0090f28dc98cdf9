/*
 * Holds the whole app's screen state in one StateFlow of HacUiState, and the UI reads it and calls
 * the public actions declared here. Every action builds a new copy with update {} and changes
 * local state first, then launches a coroutine that writes the same change to ApiRepository and
 * then FirebaseRepository. Start-up loads bundled content, starts text-to-speech and a countdown
 * ticker, restores any saved session, and fetches live prayer times. After sign-in,
 * onAuthenticated runs a one-off backend sync and attaches Firestore listeners whose snapshots
 * replace the matching state lists; detachFirestoreListeners must run before they are attached
 * again and on logout or clear. The class also owns the device resources used by several features:
 * the speech engine, the walkie-talkie recorder and player, and vibration.
 */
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
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.alarm.PrayerAlarmScheduler
import com.example.data.models.Agency
import com.example.data.models.AiChatMessage
import com.example.data.models.Announcement
import com.example.data.models.AppAlert
import com.example.data.models.AppUser
import com.example.data.models.ExpenseItem
import com.example.data.models.FamilyMessage
import com.example.data.models.FamilyPortalData
import com.example.data.models.FlightInfo
import com.example.data.models.GuideStep
import com.example.data.models.HolySite
import com.example.data.models.HotelInfo
import com.example.data.models.InvitationCode
import com.example.data.models.MovementTicket
import com.example.data.models.NoteItem
import com.example.data.models.PanicAlert
import com.example.data.models.PilgrimProfile
import com.example.data.models.TransferInfo
import com.example.data.models.VisaInfo
import com.example.data.models.WalkieMessage
import com.example.data.network.GeminiService
import com.example.data.network.LocationHelper
import com.example.data.network.PrayerTimesService
import com.example.data.notifications.HacNotificationHelper
import com.example.data.repository.ApiRepository
import com.example.data.repository.FirebaseRepository
import com.example.data.repository.HacRepository
import com.example.ui.theme.AppThemeMode
import com.google.firebase.firestore.ListenerRegistration
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel so every system service and file path comes from the application
 * context, never an activity. It implements TextToSpeech.OnInitListener because initTts passes
 * this instance to the TextToSpeech constructor, and the engine reports readiness through onInit.
 */
class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {

    /**
     * Every write in the class goes through _uiState.update, which applies the lambda to the
     * current value in one atomic compare-and-set. Calls from listener callbacks, coroutines and
     * the TTS thread therefore do not overwrite each other's fields. Only the read-only uiState
     * view is exposed.
     */
    private val _uiState = MutableStateFlow(HacUiState())
    val uiState: StateFlow<HacUiState> = _uiState.asStateFlow()

    // State & Clients
    private var tts: TextToSpeech? = null
    /**
     * Stays false until onInit sees SUCCESS and has set the language, voice and progress listener.
     * speakText checks this flag, so speech requested before that point, or after a failed init,
     * is dropped silently.
     */
    private var isTtsReady = false
    /**
     * Holds the countdown coroutine so startCountdownTicker can cancel an earlier ticker before
     * starting a new one, and onCleared can stop it.
     */
    private var timerJob: Job? = null
    /**
     * Set only after recorder.start() succeeds in startWalkieRecording. stopWalkieRecordingAndSend
     * takes it and sets it back to null.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Output file of the recording in progress, paired with mediaRecorder. It is cleared together
     * with it, and onCleared deletes it if a recording is still open.
     */
    private var recordingFile: File? = null
    /**
     * Wall-clock start of the current recording in milliseconds. The message duration is measured
     * from it when the recording stops.
     */
    private var recordingStartedAt: Long = 0L
    /**
     * Only one playback at a time: playWalkieAudio releases any previous player before creating a
     * new one, and the player's own callbacks clear this field when they finish with it.
     */
    private var mediaPlayer: MediaPlayer? = null

    // Firestore listeners
    private var announcementsListener: ListenerRegistration? = null
    /**
     * Each registration below is assigned only in onAuthenticated and is removed and set to null
     * by detachFirestoreListeners. A field stays null when the user's role or a blank agency id
     * skips that listener.
     */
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

    /**
     * Created on first access, which happens in resumeSessionIfSignedIn during init. It is built
     * from the application context so it does not hold on to any screen.
     */
    val apiRepository: ApiRepository by lazy { ApiRepository(application.applicationContext) }

    /**
     * Order matters here. Notification channels are created before anything can post a
     * notification. loadStaticContent sets prayerTimes synchronously before refreshRealPrayerTimes
     * launches its coroutine, so the fetched times are copied onto the bundled values instead of
     * being overwritten by them. The ticker and the session restore both write into the same state
     * afterwards.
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
        // Runs in viewModelScope, so a fetch still in flight is cancelled when the ViewModel is
        // cleared.
        viewModelScope.launch {
            val appContext = getApplication<Application>().applicationContext
            val location = LocationHelper.getLastKnownLocation(appContext)
            // A null result ends the coroutine here, so the bundled or previously fetched times
            // stay on screen.
            val fetched = PrayerTimesService.fetchTodayTimings(location) ?: return@launch
            // Only the six time strings change; isAlarmActive and nextPrayerCountdown carry over
            // through copy. The fetched fajr value is stored in the imsak field.
            _uiState.update { state ->
                state.copy(
                    prayerTimes = state.prayerTimes.copy(
                        imsak = fetched.fajr,
                        gunes = fetched.sunrise,
                        ogle = fetched.dhuhr,
                        ikindi = fetched.asr,
                        aksam = fetched.maghrib,
                        yatsi = fetched.isha
                    )
                )
            }
            // Keep the alarm schedule in sync with the refreshed times.
            if (_uiState.value.prayerTimes.isAlarmActive) {
                // Reads _uiState.value after the update, so the scheduler receives the refreshed
                // times rather than the ones from before the fetch.
                PrayerAlarmScheduler.scheduleAll(
                    getApplication<Application>().applicationContext,
                    _uiState.value.prayerTimes
                )
            }
        }
    }

    /** Restores a previous backend or Firebase session, if any. */
    private fun resumeSessionIfSignedIn() {
        // Set synchronously before the coroutine starts, so the UI can show a restoring state on
        // its very first frame. onAuthenticated or the last line of the coroutine clears it again.
        _uiState.update { it.copy(isRestoringSession = true) }
        viewModelScope.launch {
            // Prefer the backend session when present.
            val backendUser = if (apiRepository.isLoggedIn()) {
                apiRepository.fetchCurrentUserProfile().getOrNull()
            } else null
            if (backendUser != null) {
                onAuthenticated(backendUser)
                return@launch
            }
            // Fall back to the Firebase session.
            val uid = FirebaseRepository.getCurrentUid()
            if (uid != null) {
                // A signed-in Firebase user whose profile fetch fails is treated the same as no
                // session: control reaches the line that only clears the restoring flag.
                FirebaseRepository.fetchUserProfile(uid).getOrNull()?.let { user ->
                    onAuthenticated(user)
                    return@launch
                }
            }
            // Reached only when neither session produced a user. In that case the app stays signed
            // out and no listeners are attached.
            _uiState.update { it.copy(isRestoringSession = false) }
        }
    }

    private fun loadStaticContent() {
        // Uses the fixed id ai_welcome. resetAiChat and logout empty the chat list, and nothing
        // else in this class adds this message back.
        val welcomeMessage = AiChatMessage(
            id = "ai_welcome",
            content = "Esselâmü Aleyküm Muhterem Hacım! Ben Mürşid AI, Hac ve Umre fıkhı ve mekanlar danışmanınızım.\n\n" +
                    "İhram yasakları, tavaf duaları, sa'y şavtları veya ziyaret yerleri hakkında merak ettiğiniz her şeyi bana sorabilirsiniz.",
            isFromUser = false,
            relativeTime = "Az önce",
            suggestions = listOf(
                "İhram yasakları ve cezaları nelerdir?",
                "Tavafta okunacak dualar nelerdir?",
                "Kâbe'de kaybolursam ne yapmalıyım?",
                "Arafat vakfesi nasıl yapılır?"
            )
        )

        // Both selections default to the first entry of their list, or to null when the bundled
        // list is empty.
        _uiState.update {
            it.copy(
                prayerTimes = HacRepository.initialPrayerTimes,
                holySites = HacRepository.holySites,
                selectedHolySite = HacRepository.holySites.firstOrNull(),
                guideSteps = HacRepository.guideSteps,
                selectedGuideStep = HacRepository.guideSteps.firstOrNull(),
                tasbihItems = HacRepository.initialTasbihItems,
                aiChatMessages = listOf(welcomeMessage)
            )
        }
    }

    /**
     * The single entry point after any successful sign-in, session restore or registration. It
     * fills the user fields, starts syncBackendData and then attaches the listeners that suit the
     * user's role. Because backend results and listener snapshots both write the same lists,
     * whichever arrives last decides what is shown.
     */
    private fun onAuthenticated(user: AppUser) {
        // Removes listeners left from an earlier call first. Without this, a second sign-in would
        // leave the old registrations active, and they would keep writing the previous user's data
        // into state.
        detachFirestoreListeners()
        _uiState.update {
            it.copy(
                currentUser = user,
                userRole = user.role,
                activeAgencyId = user.agencyId,
                isLoggedIn = true,
                isLoginLoading = false,
                isRestoringSession = false
            )
        }
        // Sync data with the backend.
        syncBackendData(user)

        // Only these two role strings count as staff. Any other role, including an empty one,
        // takes the pilgrim branches below.
        val isStaff = user.role == "super_admin" || user.role == "agency_admin"
        // Super admins pass null instead of their own agency id to the pilgrim and invitation-code
        // listeners. syncBackendData makes the same choice for its backend calls.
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
                // The cloud can only switch the local panic flag off, never on. For example, a
                // local true with an unresolved alert for this uid stays true; a local true with
                // all of this user's alerts resolved becomes false; a local false stays false
                // whatever the snapshot holds.
                val activeFromCloud = alerts.any { alert -> !alert.isResolved && alert.pilgrimUid == user.uid }
                it.copy(isPanicActive = it.isPanicActive && activeFromCloud, panicAlerts = alerts)
            }
        }
        // Walkie messages.
        if (user.agencyId.isNotBlank()) {
            // Attached only when the user has an agency id, so users without one never receive
            // walkie messages.
            walkieMessagesListener = FirebaseRepository.listenWalkieMessages(user.agencyId) { messages ->
                applyOwnMessages(user, messages)
            }
        }
        // Role-specific directories.
        if (isStaff) {
            // Staff see the whole pilgrim list and the invitation codes. Pilgrims get only their
            // own profile listener in the else branch.
            pilgrimsListener = FirebaseRepository.listenPilgrims(queryAgencyId) { pilgrims ->
                applyPilgrims(pilgrims)
            }
            invitationCodesListener = FirebaseRepository.listenInvitationCodes(queryAgencyId) { codes ->
                onInvitationCodes(codes)
            }
        } else {
            // applyProfile ignores null snapshots, so a missing profile document keeps whatever
            // profile is already in state.
            myProfileListener = FirebaseRepository.listenMyPilgrimProfile(user.uid) { profile ->
                applyProfile(profile)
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
            // Flight, hotel, transfer and visa come from one agency-wide source and are replaced
            // together. The listener is skipped when the agency id is blank.
            logisticsListener = FirebaseRepository.listenLogistics(user.agencyId) { flight, hotel, transfer, visa ->
                applyTravelBookings(flight, hotel, transfer, visa)
            }
        }
        // Family portal for non-staff users.
        if (!isStaff) {
            familyMessagesListener = FirebaseRepository.listenFamilyMessages(user.uid) { msgs ->
                onFamilyMessages(msgs)
            }
            familyPortalListener = FirebaseRepository.listenFamilyPortalData(user.uid) { portal ->
                applyFamilyData(portal)
            }
            // One-off backend load that runs alongside the two family listeners above. Both write
            // familyMessages and familyPortalData, and whichever arrives later stays.
            viewModelScope.launch { loadFamilyData(user) }
        }
    }
    // Flags each message as the current user's own when the sender matches.
    private fun applyOwnMessages(user: AppUser,
        messages: List<WalkieMessage>) {
        // isMine is worked out again on every snapshot by comparing the sender with the signed-in
        // uid. Any value stored with the message is therefore overwritten.
        val styledMessages = messages.map { message ->
            message.copy(isMine = message.senderId == user.uid)
        }
        _uiState.update { it.copy(walkieMessages = styledMessages) }
    }

    private fun applyAlerts(activeAlerts: List<AppAlert>) {
        _uiState.update { it.copy(alerts = activeAlerts) }
    }

    private fun applyMovements(mappedTickets: List<MovementTicket>) {
        _uiState.update { it.copy(movements = mappedTickets) }
    }

    /**
     * A null profile leaves the current state object untouched rather than clearing the profile.
     */
    private fun applyProfile(validProfile: PilgrimProfile?) {
        _uiState.update { 
                        if (validProfile != null) it.copy(profile = validProfile) else it 
                    }
    }

    private fun applyPilgrims(members: List<PilgrimProfile>) {
        _uiState.update { it.copy(pilgrimsList = members) }
    }

    private fun applySosAlerts(sosAlerts: List<AppAlert>) {
        _uiState.update { it.copy(sosAlerts = sosAlerts) }
    }

    /**
     * All four travel records are replaced in one update, so the UI never shows a flight from one
     * snapshot next to a hotel from another.
     */
    private fun applyTravelBookings(
        currentFlight: FlightInfo, currentHotel: HotelInfo,
        currentTransfer: TransferInfo, currentVisa: VisaInfo) {
        _uiState.update {
                        it.copy(
                            flightInfo = currentFlight,
                            hotelInfo = currentHotel,
                            transferInfo = currentTransfer,
                            visaInfo = currentVisa
                        )
                    }
    }

    private fun applyMovementHistory(allStatuses: List<MovementTicket>) {
        _uiState.update { it.copy(movementHistory = allStatuses) }
    }

    /**
     * Stores the portal object as received. persistFamilyPortalData is the method that adds the
     * pilgrim's name and hajji id before saving.
     */
    private fun applyFamilyData(
        data: FamilyPortalData) {
        _uiState.update { it.copy(familyPortalData = data) }
    }


    /**
     * Uses the given user, or else the current user. When both are null the method returns without
     * launching anything.
     */
    fun syncBackendData(targetUser: AppUser?) {
        val user = targetUser ?: _uiState.value.currentUser ?: return
        viewModelScope.launch {
            // One try block covers all steps. A thrown exception skips every later step, while a
            // failed Result becomes null through getOrNull and lets the next step run.
            try {
                // 1. Agencies
                val agenciesRes = apiRepository.fetchAgencies()
                // Empty lists from the backend are ignored here and for announcements, pilgrims,
                // codes, notes and expenses. An empty reply therefore never clears data that a
                // listener has already delivered.
                agenciesRes.getOrNull()?.let { 
                    if (it.isNotEmpty()) {
                        _uiState.update { state -> state.copy(agencies = it) }
                    }
                }

                // 2. Announcements
                val annRes = apiRepository.fetchAnnouncements(user.agencyId)
                annRes.getOrNull()?.let {
                    if (it.isNotEmpty()) {
                        _uiState.update { state -> state.copy(announcements = it) }
                    }
                }

                // 3. Panic Alerts
                val alertRes = apiRepository.fetchPanicAlerts(user.agencyId)
                // Unlike most steps, panic alerts are not guarded against empty lists: an empty
                // success replaces the current alerts with nothing.
                alertRes.getOrNull()?.let {
                    _uiState.update { state -> state.copy(panicAlerts = it) }
                }

                // 4. Pilgrims & Invitation Codes for admins
                if (user.role == "super_admin" || user.role == "agency_admin") {
                    // Same agency filter as the listeners in onAuthenticated: null for super
                    // admins, the user's own agency id for agency admins.
                    val targetFilter = if (user.role == "super_admin") null else user.agencyId
                    val pilgRes = apiRepository.fetchPilgrims(targetFilter)
                    pilgRes.getOrNull()?.let {
                        if (it.isNotEmpty()) {
                            _uiState.update { state -> state.copy(pilgrimsList = it) }
                        }
                    }
                    val codeRes = apiRepository.fetchInvitationCodes(targetFilter)
                    codeRes.getOrNull()?.let {
                        if (it.isNotEmpty()) {
                            _uiState.update { state -> state.copy(invitationCodes = it) }
                        }
                    }
                } else {
                    // Pilgrim Profile fetching from backend
                    val profRes = apiRepository.fetchPilgrimProfile(user.uid)
                    // A successful profile fetch replaces the profile without any empty check.
                    profRes.getOrNull()?.let {
                        _uiState.update { state -> state.copy(profile = it) }
                    }
                }

                // 5. Notes & Expenses
                val notesRes = apiRepository.fetchNotes()
                notesRes.getOrNull()?.let {
                    if (it.isNotEmpty()) {
                        _uiState.update { state -> state.copy(notes = it) }
                    }
                }
                val expRes = apiRepository.fetchExpenses()
                expRes.getOrNull()?.let {
                    if (it.isNotEmpty()) {
                        _uiState.update { state -> state.copy(expenses = it) }
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged. The UI keeps whatever the listeners provide and gets
                // no feedback message.
                Log.w("HacViewModel", "Backend sync warning: ${e.message}")
            }
        }
    }

    /**
     * Each step removes the registration and then nulls the field, so calling this method twice,
     * or before any sign-in, is harmless; the safe calls skip fields that are already null.
     */
    private fun detachFirestoreListeners() {
        agenciesListener?.remove()
        agenciesListener = null
        pilgrimsListener?.remove()
        pilgrimsListener = null
        invitationCodesListener?.remove()
        invitationCodesListener = null
        announcementsListener?.remove()
        announcementsListener = null
        panicAlertsListener?.remove()
        panicAlertsListener = null
        myProfileListener?.remove()
        myProfileListener = null
        notesListener?.remove()
        notesListener = null
        expensesListener?.remove()
        expensesListener = null
        logisticsListener?.remove()
        logisticsListener = null
        familyMessagesListener?.remove()
        familyMessagesListener = null
        familyPortalListener?.remove()
        familyPortalListener = null
        walkieMessagesListener?.remove()
        walkieMessagesListener = null
    }


    // Text-to-Speech Initialization

    private fun initTts() {
        try {
            // The engine starts asynchronously and reports back through onInit. If the constructor
            // throws, tts stays null and every speak or stop call becomes a no-op.
            tts = TextToSpeech(getApplication(), this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // Asks for Turkish first. If the engine lacks the data or does not support it, the
            // language falls back to the device's default locale.
            val turkish = Locale("tr", "TR")
            val result = tts?.setLanguage(turkish)
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts?.setLanguage(Locale.getDefault())
            }
            // Both values are below 1.0, the engine's normal rate and pitch, so speech is slower
            // and slightly lower than the default.
            tts?.setSpeechRate(0.70f)
            tts?.setPitch(0.95f)
            
            // Android cihaz üzerindeki en yüksek kaliteli Türkçe dili (Voice) seçimi
            val bestTurkishVoice = selectBestTurkishVoice()
            if (bestTurkishVoice != null) {
                tts?.voice = bestTurkishVoice
            }

            // The engine calls these from its own thread. Both completion and error clear
            // isDailyBriefingPlaying, so the UI's playing indicator does not stay on after a
            // failed utterance.
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) {
                    _uiState.update { it.copy(isDailyBriefingPlaying = false) }
                }
                override fun onError(utteranceId: String?) {
                    _uiState.update { it.copy(isDailyBriefingPlaying = false) }
                }
            })
            // Set last, so speakText can run only once the language, voice and progress listener
            // are all in place.
            isTtsReady = true
        }
    }

    /**
     * Returns null when the engine is missing, reports no voices, or has no Turkish voice.
     * Otherwise it takes the first match in this order: high quality and offline, then high
     * quality, then any Turkish voice.
     */
    private fun selectBestTurkishVoice(): Voice? {
        val engine = tts ?: return null
        val voices = engine.voices ?: return null
        
        // Matches on the language code alone, so a Turkish voice for any country variant
        // qualifies.
        val trVoices = voices.filter { it.locale.language == "tr" }
        if (trVoices.isEmpty()) return null
        
        // 1. Kalitesi yüksek ve ağ bağlantısı gerektirmeyen sesleri ara
        val offlineHighQuality = trVoices.filter { it.quality >= Voice.QUALITY_HIGH && !it.isNetworkConnectionRequired }
        // "First" follows the iteration order of the set the engine returns, so among several
        // matching voices the choice depends on the engine.
        if (offlineHighQuality.isNotEmpty()) return offlineHighQuality.first()
        
        // 2. Aksi halde en azından kalitesi yüksek bir Türkçe sesi dön
        val highQuality = trVoices.filter { it.quality >= Voice.QUALITY_HIGH }
        if (highQuality.isNotEmpty()) return highQuality.first()
        
        // 3. Yoksa listedeki ilk Türkçe sesi dön
        return trVoices.first()
    }

    fun speakText(text: String) {
        // When muted, the method returns before anything else, so the playing flag is not touched
        // either.
        if (_uiState.value.isMuted) return
        if (isTtsReady && tts != null) {
            // stopSpeech clears the playing flag and the next line sets it again. QUEUE_FLUSH
            // drops any queued utterance as well, so only the newest text is spoken. Every
            // utterance uses the same id.
            stopSpeech()
            _uiState.update {
                it.copy(isDailyBriefingPlaying = true)
            }
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "HacTTS")
        }
    }

    /**
     * Clears the flag even when nothing was playing, so calling it is always harmless.
     */
    fun stopSpeech() {
        tts?.stop()
        _uiState.update { it.copy(isDailyBriefingPlaying = false) }
    }

    // --- HUB MENU ---
    fun selectTab(tab: AppNavTab) {
        // Switching tabs both silences speech and closes the hub menu in one step.
        stopSpeech() // Ekran değiştikçe sesi kes
        _uiState.update { it.copy(activeTab = tab, isHubMenuOpen = false) }
    }

    fun toggleHubMenu(open: Boolean) {
        _uiState.update { it.copy(isHubMenuOpen = open) }
    }

    fun setTheme(themeMode: AppThemeMode) {
        _uiState.update { it.copy(themeMode = themeMode) }
    }

    /**
     * Turning the saver on forces the AMOLED_BLACK theme. Turning it off leaves the theme as it
     * is, so the dark theme stays until setTheme is called.
     */
    fun toggleUltraBatterySaver() {
        _uiState.update { state ->
            val nextState = !state.isUltraBatterySaverEnabled
            state.copy(
                isUltraBatterySaverEnabled = nextState,
                themeMode = if (nextState) AppThemeMode.AMOLED_BLACK else state.themeMode, // Az pil tüketmesi için OLED siyah teması yükle
                feedbackMessage = if (nextState) 
                    "Ultra Pil Tasarrufu Modu Aktif: Ekran ve GPS optimize edildi." 
                    else "Standart Güç Modu Aktif."
            )
        }
    }

    // --- ACİL DURUM & SOS MEKANİZMASI ---
    fun triggerPanic() {
        // The vibration comes first, so the user gets feedback before any state change or network
        // call.
        vibratePhone(600L)
        
        val p = _uiState.value.profile
        // The alert is built entirely from the loaded profile plus the current battery value. The
        // id is unique per millisecond, and the location name and timestamp are fixed display
        // strings.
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

        // The new alert goes to the front of the list, and isPanicActive is set before any network
        // call, so the UI reacts even when offline. Later panic listener snapshots can switch the
        // flag off again, as described in onAuthenticated.
        _uiState.update {
            it.copy(
                isPanicActive = true,
                isPanicResolved = false,
                panicAlerts = listOf(newAlert) + it.panicAlerts
            )
        }

        // SOS kaydını önce API'ye, ardından Firebase'e gönder
        viewModelScope.launch {
            // The API write finishes before the Firebase write starts. Neither result is checked,
            // so the local alert stays whatever they return.
            apiRepository.createPanicAlert(newAlert)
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
        
        // Spoken only when not muted and TTS is ready, as speakText requires.
        speakText("Acil durum alarmı kafile başkanına, acente adminine ve süper admine canlı konumunuzla iletildi.")
    }

    fun resolvePanic() {
        // The ids of alerts that were still open are captured before the update below marks every
        // alert resolved. Only those ids are handed to the coroutine.
        val openAlerts = _uiState.value.panicAlerts.filter { !it.isResolved }
        val openAlertIds = openAlerts.map { it.id }
        
        // Marks every alert in the local list resolved, including other users' alerts that a staff
        // member sees, and sets isPanicResolved.
        _uiState.update {
            it.copy(
                isPanicActive = false,
                isPanicResolved = true,
                panicAlerts = it.panicAlerts.map { alert -> alert.copy(isResolved = true) }
            )
        }
        viewModelScope.launch {
            resolvePanic(openAlertIds)
        }
        speakText("Acil durum alarmı sonlandırıldı.")
    }

    fun resolveSpecificPanicAlert(alertId: String) {
        // Marks only the matching alert resolved in state and leaves the panic flags alone. The
        // Firebase call then follows in a coroutine.
        _uiState.update {
            it.copy(
                panicAlerts = it.panicAlerts.map { alert ->
                    if (alert.id == alertId) alert.copy(isResolved = true) else alert
                },
                feedbackMessage = "Acil durum çağrısı çözüldü olarak işaretlendi."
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
        // With no signed-in user the method returns before changing state, so nothing is shown or
        // saved.
        val agencyId = _uiState.value.currentUser?.agencyId ?: return

        // Optimistic update: the screen shows the new data at once, and the logistics listener
        // later replaces it with what the server stored.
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


    // -----------------------------------------------------------------
    // TELSİZ (WALKIE-TALKIE)
    // -----------------------------------------------------------------

    fun startWalkieRecording() {
        val context = getApplication<Application>().applicationContext
        // The file name carries the start time in milliseconds, so each recording gets its own
        // file in the cache directory.
        val outFile = File(context.cacheDir, "walkie_${System.currentTimeMillis()}.m4a")
        try {
            // API level 31 (S) and newer use the constructor that takes a context. Older versions
            // use the no-argument constructor, which is deprecated on newer ones.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            // MediaRecorder requires this exact order: source, output format, encoder, output
            // file, then prepare and start. A different order makes it throw an
            // IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(outFile.absolutePath)
            recorder.prepare()
            recorder.start()
            // The fields are assigned only after start() returns, so a failed start leaves them
            // null and stopWalkieRecordingAndSend returns early.
            mediaRecorder = recorder
            recordingFile = outFile
            recordingStartedAt = System.currentTimeMillis()
            
            vibratePhone(50)
            _uiState.update { it.copy(isWalkieRecording = true) }
        } catch (e: Exception) {
            // Any exception here, such as a missing microphone permission, becomes a feedback
            // message. isWalkieRecording stays false.
            Log.w("HacViewModel", "Telsiz kaydı başlatılamadı (mikrofon izni?)", e)
            _uiState.update {
                it.copy(feedbackMessage = "Mikrofon başlatılamadı. İzin verildiğinden emin olun.")
            }
        }
    }

    fun stopWalkieRecordingAndSend() {
        // Ignores stray release events when no recording is active.
        if (!_uiState.value.isWalkieRecording) return
        // The fields are read into locals and cleared before any work, so a second stop call
        // cannot stop or send the same recording twice.
        val recorder = mediaRecorder
        val file = recordingFile
        mediaRecorder = null
        recordingFile = null
        vibratePhone(100)
        // Whole seconds since the start, at least 1. For example, 2,500 ms gives 2, and 400 ms
        // gives 0, which becomes 1.
        val durationSec = (((System.currentTimeMillis() - recordingStartedAt) / 1000L).toInt())
            .coerceAtLeast(1)
        // The recording flag is cleared before the null check below, so the UI leaves recording
        // mode even when there is nothing to send.
        _uiState.update { it.copy(isWalkieRecording = false) }

        if (recorder == null || file == null) return
        try {
            // MediaRecorder.stop() throws when no valid audio was captured, as with a very short
            // press. In that case the file is deleted and nothing is sent.
            recorder.stop()
            recorder.release()
        } catch (e: Exception) {
            Log.w("HacViewModel", "Telsiz kaydı durdurulamadı", e)
            file.delete()
            return
        }

        val channel = _uiState.value.activeWalkieChannel
        // The label comes from the role string. Pilgrims are split further by the profile's leader
        // flag.
        val roleName = when (_uiState.value.userRole) {
            "super_admin" -> "Süper Admin"
            "agency_admin" -> "Acente Yöneticisi"
            else -> if (_uiState.value.profile.isLeader) "Kafile Başkanı" else "Hacı"
        }
        val agencyId = _uiState.value.profile.agencyId
        val uid = _uiState.value.currentUser?.uid ?: return
        val msgId = "walkie_${System.currentTimeMillis()}"

        // The message is marked isMine because this user sent it. It carries the chosen channel
        // and the measured duration.
        val newMsg = WalkieMessage(
            id = msgId,
            senderId = uid,
            senderName = _uiState.value.profile.fullName,
            senderRole = roleName,
            channel = channel,
            audioDuration = durationSec,
            timestamp = "Az önce",
            isMine = true,
            agencyId = agencyId
        )

        viewModelScope.launch {
            // The upload runs in a coroutine. The branches only decide which feedback to show and
            // delete the temporary file.
            when (val result = HacRepository.getInstance(getApplication()).uploadWalkieMessage(agencyId, newMsg, file)) {
                is Result.Success -> {
                    file.delete()
                }
                is Result.Error -> {
                    Log.e("HacViewModel", "Walkie message upload failed", result.exception)
                    // Error text that mentions a storage bucket or admin triggers a local
                    // fallback: the message is put in front of the current walkie list until the
                    // next listener snapshot replaces it. Any other error only shows the exception
                    // text.
                    val errorMsg = if (result.exception.message?.contains("Storage bucket", ignoreCase = true) == true ||
                        result.exception.message?.contains("admin", ignoreCase = true) == true) {
                        // Bucket yokken yerel dönüş yapıyoruz
                        loadLocalWalkieData(updateUiState = true, currentList = _uiState.value.walkieMessages, addedLocal = newMsg)
                        "Kayıt Firebase Storage'a yüklenemedi. Bucket oluşturulmadı. Ancak ses kaydı bu oturuma yerel olarak eklendi."
                    } else {
                        "Telsiz mesajı gönderilemedi: ${result.exception.message}"
                    }
                    _uiState.update {
                        it.copy(feedbackMessage = errorMsg)
                    }
                    // The temporary file is deleted after a failed upload as well, so the cache
                    // does not keep failed recordings.
                    file.delete()
                }
                is Result.Loading -> { }
            }
        }

        val context = getApplication<Application>().applicationContext
        // This runs right after the launch, without waiting for the upload, so the notification
        // appears even if the upload later fails.
        HacNotificationHelper.showWalkieNotification(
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
        // Blank URLs are ignored, so a message without audio does not stop a playback already in
        // progress.
        if (audioUrl.isBlank()) return
        // Releases the previous player before starting a new one, which cuts off any clip that is
        // still playing.
        mediaPlayer?.release()
        mediaPlayer = null
        try {
            mediaPlayer = MediaPlayer().apply {
                setDataSource(audioUrl)
                // prepareAsync loads the URL off the main thread, and playback starts only from
                // the prepared callback.
                setOnPreparedListener { start() }
                setOnCompletionListener {
                    it.release()
                    // The identity check stops an older player's completion callback from clearing
                    // a newer player's reference.
                    if (mediaPlayer === it) mediaPlayer = null
                }
                setOnErrorListener { mp, _, _ ->
                    mp.release()
                    if (mediaPlayer === mp) mediaPlayer = null
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener for this failure.
                    true
                }
                prepareAsync()
            }
        } catch (e: Exception) {
            Log.w("HacViewModel", "Telsiz kaydı oynatılamadı", e)
        }
    }

    // -----------------------------------------------------------------
    // HOLY SITE GUIDES
    // -----------------------------------------------------------------
    fun selectHolySite(site: HolySite) {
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
        // Custom sites get an id from the current time and fall back to fixed texts for blank
        // fields. Their coordinates are placed at random near a fixed point.
        val newSite = HolySite(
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
            agencyId = _uiState.value.activeAgencyId
        )

        // The new site goes to the front of the list and becomes the selected site, so the detail
        // view opens on it.
        _uiState.update { state ->
            state.copy(
                holySites = listOf(newSite) + state.holySites,
                selectedHolySite = newSite,
                feedbackMessage = "'$name' ziyaret yeri ve fotoğrafı başarıyla eklendi."
            )
        }
        speakText(name + " ziyaret noktası programa eklendi.")
    }

    fun resolveSpecificPanic(alertId: String) {
        // Same action under a second name. It marks the alert resolved locally and then in
        // Firebase.
        resolveSpecificPanicAlert(alertId)
    }

    fun updateHolySiteImage(siteId: String, newImageUrl: String) {
        // Blank date and time are passed on, so only the image changes and the site's schedule
        // stays.
        updateHolySiteImageAndSchedule(siteId, newImageUrl, "", "")
    }

    fun updateHolySiteImageAndSchedule(siteId: String, newImageUrl: String, visitDate: String, visitTime: String) {
        _uiState.update { state ->
            val updatedSites = state.holySites.map { site ->
                if (site.id == siteId) {
                    // Each blank argument keeps the site's current value. For example, an empty
                    // URL with visitDate "12.05" changes only the date.
                    site.copy(
                        imageUrl = newImageUrl.ifBlank { site.imageUrl },
                        visitDate = visitDate.ifBlank { site.visitDate },
                        visitTime = visitTime.ifBlank { site.visitTime }
                    )
                } else site
            }
            // If no site has the id, the current selection is kept unchanged.
            val updatedSelected = updatedSites.find { it.id == siteId } ?: state.selectedHolySite
            state.copy(
                holySites = updatedSites,
                selectedHolySite = updatedSelected,
                feedbackMessage = "Ziyaret yeri fotoğrafı ve tarihi güncellendi."
            )
        }
    }

    fun deleteHolySite(siteId: String) {
        _uiState.update { state ->
            val remainingSites = state.holySites.filter { it.id != siteId }
            // The selection moves to the first site that was not deleted
            val nextSelected = state.holySites.firstOrNull { it.id != siteId }
            state.copy(
                holySites = remainingSites,
                selectedHolySite = nextSelected
            )
        }
    }

    fun sendAiMessage(prompt: String) {
        // Same as sendAiPrompt; the public name differs only.
        sendAiPrompt(prompt)
    }

    fun clearAiChat() {
        // Same as resetAiChat.
        resetAiChat()
    }

    fun resetAiChat() {
        // Also clears the welcome message and the loading flag, so a request still in flight
        // appends its reply to an empty chat.
        _uiState.update { it.copy(aiChatMessages = emptyList(), isAiLoading = false) }
    }


    // Send AI Chat prompt
    fun sendAiPrompt(prompt: String) {
        // Blank prompts are ignored without adding anything to the chat.
        if (prompt.isBlank()) return

        val currentAgency = _uiState.value.currentAgency
        // When no agency resolves, the prompt goes ahead. It is blocked only when an agency exists
        // and has the assistant turned off.
        if (currentAgency != null && !currentAgency.isAiAssistantEnabled) {
            // The agency has the AI advisor module turned off
            val msgUser = AiChatMessage(id = "user_${System.currentTimeMillis()}", content = prompt, isFromUser = true, relativeTime = "Şimdi")
            val msgBlocked = AiChatMessage(
                id = "ai_blocked_${System.currentTimeMillis()}",
                content = "⚠️ Muhterem Hacım, bağlı olduğunuz acente (${currentAgency.name}) bu paket için Yapay Zeka Danışman modülünü aktif etmemiştir. Bilgi almak için acente yetkilinizle iletişime geçebilirsiniz.",
                isFromUser = false,
                relativeTime = "Şimdi"
            )
            // A blocked prompt appends the user message and a fixed notice together and never sets
            // the loading flag.
            _uiState.update { state ->
                state.copy(aiChatMessages = state.aiChatMessages + msgUser + msgBlocked)
            }
            return
        }

        val userMsg = AiChatMessage(id = "user_${System.currentTimeMillis()}", content = prompt, isFromUser = true, relativeTime = "Şimdi")
        // The user's message appears and the loading flag is set before the network call, so the
        // chat updates at once.
        _uiState.update { state ->
            state.copy(aiChatMessages = state.aiChatMessages + userMsg, isAiLoading = true)
        }

        viewModelScope.launch {
            // The agency is read again inside the coroutine. With no agency, the config is null
            // and GeminiService.askHacAdvisor gets no per-agency provider, model or key.
            val currentAgency = _uiState.value.currentAgency
            val agencyConfig = currentAgency?.let {
                GeminiService.AiConfig(
                    provider = it.aiProvider,
                    model = it.aiModel,
                    apiKey = it.aiApiKey
                )
            }

            val responseText = GeminiService.askHacAdvisor(prompt, agencyConfig)

            // The reply is appended, and the loading flag is cleared in the same update.
            val aiMsg = AiChatMessage(id = "ai_${System.currentTimeMillis()}", content = responseText, isFromUser = false, relativeTime = "Şimdi")
            _uiState.update { state ->
                state.copy(aiChatMessages = state.aiChatMessages + aiMsg, isAiLoading = false)
            }
        }
    }

    fun toggleAgencyAiAssistant(agencyId: String) {
        // Same action as toggleAgencyAi.
        toggleAgencyAi(agencyId)
    }

    fun toggleAgencyAi(agencyId: String) {
        // newState is captured from inside the update lambda. If no agency has the id, it stays
        // true and the remote call sends true while local state is unchanged.
        var newState = true
        _uiState.update { state ->
            state.copy(
                agencies = state.agencies.map {
                    if (it.id == agencyId) {
                        // The new value is the opposite of the agency's current flag. The same
                        // value is used both locally and remotely.
                        newState = !it.isAiAssistantEnabled
                        it.copy(isAiAssistantEnabled = newState)
                    } else it
                },
                feedbackMessage = "Acente Yapay Zeka (Gemini AI) erişim durumu güncellendi."
            )
        }
        viewModelScope.launch {
            // Sent after the local update, through updateAgencyRemote with a single-field map.
            runAgencyAiToggle(agencyId, newState)
        }
    }

    fun toggleAgencyWalkie(agencyId: String) {
        // Same pattern as toggleAgencyAi, applied to the walkie flag.
        var newState = true
        _uiState.update { state ->
            state.copy(
                agencies = state.agencies.map {
                    if (it.id == agencyId) {
                        newState = !it.isWalkieEnabled
                        it.copy(isWalkieEnabled = newState)
                    } else it
                },
                feedbackMessage = "Acente Telsiz erişim durumu güncellendi."
            )
        }
        viewModelScope.launch {
            runAgencyWalkieToggle(agencyId, newState)
        }
    }

    fun toggleAgencyVideoCall(agencyId: String) {
        // Same pattern, for the video call flag. videoCallBlockedReason reads this flag first.
        var newlyEnabled = true
        _uiState.update { state ->
            state.copy(
                agencies = state.agencies.map {
                    if (it.id == agencyId) {
                        newlyEnabled = !it.isVideoCallEnabled
                        it.copy(isVideoCallEnabled = newlyEnabled)
                    } else it
                },
                feedbackMessage = "Acente görüntülü arama erişim durumu güncellendi."
            )
        }
        viewModelScope.launch {
            runAgencyVideoCallToggle(agencyId, newlyEnabled)
        }
    }

    fun setAgencyVideoCallWindow(agencyId: String, startHour: Int, endHour: Int) {
        // The hours are stored as given, with no range check. videoCallBlockedReason decides how
        // they are read, including windows that cross midnight.
        _uiState.update { state ->
            state.copy(
                agencies = state.agencies.map {
                    if (it.id == agencyId) {
                        it.copy(videoCallStartHour = startHour, videoCallEndHour = endHour)
                    } else it
                },
                feedbackMessage = "Görüntülü arama saat aralığı güncellendi."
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
        // The id is taken from the current time. Blank licence and hotel fields get generated or
        // fixed fallbacks.
        val newId = "agency_${System.currentTimeMillis()}"
        // A blank licence gets a prefixed random number from 1000 to 9999.
        val actualLicense = licenseNo.ifBlank { "TURSAB-${(1000..9999).random()}" }
        val actualMakkah = makkahHotel.ifBlank { "Mekke Oteli" }
        val actualMadinah = madinahHotel.ifBlank { "Medine Oteli" }
        // Zero or a negative quota becomes 100, e.g. quota = 0 gives quota = 100.
        val actualQuota = if (quota > 0) quota else 100

        // New agencies start active, with the AI assistant and walkie turned on and a count of
        // zero registered pilgrims.
        val newAgency = Agency(
            id = newId,
            name = name,
            licenseNo = actualLicense,
            managerName = managerName,
            contactPhone = contactPhone,
            saudiPhone = saudiPhone,
            makkahHotel = actualMakkah,
            madinahHotel = actualMadinah,
            quota = actualQuota,
            registeredPilgrimsCount = 0,
            isActive = true,
            isAiAssistantEnabled = true,
            isWalkieEnabled = true,
            subscriptionPlan = "Enterprise SaaS Pro",
            createdAt = "Bugün"
        )

        // The new agency is placed first and becomes the active agency, so screens filtered by
        // activeAgencyId switch to it.
        _uiState.update { state ->
            state.copy(
                agencies = listOf(newAgency) + state.agencies,
                activeAgencyId = newAgency.id,
                feedbackMessage = "'$name' acentesi başarıyla sisteme tanımlandı."
            )
        }

        viewModelScope.launch {
            runAgencyCreate(newAgency)
        }

        // Play a small announcement in Turkish
        speakText("$name acentesi sisteme eklendi.")
    }

    fun toggleAgencyStatus(agencyId: String) {
        // Same toggle pattern as the feature flags, for isActive. No feedback message is set here.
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
        // An unknown id falls back to the first agency in the list, and to null when the list is
        // empty. The fallbacks below cover that null.
        val agency = _uiState.value.agencies.find { it.id == agencyId } 
            ?: _uiState.value.agencies.firstOrNull()
            
        val agencyName = agency?.name ?: "Ufuk Seyahat"
        // Custom codes are trimmed and upper-cased, so " abc1 " becomes "ABC1". A blank code
        // becomes the first three letters of the agency name in upper case, a dash and a random
        // number from 1000 to 9999.
        val codeStr = customCode.trim().uppercase().ifBlank { "${agencyName.take(3).uppercase()}-${(1000..9999).random()}" }
        
        // A maxUses of zero or less becomes 50. Hotel fields fall back to the agency's hotels and
        // then to fixed names.
        val newCode = InvitationCode(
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

        // Any existing code with the same text is removed before the new one is put first, so
        // codes in the list stay unique by text.
        _uiState.update { s ->
            s.copy(
                invitationCodes = listOf(newCode) + s.invitationCodes.filter { it.code != codeStr },
                feedbackMessage = "Davet Kodu Oluşturuldu: $codeStr"
            )
        }
        viewModelScope.launch { persistGeneratedCode(newCode) }
        speakText("Hacılar için davet kodu üretildi: $codeStr")
    }

    // Toggle davet kodunu dondur/çöz
    fun toggleInvitationCode(code: String) {
        var newActive = true
        // Flips isActive for the matching code. newActive stays true when no code matches, and
        // persistToggledCode then sends true.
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
        // Removed locally first, then on both backends in order.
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
        // Normalised the same way as generateInvitationCode, so input is matched regardless of
        // case and surrounding spaces.
        val code = inputCode.trim().uppercase()
        // Inactive codes are treated like unknown ones and get the same invalid-code message.
        val matchedCode = _uiState.value.invitationCodes.find { it.code == code && it.isActive }
        
        if (matchedCode == null) {
            _uiState.update { it.copy(feedbackMessage = "Geçersiz veya süresi dolmuş davet kodu!") }
            speakText("Girdiğiniz davet kodu bulunamadı. Lütfen acentenizden aldığınız kodu kontrol ediniz.")
            return false
        }
        
        // A code is full once usedCount reaches maxUses. For example, 50 of 50 is rejected, while
        // 49 of 50 is accepted and becomes 50.
        if (matchedCode.usedCount >= matchedCode.maxUses) {
            _uiState.update { it.copy(feedbackMessage = "Bu davet kodunun kontenjanı dolmuştur!") }
            speakText("Bu davet kodunun kontenjanı dolmuştur.")
            return false
        }
        
        // The hajji id ends in a random number from 100 to 999.
        val hajjiId = "HAC-2026-${(100..999).random()}"
        val currentProfile = _uiState.value.profile
        
        // Blank inputs keep the profile's current values. The agency, group and hotels always come
        // from the code, and blank room numbers get fixed defaults.
        val redeemedProfile = currentProfile.copy(
            fullName = fullName.ifBlank { currentProfile.fullName },
            passportNo = passportNo.ifBlank { currentProfile.passportNo },
            saudiVisaNo = saudiVisaNo.ifBlank { currentProfile.saudiVisaNo },
            agencyId = matchedCode.agencyId,
            agencyName = matchedCode.agencyName,
            groupName = matchedCode.groupName,
            invitationCodeUsed = matchedCode.code,
            hotelMakkah = matchedCode.hotelMakkah,
            roomMakkah = roomMakkah.ifBlank { "1408" },
            hotelMadinah = matchedCode.hotelMadinah,
            roomMadinah = roomMadinah.ifBlank { "602" },
            emergencyPhone = phone.ifBlank { currentProfile.emergencyPhone },
            bloodType = bloodType.ifBlank { currentProfile.bloodType },
            hajjiId = hajjiId,
            isApprovedByAgency = true
        )
        
        // In one update: the code's usedCount and the agency's registeredPilgrimsCount each go up
        // by one, and the redeemed profile replaces any list entry with the same uid and moves to
        // the front.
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
                feedbackMessage = "Kayıt Başarılı! ${matchedCode.agencyName} kafilesine hoş geldiniz."
            )
        }
        
        vibratePhone(150L)
        speakText("Tebrikler. ${matchedCode.agencyName} kafilesine kaydınız tamamlandı.")
        // The result reflects only the in-memory lists of this method. No repository is called
        // here.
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
        // Same agency lookup and fallback as generateInvitationCode.
        val agency = _uiState.value.agencies.find { it.id == agencyId } 
            ?: _uiState.value.agencies.firstOrNull()
            
        // The uid, Saudi visa number, passport fallback and hajji id are generated here. The uid
        // is unique per millisecond.
        val uid = "pilgrim_${System.currentTimeMillis()}"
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
            hotelMakkah = agency?.makkahHotel ?: "Swissôtel Makkah",
            roomMakkah = roomMakkah.ifBlank { "100" },
            hotelMadinah = agency?.madinahHotel ?: "Dar Al Taqwa Hotel",
            roomMadinah = "200",
            emergencyPhone = phone,
            bloodType = bloodType.ifBlank { "0 Rh+" },
            hajjiId = hajjiId,
            currentStatus = "Otele Giriş Yaptı",
            shareLocationWithAgency = true
        )
        
        // The count rises on the agency matching pilgrim.agencyId. If that id is not in the list,
        // no agency changes, but the pilgrim is still added.
        _uiState.update { s ->
            val updatedAgencies = s.agencies.map {
                if (it.id == pilgrim.agencyId) it.copy(registeredPilgrimsCount = it.registeredPilgrimsCount + 1) else it
            }
            s.copy(
                agencies = updatedAgencies,
                pilgrimsList = listOf(pilgrim) + s.pilgrimsList,
                feedbackMessage = "$fullName kafile listesine eklendi."
            )
        }
        
        // The agency snapshot taken before the update is passed on, so the remote count is that
        // snapshot's count plus one.
        viewModelScope.launch { persistDirectPilgrim(pilgrim, agency) }
    }


    // Yönetim, Duyuru ve Kontrol İşlemleri
    fun removePilgrim(uid: String) {
        // Removed from the local list first, then deleted through the API and then through
        // Firebase.
        _uiState.update { state -> state.copy(pilgrimsList = state.pilgrimsList.filter { it.uid != uid }) }
        viewModelScope.launch {
            apiRepository.removePilgrim(uid)
            FirebaseRepository.removePilgrim(uid)
        }
    }

    fun addAnnouncement(title: String, content: String, type: String) {
        // The author label depends only on whether the role is super_admin.
        val newAnnouncement = Announcement(
            id = "ann_${System.currentTimeMillis()}",
            title = title,
            content = content,
            type = type,
            author = if (_uiState.value.userRole == "super_admin") "Süper Admin" else "Kafile Yönetimi",
            dateStr = "Az önce"
        )
        
        _uiState.update { state ->
            state.copy(announcements = listOf(newAnnouncement) + state.announcements)
        }

        // Uses the signed-in user's agency and falls back to the active agency when no user is
        // loaded.
        val agencyId = _uiState.value.currentUser?.agencyId ?: _uiState.value.activeAgencyId
        viewModelScope.launch {
            apiRepository.createAnnouncement(agencyId, newAnnouncement)
            FirebaseRepository.createAnnouncement(agencyId, newAnnouncement)
        }
        
        // Push Notification & Voice Announcement
        HacNotificationHelper.showAnnouncementNotification(getApplication<Application>().applicationContext, title, content)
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
        // The email is trimmed and lower-cased and the password trimmed before both checks and
        // both sign-in attempts.
        val cleanEmail = email.trim().lowercase()
        val cleanPass = pass.trim()
        
        // Empty input fails synchronously with false. Every other path returns true at once, and
        // the real outcome arrives later through the state.
        if (cleanEmail.isBlank() || cleanPass.isBlank()) {
            _uiState.update { it.copy(loginErrorMsg = "Lütfen e-posta ve şifrenizi giriniz.") }
            return false
        }

        // Clears any earlier error. The loading flag is cleared by onAuthenticated on success, or
        // by each failure branch below.
        _uiState.update { it.copy(isLoginLoading = true, loginErrorMsg = null) }

        // Firebase is tried only after the API sign-in fails. A Firebase login also needs a stored
        // profile; without one the account counts as incomplete.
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
        // True means the request was started, not that sign-in succeeded.
        return true
    }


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
        val cleanEmail = email.trim().lowercase()
        val cleanPass = pass.trim()
        val cleanCode = invitationCodeInput.trim().uppercase()

        // An address counts as valid when it is non-blank and contains "@". The trimmed password
        // needs at least 4 characters, so "abc" is rejected.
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

        // Every failure path below sets isLoginLoading back to false.
        _uiState.update { it.copy(isLoginLoading = true, feedbackMessage = null) }

        viewModelScope.launch {
            // Try the backend API first; fall back to Firebase sign-up if it fails
            val apiResult = apiRepository.signUpWithInvitation(cleanEmail, cleanPass, fullName.trim(), cleanCode)
            val apiUser = apiResult.getOrNull()
            if (apiUser != null) {
                onAuthenticated(apiUser)
                vibratePhone(200)
                speakText("Tebrikler ${apiUser.fullName}. Kafilenize kaydınız tamamlandı.")
                return@launch
            }

            val result = FirebaseRepository.signUp(cleanEmail, cleanPass)
            val uid = result.getOrNull()
            if (uid == null) {
                // The error shown is the API's message first, then Firebase's, then a fixed text.
                _uiState.update { 
                    it.copy(
                        isLoginLoading = false,
                        feedbackMessage = apiResult.exceptionOrNull()?.message
                            ?: result.exceptionOrNull()?.message
                            ?: "Hesap oluşturulamadı. Bu e-posta zaten kayıtlı olabilir."
                    ) 
                }
                return@launch
            }

            // The code is redeemed only after the Firebase account exists. If redemption fails,
            // the session is signed out, so the user is not left logged in without an agency.
            val codeResult = FirebaseRepository.redeemInvitationCode(cleanCode)
            val redeemedCode = codeResult.getOrNull()

            if (redeemedCode == null) {
                FirebaseRepository.signOut()
                _uiState.update {
                    it.copy(
                        isLoginLoading = false,
                        feedbackMessage = codeResult.exceptionOrNull()?.message
                            ?: "Geçersiz veya dolu davet kodu."
                    )
                }
                speakText("Geçersiz davet kodu. Davetsiz kayıt yapılamaz.")
                vibratePhone(300)
                return@launch
            }

            // Missing optional fields get the generated or fixed defaults used elsewhere in this
            // class.
            val hajjiId = "HAC-2026-${(100..999).random()}"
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
                hajjiId = hajjiId,
                invitationCode = redeemedCode.code,
                phone = profilePhone,
                passportNo = profilePassport,
                roomNo = profileRoom,
                bloodType = profileBloodType
            )

            val newProfile = PilgrimProfile(
                uid = uid,
                fullName = appUser.fullName,
                passportNo = appUser.passportNo,
                agencyId = redeemedCode.agencyId,
                agencyName = redeemedCode.agencyName,
                groupName = redeemedCode.groupName,
                invitationCodeUsed = redeemedCode.code,
                hotelMakkah = redeemedCode.hotelMakkah,
                roomMakkah = appUser.roomNo,
                hotelMadinah = redeemedCode.hotelMadinah,
                emergencyPhone = appUser.phone,
                bloodType = appUser.bloodType,
                hajjiId = hajjiId,
                isActive = true,
                currentStatus = "Kayıt Yaptı",
                shareLocationWithAgency = true
            )

            // Both documents are written before onAuthenticated attaches the profile listener.
            // Neither result is checked.
            FirebaseRepository.saveUserProfile(appUser)
            FirebaseRepository.savePilgrim(newProfile)

            // The new profile is set before onAuthenticated, so the profile screen has data before
            // the first listener snapshot arrives.
            _uiState.update { it.copy(profile = newProfile) }
            onAuthenticated(appUser)
            vibratePhone(200)
            speakText("Tebrikler ${appUser.fullName}. ${redeemedCode.agencyName} kafilesine kaydınız tamamlandı.")
        }

        return true
    }

    fun logout() {
        // Listeners are removed first, so no late snapshot refills the lists after they are
        // cleared below.
        detachFirestoreListeners()
        apiRepository.signOut()
        FirebaseRepository.signOut()
        // Only the fields named here are reset. Profile, notes, expenses, agencies, announcements
        // and the other fields keep their values until the next sign-in replaces them.
        _uiState.update {
            it.copy(
                pilgrimsList = emptyList(),
                alerts = emptyList(),
                aiChatMessages = emptyList(),
                isLoggedIn = false,
                currentUser = null,
                userRole = "pilgrim",
                systemLogs = emptyList(),
                invitationCodes = emptyList(),
                notifications = emptyList(),
                feedbackMessage = "Oturum başarıyla kapatıldı.",
                familyMessages = emptyList(),
                familyPortalData = FamilyPortalData()
            )
        }
        speakText("Oturum kapatıldı.")
    }

    fun setUserRole(role: String) {
        // Changes only the role used by the UI. The listeners chosen by role in onAuthenticated
        // stay as they were.
        _uiState.update { it.copy(userRole = role) }
    }

    fun selectAgency(agencyId: String) {
        _uiState.update { it.copy(activeAgencyId = agencyId) }
    }

    fun clearFeedback() {
        _uiState.update { it.copy(feedbackMessage = null) }
    }


    // --- Otonom Excel/CSV Toplu Hacı Kayıt Aktarımı (Dynamic Excel Auto-Parser) ---
    fun bulkImportPilgrims(agencyId: String, rawText: String): Int {
        // Blank input returns 0 without changing state.
        if (rawText.isBlank()) return 0
        // Lines are trimmed and empty ones dropped before parsing, so blank rows never count.
        val lines = rawText.lines().map { it.trim() }.filter { it.isNotBlank() }
        val importedProfiles = mutableListOf<PilgrimProfile>()
        var successCount = 0

        val currentAgency = _uiState.value.agencies.find { it.id == agencyId } ?: _uiState.value.agencies.firstOrNull()
        val agencyName = currentAgency?.name ?: "Bereket Turizm"
        val agencyMakkah = currentAgency?.makkahHotel ?: "Swissôtel Makkah"
        val agencyMadinah = currentAgency?.madinahHotel ?: "Dar Al Taqwa Hotel"

        for (line in lines) {
            // The separator is chosen per line, in this priority: tab, semicolon, pipe, then
            // comma. For example, "Ali;U123;;305" uses ";" and gives [Ali, U123, "", 305]: the
            // phone is random, the room is 305 and the blood type gets its default.
            val separator = when {
                line.contains("\t") -> "\t"
                line.contains(";") -> ";"
                line.contains("|") -> "|"
                else -> ","
            }
            val columns = line.split(separator).map { it.trim() }
            // split always returns at least one element, so only a blank first column needs
            // checking. Such rows are skipped.
            if (columns.isEmpty() || columns[0].isBlank()) continue

            val name = columns.getOrNull(0) ?: continue
            // Header rows are recognised by their first cell alone, ignoring case. The header
            // written by exportPilgrimsAsCsv starts with "Ad Soyad", so it is skipped on import.
            if (name.equals("Ad Soyad", ignoreCase = true) || 
                name.equals("İsim", ignoreCase = true) || 
                name.equals("Name", ignoreCase = true)) continue

            // Each missing or blank column gets a generated value, so a row holding only a name
            // still imports.
            val passport = columns.getOrNull(1)?.takeIf { it.isNotBlank() } ?: ("U${(10000000..99999999).random()}")
            val phone = columns.getOrNull(2)?.takeIf { it.isNotBlank() } ?: ("+90 532 ${(100..999).random()} ${(10..99).random()} ${(10..99).random()}")
            // A blank room becomes a floor from 1 to 18, then 0, then a digit from 1 to 9. For
            // example, 12 and 4 give "1204", and 3 and 7 give "307".
            val room = columns.getOrNull(3)?.takeIf { it.isNotBlank() } ?: ("${(1..18).random()}0${(1..9).random()}")
            val blood = columns.getOrNull(4)?.takeIf { it.isNotBlank() } ?: ("0 Rh+")

            val newProfile = PilgrimProfile(
                uid = "pilgrim_bulk_${System.currentTimeMillis()}_$successCount",
                fullName = name,
                passportNo = passport,
                saudiVisaNo = "98${(10000000..99999999).random()}",
                agencyId = currentAgency?.id ?: agencyId,
                agencyName = agencyName,
                groupName = "1. Kafile",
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
                currentStatus = "Kayıt Onaylandı",
                hasPaid = true,
                currentLat = 21.4225 + (Math.random() - 0.5) * 0.01,
                currentLng = 39.8262 + (Math.random() - 0.5) * 0.01,
                batteryPercent = (40..100).random()
            )
            importedProfiles.add(newProfile)
            successCount++
        }

        // Nothing is updated, persisted or spoken when every row was skipped.
        if (successCount > 0) {
            val targetAgencyId = currentAgency?.id ?: agencyId
            // The remote total uses the agency snapshot taken before the loop, for example 40 + 3
            // = 43. The local update adds successCount to whatever count the state holds at that
            // moment.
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
                feedbackMessage = "Excel/CSV'den $successCount hacı kaydı başarıyla sisteme aktarıldı!"
            ) }
            viewModelScope.launch {
                // Profiles are saved one after another, and the agency count is written only after
                // all of them.
                bulkImportPilgrimsRemote(importedProfiles, targetAgencyId, newTotal)
            }
            speakText("Excel listesinden $successCount hacı kaydı sisteme aktarıldı.")
        }
        // Returns the number of imported rows, not the number of lines, so skipped headers and
        // blank names are not counted.
        return successCount
    }

    fun exportPilgrimsAsCsv(agencyId: String? = null): String {
        val state = _uiState.value
        // Super admins always get the whole list. Others get the whole list only when no agency id
        // is given, and otherwise only that agency's pilgrims.
        val pilgrimsToExport = if (state.userRole == "super_admin" || agencyId.isNullOrBlank())
            state.pilgrimsList
        else
            state.pilgrimsList.filter { it.agencyId == agencyId }

        val sb = StringBuilder()
        // Semicolon-separated, with the header first and one newline-terminated line per pilgrim.
        // An empty list gives only the header.
        sb.append("Ad Soyad;Pasaport No;Telefon;Mekke Oda;Medine Oda;Kan Grubu;Acente;Hacı No\n")
        pilgrimsToExport.forEach { p ->
            sb.append("${p.fullName};${p.passportNo};${p.emergencyPhone};${p.roomMakkah};${p.roomMadinah};${p.bloodType};${p.agencyName};${p.hajjiId}\n")
        }
        return sb.toString()
    }

    fun incrementTasbih() {
        // A short tick on every press. Reaching the target adds a longer vibration.
        vibratePhone(35)
        _uiState.update { currentState ->
            val list = currentState.tasbihItems.toMutableList()
            val idx = currentState.activeTasbihIndex
            // An out-of-range active index leaves the list unchanged, though the short vibration
            // still happens.
            if (idx >= 0 && idx < list.size) {
                val item = list[idx]
                var newCount = item.currentCount + 1
                var newLoops = item.totalLoops
                // Reaching the target starts a new loop. For example, a target of 33 with a count
                // of 32 gives loops + 1 and count 0.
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
        // Resets only the active item's count; totalLoops is kept.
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
        // No bounds check here. incrementTasbih and resetTasbih ignore an index that is out of
        // range.
        _uiState.update { it.copy(activeTasbihIndex = index) }
    }

    fun selectGuideStep(step: GuideStep) {
        _uiState.update { it.copy(selectedGuideStep = step) }
    }

    // --- Seyahat Bütçesi ---
    fun addExpense(title: String, amountSar: Double, category: String) {
        // Without a signed-in user nothing is added, because the remote record needs the uid.
        val currentUserId = _uiState.value.currentUser?.uid ?: return
        val newExp = ExpenseItem(
            id = "exp_${System.currentTimeMillis()}",
            title = title,
            amountSar = amountSar,
            category = category,
            date = "Bugün"
        )
        // New expenses are placed first. The expenses listener later replaces the whole list with
        // the stored version.
        _uiState.update { it.copy(expenses = listOf(newExp) + it.expenses) }
        viewModelScope.launch {
            addExpenseRemote(currentUserId, newExp)
        }
    }

    fun deleteExpense(id: String) {
        _uiState.update { it.copy(expenses = it.expenses.filter { e -> e.id != id }) }
        viewModelScope.launch {
            deleteExpenseRemote(id)
        }
    }

    // --- Dua Defteri & Notlar ---
    fun addNote(title: String, content: String, isDuaRequest: Boolean) {
        // Same pattern as addExpense: a uid is required, the note goes first locally and is then
        // saved remotely.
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



    // --- FAMILY PORTAL & MESSAGING ACTIONS ---
    fun sendFamilyMessage(text: String, isDua: Boolean) {
        // Blank text, or no signed-in user, returns before any change.
        if (text.isBlank()) return
        val uid = _uiState.value.currentUser?.uid ?: return
        val myName = _uiState.value.profile.fullName

        // The sender name gets the "(Siz)" suffix, and the message is flagged as sent by the
        // pilgrim.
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
                feedbackMessage = "Aile web portalına mesajınız iletildi."
            )
        }
        viewModelScope.launch { sendFamilyMessageRemote(uid, newMsg) }

        vibratePhone(100)
    }

    /**
     * Shared by the live-status, video-call and token actions. It copies the pilgrim's name and
     * hajji id into the portal data, stores it, then saves it remotely. Without a signed-in user
     * nothing happens.
     */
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
            // The portal copy is updated first. persistFamilyPortalData then reads the new value
            // from state and saves it.
            val updated = it.familyPortalData.copy(
                livePositionStatus = statusMessage,
                lastUpdateStr = "Şimdi güncellendi"
            )
            it.copy(
                familyPortalData = updated,
                feedbackMessage = "Ailenizin gördüğü durum güncellendi: $statusMessage"
            )
        }
        persistFamilyPortalData()
        vibratePhone(150)
    }

    /**
     * Returns null when calling is allowed, otherwise the message to show. A null agency allows
     * calls, a disabled agency blocks them, and 0–24 allows every hour.
     */
    private fun videoCallBlockedReason(agency: Agency?): String? {
        if (agency == null) return null
        if (!agency.isVideoCallEnabled) {
            return "Görüntülü arama şu an kapalı. Lütfen kafile yetkilinizle görüşün."
        }

        val start = agency.videoCallStartHour
        val end = agency.videoCallEndHour

        if (start == 0 && end == 24) return null

        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The end hour is exclusive; a window with start > end wraps past midnight
        val isAllowed = if (start <= end) {
            hour in start until end
        } else {
            hour >= start || hour < end
        }

        if (!isAllowed) {
            // Both hours are printed with two digits, for example 09:00 - 17:00.
            return String.format("Görüntülü arama sadece saat %02d:00 - %02d:00 arasında açık. Lütfen o saatlerde tekrar deneyin.", start, end)
        }
        return null
    }

    fun startFamilyVideoCall() {
        // When blocked, the reason is shown, spoken and felt, and no call notice is created.
        val block = videoCallBlockedReason(_uiState.value.currentAgency)
        if (block != null) {
            _uiState.update { it.copy(feedbackMessage = block) }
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

        // Marks the call active and puts the notice first in the family messages before anything
        // is sent.
        _uiState.update { 
            it.copy(
                familyPortalData = it.familyPortalData.copy(videoCallActive = true),
                familyMessages = listOf(noticeMsg) + it.familyMessages,
                feedbackMessage = "Canlı görüntülü görüşme odası açıldı. Aileniz web linkinden bağlanabilir."
            )
        }
        val uid = _uiState.value.currentUser?.uid
        // The notice goes out as an ordinary family message, and only when a uid exists. The
        // portal data is saved after that.
        if (uid != null) viewModelScope.launch { startFamilyVideoCallRemote(uid, noticeMsg) }
        persistFamilyPortalData()
        vibratePhone(300)
    }

    fun endFamilyVideoCall() {
        // Only the active flag is cleared. No message is sent to the family when the call ends.
        _uiState.update {
            it.copy(
                familyPortalData = it.familyPortalData.copy(videoCallActive = false),
                feedbackMessage = "Görüntülü görüşme sonlandırıldı."
            )
        }
        persistFamilyPortalData()
    }

    fun generateNewFamilyToken() {
        val uid = _uiState.value.currentUser?.uid ?: return
        // The token is "sec_" followed by the 32 hex digits of a random UUID with the dashes
        // removed.
        val randomTokenHex = "sec_" + UUID.randomUUID().toString().replace("-", "")
        val newUrl = "https://app.pilgrim-portal.example/family/takip?uid=$uid&token=$randomTokenHex"
        
        // The token and the tracking URL built from the uid and the token are replaced together,
        // then saved through persistFamilyPortalData.
        _uiState.update {
            it.copy(
                familyPortalData = it.familyPortalData.copy(
                    familyTrackivityToken = randomTokenHex,
                    familyTrackingUrl = newUrl
                ),
                feedbackMessage = "Yeni güvenli aile linki oluşturuldu. Eski linkler geçersiz kılındı."
            )
        }
        persistFamilyPortalData()
        vibratePhone(150)
    }

    // --- PREFERENCES & FEATURES ---
    fun toggleAlarm() {
        // The next value is computed once from the current flag. Scheduling then reads the state
        // after the update, so it uses the times currently shown.
        val nextState = !_uiState.value.prayerTimes.isAlarmActive
        _uiState.update { 
            it.copy(
                prayerTimes = it.prayerTimes.copy(isAlarmActive = nextState)
            )
        }

        val ctx = getApplication<Application>().applicationContext
        if (nextState) PrayerAlarmScheduler.scheduleAll(ctx, _uiState.value.prayerTimes)
        else PrayerAlarmScheduler.cancelAll(ctx)
    }

    fun toggleMute() {
        _uiState.update { 
            val nextStat = !it.isMuted
            // Muting stops any speech in progress. Unmuting does not resume it.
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

    /**
     * Picks the vibration API by version: VibratorManager from API level 31 (S), VibrationEffect
     * from API level 26 (O), and the plain duration call below that. A missing service is skipped
     * through the safe casts.
     */
    private fun vibratePhone(milliseconds: Long) {
        try {
            val context = getApplication<Application>().applicationContext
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
    private fun startCountdownTicker() {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            // Starts at 1 × 3600 + 42 × 60 + 15 = 6135 seconds.
            var seconds = 1 * 3600 + 42 * 60 + 15
            while (true) {
                delay(1000)
                // Counts down once per second and stays at zero. The loop keeps running and emits
                // "00:00:00" every second until the job is cancelled.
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
        // The ticker and listeners are stopped first, so nothing writes to state while the media
        // resources are released.
        timerJob?.cancel()
        detachFirestoreListeners()
        tts?.stop()
        tts?.shutdown()
        mediaPlayer?.release()
        mediaPlayer = null
        // stop() throws when the recorder was never started or already stopped. Catching it lets
        // release() still run.
        try {
            mediaRecorder?.stop()
        } catch (_: Exception) {}
        mediaRecorder?.release()
        mediaRecorder = null
        // Only a recording that was still open is deleted. Files already handed to the upload are
        // handled there.
        recordingFile?.delete()
    }

    // --- LISTENER RESULTS ---
    private fun onInvitationCodes(codes: List<InvitationCode>) {
        _uiState.update { it.copy(invitationCodes = codes) }
    }

    private fun onNotes(userNotes: List<NoteItem>) {
        _uiState.update { it.copy(notes = userNotes) }
    }

    private fun onExpenses(userExpenses: List<ExpenseItem>) {
        _uiState.update { it.copy(expenses = userExpenses) }
    }

    private fun onFamilyMessages(msgs: List<FamilyMessage>) {
        _uiState.update { it.copy(familyMessages = msgs) }
    }

    /** One-off load of the family portal from the backend; a failed call leaves the state as it is. */
    private suspend fun loadFamilyData(user: AppUser) {
        // The messages and the portal are loaded one after the other. Either call failing skips
        // only its own update.
        apiRepository.fetchFamilyMessages(user.uid).getOrNull()?.let { onFamilyMessages(it) }
        apiRepository.fetchFamilyPortal(user.uid).getOrNull()?.let { applyFamilyData(it) }
    }

    /** Puts a message that could not be uploaded in front of the list, until the next listener update. */
    private fun loadLocalWalkieData(updateUiState: Boolean, currentList: List<WalkieMessage>, addedLocal: WalkieMessage?) {
        // listOfNotNull drops a null addition. With updateUiState false, the list is built but not
        // stored.
        val messages = listOfNotNull(addedLocal) + currentList
        if (updateUiState) _uiState.update { it.copy(walkieMessages = messages) }
    }

    // --- REMOTE PERSISTENCE: the API first, then Firebase; results are not awaited by the UI ---
    private suspend fun persistLogistics(agencyId: String, flight: FlightInfo, hotel: HotelInfo, transfer: TransferInfo, visa: VisaInfo) {
        // Every persist helper in this section follows the same order: the API call finishes
        // before the Firebase call starts, and neither result is checked.
        apiRepository.saveLogistics(agencyId, flight, hotel, transfer, visa)
        FirebaseRepository.saveLogistics(agencyId, flight, hotel, transfer, visa)
    }

    private suspend fun updateAgencyRemote(agencyId: String, fields: Map<String, Any?>) {
        // The map keys match the Agency property names that the toggles change locally, so both
        // backends receive field-level updates.
        apiRepository.updateAgency(agencyId, fields)
        FirebaseRepository.updateAgency(agencyId, fields)
    }

    private suspend fun runAgencyAiToggle(agencyId: String, enabled: Boolean) =
        updateAgencyRemote(agencyId, mapOf("isAiAssistantEnabled" to enabled))

    private suspend fun runAgencyWalkieToggle(agencyId: String, enabled: Boolean) =
        updateAgencyRemote(agencyId, mapOf("isWalkieEnabled" to enabled))

    private suspend fun runAgencyVideoCallToggle(agencyId: String, enabled: Boolean) =
        updateAgencyRemote(agencyId, mapOf("isVideoCallEnabled" to enabled))

    private suspend fun runAgencyVideoCallWindow(agencyId: String, startHour: Int, endHour: Int) =
        updateAgencyRemote(agencyId, mapOf("videoCallStartHour" to startHour, "videoCallEndHour" to endHour))

    private suspend fun runAgencyStatusToggle(agencyId: String, active: Boolean) =
        updateAgencyRemote(agencyId, mapOf("isActive" to active))

    private suspend fun runAgencyCreate(agency: Agency) {
        apiRepository.createAgency(agency)
        FirebaseRepository.createAgency(agency)
    }

    private suspend fun persistGeneratedCode(code: InvitationCode) {
        apiRepository.createInvitationCode(code)
        FirebaseRepository.saveInvitationCode(code)
    }

    private suspend fun persistToggledCode(code: String, isActive: Boolean) {
        apiRepository.setInvitationCodeActive(code, isActive)
        FirebaseRepository.setInvitationCodeActive(code, isActive)
    }

    private suspend fun persistDeletedCode(code: String) {
        apiRepository.deleteInvitationCode(code)
        FirebaseRepository.deleteInvitationCode(code)
    }

    private suspend fun savePilgrimRemote(pilgrim: PilgrimProfile) {
        apiRepository.savePilgrim(pilgrim)
        FirebaseRepository.savePilgrim(pilgrim)
    }

    /** Saves the pilgrim and, when the agency is known, its new pilgrim count. */
    private suspend fun persistDirectPilgrim(pilgrim: PilgrimProfile, agency: Agency?) {
        savePilgrimRemote(pilgrim)
        if (agency != null) {
            // The count sent is the agency snapshot's count plus one, matching the local increment
            // in addPilgrimDirect.
            updateAgencyRemote(agency.id, mapOf("registeredPilgrimsCount" to agency.registeredPilgrimsCount + 1))
        }
    }

    private suspend fun bulkImportPilgrimsRemote(profiles: List<PilgrimProfile>, agencyId: String, newTotal: Int) {
        // Each pilgrim is saved through both backends in turn before the new agency total is
        // written.
        profiles.forEach { savePilgrimRemote(it) }
        updateAgencyRemote(agencyId, mapOf("registeredPilgrimsCount" to newTotal))
    }

    private suspend fun addExpenseRemote(uid: String, expense: ExpenseItem) {
        apiRepository.createExpense(expense)
        FirebaseRepository.addExpense(uid, expense)
    }

    private suspend fun deleteExpenseRemote(id: String) {
        apiRepository.deleteExpense(id)
        FirebaseRepository.deleteExpense(id)
    }

    private suspend fun addNoteRemote(uid: String, note: NoteItem) {
        apiRepository.createNote(note)
        FirebaseRepository.addNote(uid, note)
    }

    private suspend fun deleteNoteRemote(id: String) {
        apiRepository.deleteNote(id)
        FirebaseRepository.deleteNote(id)
    }

    private suspend fun sendFamilyMessageRemote(uid: String, message: FamilyMessage) {
        // The API copy carries the pilgrim's uid inside the message, while Firebase receives the
        // uid as a separate argument.
        apiRepository.sendFamilyMessage(message.copy(pilgrimUid = uid))
        FirebaseRepository.sendFamilyMessage(uid, message)
    }

    private suspend fun startFamilyVideoCallRemote(uid: String, notice: FamilyMessage) =
        sendFamilyMessageRemote(uid, notice)

    private suspend fun persistFamilyPortalDataRemote(uid: String, data: FamilyPortalData) {
        // Writes the portal data that persistFamilyPortalData has already filled in with the
        // pilgrim's name and hajji id.
        apiRepository.saveFamilyPortal(uid, data)
        FirebaseRepository.saveFamilyPortalData(uid, data)
    }
}
