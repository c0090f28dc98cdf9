package com.example.ui.viewmodels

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
import com.example.data.models.PrayerTimes
import com.example.data.models.TasbihItem
import com.example.data.models.TransferInfo
import com.example.data.models.VisaInfo
import com.example.data.models.WalkieMessage
import com.example.ui.theme.AppThemeMode

/** The one snapshot of everything the UI shows; HacViewModel replaces it with copy(). */
data class HacUiState(
    // Session
    val isLoggedIn: Boolean = false,
    val isRestoringSession: Boolean = false,
    val isLoginLoading: Boolean = false,
    val loginErrorMsg: String? = null,
    val currentUser: AppUser? = null,
    val userRole: String = "pilgrim",
    val activeAgencyId: String = "",
    val feedbackMessage: String? = null,
    // Navigation & preferences
    val activeTab: AppNavTab = AppNavTab.HOME,
    val isHubMenuOpen: Boolean = false,
    val themeMode: AppThemeMode = AppThemeMode.LIGHT,
    val isUltraBatterySaverEnabled: Boolean = false,
    val isMuted: Boolean = false,
    val isFallDetectionEnabled: Boolean = false,
    val isCezbeModeEnabled: Boolean = false,
    val isDailyBriefingPlaying: Boolean = false,
    val batteryPercent: Int = 100,
    // Content
    val prayerTimes: PrayerTimes = PrayerTimes(),
    val holySites: List<HolySite> = emptyList(),
    val selectedHolySite: HolySite? = null,
    val guideSteps: List<GuideStep> = emptyList(),
    val selectedGuideStep: GuideStep? = null,
    val tasbihItems: List<TasbihItem> = emptyList(),
    val activeTasbihIndex: Int = 0,
    val aiChatMessages: List<AiChatMessage> = emptyList(),
    val isAiLoading: Boolean = false,
    // Pilgrim & agency data
    val profile: PilgrimProfile = PilgrimProfile(),
    val agencies: List<Agency> = emptyList(),
    val pilgrimsList: List<PilgrimProfile> = emptyList(),
    val invitationCodes: List<InvitationCode> = emptyList(),
    val announcements: List<Announcement> = emptyList(),
    val panicAlerts: List<PanicAlert> = emptyList(),
    val isPanicActive: Boolean = false,
    val isPanicResolved: Boolean = false,
    val walkieMessages: List<WalkieMessage> = emptyList(),
    val activeWalkieChannel: String = "KAFİLE",
    val isWalkieRecording: Boolean = false,
    val notes: List<NoteItem> = emptyList(),
    val expenses: List<ExpenseItem> = emptyList(),
    val flightInfo: FlightInfo = FlightInfo(),
    val hotelInfo: HotelInfo = HotelInfo(),
    val transferInfo: TransferInfo = TransferInfo(),
    val visaInfo: VisaInfo = VisaInfo(),
    val familyMessages: List<FamilyMessage> = emptyList(),
    val familyPortalData: FamilyPortalData = FamilyPortalData(),
    val alerts: List<AppAlert> = emptyList(),
    val sosAlerts: List<AppAlert> = emptyList(),
    val movements: List<MovementTicket> = emptyList(),
    val movementHistory: List<MovementTicket> = emptyList(),
    val systemLogs: List<String> = emptyList(),
    val notifications: List<String> = emptyList()
) {
    /** The agency of activeAgencyId, or null when none is selected or loaded. */
    val currentAgency: Agency? get() = agencies.find { it.id == activeAgencyId }
}
