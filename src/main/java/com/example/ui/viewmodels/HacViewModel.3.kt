package com.example.ui.viewmodels

import android.app.Application
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.models.AppUser
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {

    // Listener handles released by detachFirestoreListeners
    private var agenciesListener: ListenerRegistration? = null
    private var pilgrimsListener: ListenerRegistration? = null
    private var invitationCodesListener: ListenerRegistration? = null
    private var announcementsListener: ListenerRegistration? = null
    private var panicAlertsListener: ListenerRegistration? = null
    private var myProfileListener: ListenerRegistration? = null
    private var notesListener: ListenerRegistration? = null
    private var expensesListener: ListenerRegistration? = null
    private var logisticsListener: ListenerRegistration? = null
    private var familyMessagesListener: ListenerRegistration? = null
    private var familyPortalListener: ListenerRegistration? = null
    private var walkieMessagesListener: ListenerRegistration? = null

    /**
     * Loads backend data into uiState step by step, using the current user when targetUser is
     * null; does nothing when both are null. A failed Result leaves that step's field unchanged.
     */
    fun syncBackendData(targetUser: AppUser?) {
        val user = targetUser ?: _uiState.value.currentUser ?: return
        viewModelScope.launch {
            try {
                // 1. Agencies
                val agenciesRes = apiRepository.fetchAgencies()
                // An empty list is not applied, so an empty answer never clears agencies already
                // in state. The same rule holds for announcements, pilgrims, codes, notes and
                // expenses.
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
                // Panic alerts are applied even when the list is empty, so an empty answer clears
                // alerts shown before.
                alertRes.getOrNull()?.let {
                    _uiState.update { state -> state.copy(panicAlerts = it) }
                }

                // 4. Pilgrims & Invitation Codes for admins
                if (user.role == "super_admin" || user.role == "agency_admin") {
                    // super_admin passes null instead of an agencyId, while agency_admin is
                    // limited to its own agencyId. Both fetches below share this filter.
                    val targetFilter = if (user.role == "super_admin") null else user.agencyId
                    val pilgRes = apiRepository.fetchPilgrims(targetFilter)
                    pilgRes.getOrNull()?.let {
                        if (it.isNotEmpty()) {
                            _uiState.update { state -> state.copy(pilgrims = it) }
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
                    // Every other role string, including an unknown one, takes this branch, and
                    // the profile is applied without an emptiness check.
                    profRes.getOrNull()?.let {
                        _uiState.update { state -> state.copy(myProfile = it) }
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
                // A thrown exception skips every later step, but updates already made stay in
                // state.
                Log.w("HacViewModel", "Backend sync warning: ${e.message}")
            }
        }
    }

    /**
     * Removes each registration and clears its field, so a second call finds only nulls and does
     * nothing.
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

}
