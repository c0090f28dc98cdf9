/*
 * Wraps the Retrofit ApiService so that callers get a kotlin.Result instead of raw responses or
 * exceptions. Each public method hands a lambda to call or callUnit, and both go through envelope,
 * which runs the request against a freshly fetched service and checks the HTTP status and the
 * envelope's success flag. signIn is the only method that writes state: it stores the returned
 * tokens in the shared TokenManager, which isLoggedIn reads and signOut clears. Server user
 * records become AppUser through toAppUser.
 */
package com.example.data.repository

import android.content.Context
import com.example.data.models.Agency
import com.example.data.models.Announcement
import com.example.data.models.AppUser
import com.example.data.models.ExpenseItem
import com.example.data.models.FamilyMessage
import com.example.data.models.FamilyPortalData
import com.example.data.models.FlightInfo
import com.example.data.models.HotelInfo
import com.example.data.models.InvitationCode
import com.example.data.models.NoteItem
import com.example.data.models.PanicAlert
import com.example.data.models.PilgrimProfile
import com.example.data.models.TransferInfo
import com.example.data.models.VisaInfo
import com.example.data.models.WalkieMessage
import com.example.data.network.ApiClient
import com.example.data.network.ApiResponse
import com.example.data.network.ApiService
import com.example.data.network.DeviceRegisterRequest
import com.example.data.network.LoginRequest
import com.example.data.network.RegisterRequest
import com.example.data.network.TokenManager
import com.example.data.network.UserDto
import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import retrofit2.Response

/**
 * Maps the server user to AppUser, with id becoming uid; every nullable optional field becomes an
 * empty string, so AppUser never holds null for these.
 */
fun UserDto.toAppUser(): AppUser = AppUser(
    uid = id,
    email = email,
    fullName = fullName,
    role = role,
    agencyId = agencyId ?: "",
    agencyName = agencyName ?: "",
    hajjiId = hajjiId ?: "",
    invitationCode = invitationCode ?: "",
    phone = phone ?: "",
    passportNo = passportNo ?: "",
    roomNo = roomNo ?: "",
    bloodType = bloodType ?: ""
)

/**
 * The backend API as the view model and the FCM service use it. Every call returns a
 * kotlin.Result whose failure message is the server's error text (or "HTTP <code>").
 */
class ApiRepository(context: Context) {

    // Falls back to the given context when applicationContext is null; keeping the application
    // context avoids holding on to an Activity for the repository's lifetime.
    private val appContext = context.applicationContext ?: context
    // Shared token store: signIn writes it, isLoggedIn reads it and signOut clears it.
    private val tokens = TokenManager.getInstance(appContext)

    /** Read on each call, so ApiClient.reset() with a new baseUrl takes effect here too. */
    private val api: ApiService get() = ApiClient.getService(appContext)

    // ── Auth ──────────────────────────────────────────────────────────────
    fun isLoggedIn(): Boolean = !tokens.getAccessToken().isNullOrBlank()

    // Purely local: only the stored tokens are dropped and no request is sent.
    fun signOut() = tokens.clear()

    // map runs only on a successful envelope with non-null data, so tokens are saved only after a
    // real login.
    suspend fun signIn(email: String, password: String): Result<AppUser> =
        call { it.login(LoginRequest(email, password)) }.map { auth ->
            tokens.saveTokens(auth.accessToken, auth.refreshToken)
            // Only the user is returned; the tokens stay inside TokenManager.
            auth.user.toAppUser()
        }

    // Registers, then logs in with the same credentials so that tokens get stored.
    suspend fun signUpWithInvitation(
        email: String,
        password: String,
        fullName: String,
        invitationCode: String
    ): Result<AppUser> {
        // A register failure returns at once with its message. If register succeeds but the
        // following signIn fails, the caller sees the login failure even though the account now
        // exists.
        callUnit { it.register(RegisterRequest(email, password, fullName, invitationCode)) }
            .onFailure { return Result.failure(it) }
        return signIn(email, password)
    }

    // Reads the profile for whichever account the stored token belongs to.
    suspend fun fetchCurrentUserProfile(): Result<AppUser> = call { it.getMe() }.map { it.toAppUser() }

    // ── Agencies ──────────────────────────────────────────────────────────
    suspend fun fetchAgencies(): Result<List<Agency>> = call { it.listAgencies() }

    suspend fun createAgency(agency: Agency): Result<Agency> = call { it.createAgency(agency) }

    suspend fun updateAgency(agencyId: String, fields: Map<String, Any?>): Result<Agency> =
        call { it.updateAgency(agencyId, fields) }

    // ── Announcements ─────────────────────────────────────────────────────
    suspend fun fetchAnnouncements(agencyId: String): Result<List<Announcement>> =
        call { it.listAnnouncements(agencyId) }

    // The agencyId argument overrides any agencyId already set on the passed announcement.
    suspend fun createAnnouncement(agencyId: String, announcement: Announcement): Result<Announcement> =
        call { it.createAnnouncement(announcement.copy(agencyId = agencyId)) }

    suspend fun deleteAnnouncement(id: String): Result<Unit> = callUnit { it.deleteAnnouncement(id) }

    // ── Panic alerts ──────────────────────────────────────────────────────
    suspend fun fetchPanicAlerts(agencyId: String): Result<List<PanicAlert>> = call { it.listPanicAlerts(agencyId) }

    suspend fun createPanicAlert(alert: PanicAlert): Result<PanicAlert> = call { it.createPanicAlert(alert) }

    suspend fun resolvePanicAlert(id: String): Result<PanicAlert> = call { it.resolvePanicAlert(id) }

    // ── Pilgrims ──────────────────────────────────────────────────────────
    suspend fun fetchPilgrims(agencyId: String?): Result<List<PilgrimProfile>> = call { it.listPilgrims(agencyId) }

    suspend fun fetchPilgrimProfile(uid: String): Result<PilgrimProfile> = call { it.getPilgrimProfile(uid) }

    // The profile's own uid chooses which record is written, so it must be set before the call.
    suspend fun savePilgrim(profile: PilgrimProfile): Result<PilgrimProfile> =
        call { it.savePilgrimProfile(profile.uid, profile) }

    suspend fun removePilgrim(uid: String): Result<Unit> = callUnit { it.deletePilgrim(uid) }

    // ── Invitation codes ──────────────────────────────────────────────────
    suspend fun fetchInvitationCodes(agencyId: String?): Result<List<InvitationCode>> =
        call { it.listInvitations(agencyId) }

    suspend fun createInvitationCode(code: InvitationCode): Result<InvitationCode> = call { it.createInvitation(code) }

    // Sends a one-key body, for example {"isActive": false}, and returns the updated code.
    suspend fun setInvitationCodeActive(code: String, isActive: Boolean): Result<InvitationCode> =
        call { it.toggleInvitationActive(code, mapOf("isActive" to isActive)) }

    suspend fun deleteInvitationCode(code: String): Result<Unit> = callUnit { it.deleteInvitation(code) }

    // ── Notes & expenses ──────────────────────────────────────────────────
    suspend fun fetchNotes(): Result<List<NoteItem>> = call { it.listNotes() }

    suspend fun createNote(note: NoteItem): Result<NoteItem> = call { it.createNote(note) }

    suspend fun deleteNote(id: String): Result<Unit> = callUnit { it.deleteNote(id) }

    suspend fun fetchExpenses(): Result<List<ExpenseItem>> = call { it.listExpenses() }

    suspend fun createExpense(expense: ExpenseItem): Result<ExpenseItem> = call { it.createExpense(expense) }

    suspend fun deleteExpense(id: String): Result<Unit> = callUnit { it.deleteExpense(id) }

    // ── Family ────────────────────────────────────────────────────────────
    suspend fun fetchFamilyMessages(pilgrimUid: String): Result<List<FamilyMessage>> =
        call { it.listFamilyMessages(pilgrimUid) }

    suspend fun sendFamilyMessage(message: FamilyMessage): Result<FamilyMessage> =
        call { it.createFamilyMessage(message) }

    suspend fun fetchFamilyPortal(uid: String): Result<FamilyPortalData> = call { it.getFamilyPortal(uid) }

    suspend fun saveFamilyPortal(uid: String, data: FamilyPortalData): Result<FamilyPortalData> =
        call { it.saveFamilyPortal(uid, data) }

    // ── Logistics ─────────────────────────────────────────────────────────
    suspend fun saveLogistics(
        agencyId: String,
        flight: FlightInfo,
        hotel: HotelInfo,
        transfer: TransferInfo,
        visa: VisaInfo
    ): Result<Unit> = callUnit {
        // All four parts go out in one request under the keys flight, hotel, transfer and visa;
        // any data the server returns is dropped by callUnit.
        it.saveLogistics(agencyId, mapOf("flight" to flight, "hotel" to hotel, "transfer" to transfer, "visa" to visa))
    }

    // ── Walkie-talkie ─────────────────────────────────────────────────────
    /** Uploads the clip as the multipart part "audio"; returns the URL it can be fetched from. */
    suspend fun uploadWalkieAudio(agencyId: String, file: File): Result<String> {
        // The clip is always labelled audio/mp4, whatever its extension, and keeps its local file
        // name in the form part.
        val part = MultipartBody.Part.createFormData("audio", file.name, file.asRequestBody("audio/mp4".toMediaType()))
        // mapCatching turns a response with no "url" key into a failure, so success always carries
        // a URL.
        return call { it.uploadWalkieAudio(part, agencyId) }.mapCatching {
            it["url"] ?: throw IOException("Sunucu ses adresini döndürmedi")
        }
    }

    suspend fun createWalkieMessage(message: WalkieMessage): Result<WalkieMessage> =
        call { it.createWalkieMessage(message) }

    // ── Devices ───────────────────────────────────────────────────────────
    suspend fun registerDeviceToken(token: String): Result<Unit> =
        callUnit { it.registerDevice(DeviceRegisterRequest(token)) }

    // ── Helpers ───────────────────────────────────────────────────────────
    /** The envelope's data; a successful envelope without data is a failure too. */
    private suspend fun <T> call(block: suspend (ApiService) -> Response<ApiResponse<T>>): Result<T> =
        envelope(block).mapCatching { it.data ?: throw IOException("Sunucu boş yanıt döndürdü") }

    // Unlike call, this accepts a success envelope with null data, since the data is discarded.
    private suspend fun <T> callUnit(block: suspend (ApiService) -> Response<ApiResponse<T>>): Result<Unit> =
        envelope(block).map { }

    /** Runs the call; a failure carries ApiResponse.error (from the body or error body), else "HTTP <code>". */
    private suspend fun <T> envelope(block: suspend (ApiService) -> Response<ApiResponse<T>>): Result<ApiResponse<T>> =
        try {
            // Reading api here fetches the current service, so the call uses whatever ApiClient
            // holds at that moment.
            val response = block(api)
            val body = response.body()
            // Both checks must pass: for example, HTTP 200 with success=false still fails, and the
            // message comes from body.error.
            if (response.isSuccessful && body?.success == true) {
                Result.success(body)
            } else {
                // For non-2xx replies Retrofit leaves body() null, so the error text is parsed
                // from the JSON error body. A missing error body, text that is not JSON, or a
                // non-string "error" all end up as null inside runCatching. For example, a 401
                // with {"error":"Invalid"} gives the message "Invalid", while a 500 returning HTML
                // gives "HTTP 500".
                val error = body?.error ?: runCatching {
                    JSONObject(response.errorBody()!!.string()).opt("error") as? String
                }.getOrNull()
                Result.failure(IOException(error ?: "HTTP ${response.code()}"))
            }
        } catch (e: Exception) {
            // Exceptions thrown while sending the request or reading the reply come back as
            // failures instead of propagating to the caller.
            Result.failure(e)
        }
}
