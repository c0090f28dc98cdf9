package com.example.ui.viewmodels

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import com.example.data.models.AppAlert
import com.example.data.models.AppUser
import com.example.data.models.FamilyPortalData
import com.example.data.models.FlightInfo
import com.example.data.models.HotelInfo
import com.example.data.models.MovementTicket
import com.example.data.models.PilgrimProfile
import com.example.data.models.TransferInfo
import com.example.data.models.VisaInfo
import com.example.data.models.WalkieMessage
import kotlinx.coroutines.flow.update

class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {
    // Flags each message as the current user's own when the sender matches.
    private fun applyOwnMessages(user: AppUser,
        messages: List<WalkieMessage>) {
        // isMine is recomputed for every message, so a message earlier flagged as mine becomes
        // false when its sender differs; the input list itself is untouched.
        val styledMessages = messages.map { message ->
            message.copy(isMine = message.senderId == user.uid)
        }
        // update retries against the latest state, so concurrent updates to other fields are not
        // lost.
        _uiState.update { it.copy(walkieMessages = styledMessages) }
    }

    private fun applyFirstList(activeAlerts: List<AppAlert>) {
        _uiState.update { it.copy(alerts = activeAlerts) }
    }

    private fun applySecondList(mappedTickets: List<MovementTicket>) {
        _uiState.update { it.copy(movements = mappedTickets) }
    }

    /**
     * A null profile leaves the previously stored profile in place rather than clearing it, so
     * observers keep showing the last valid one.
     */
    private fun applyProfile(validProfile: PilgrimProfile?) {
        _uiState.update { 
                        if (validProfile != null) it.copy(pilgrimProfile = validProfile) else it 
                    }
    }

    private fun applyThirdList(members: List<PilgrimProfile>) {
        _uiState.update { it.copy(groupMembers = members) }
    }

    private fun applyFourthList(sosAlerts: List<AppAlert>) {
        _uiState.update { it.copy(sosAlerts = sosAlerts) }
    }

    private fun applyTravelBookings(
        currentFlight: FlightInfo, currentHotel: HotelInfo,
        currentTransfer: TransferInfo, currentVisa: VisaInfo) {
        // All four bookings are replaced in one update, so collectors never see a new flight
        // alongside an old hotel, transfer or visa.
        _uiState.update {
                        it.copy(
                            flightInfo = currentFlight,
                            hotelInfo = currentHotel,
                            transferInfo = currentTransfer,
                            visaInfo = currentVisa
                        )
                    }
    }

    private fun applyFifthList(allStatuses: List<MovementTicket>) {
        _uiState.update { it.copy(movementHistory = allStatuses) }
    }

    private fun applyFamilyData(
        data: FamilyPortalData) {
        _uiState.update { it.copy(familyPortalData = data) }
    }

}
