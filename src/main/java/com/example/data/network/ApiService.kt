/*
 * Declares the backend's HTTP endpoints as suspend Retrofit calls, grouped by resource, which
 * ApiClient turns into a working implementation on its configured client. Each call returns a
 * Retrofit Response wrapping ApiResponse, so a non-2xx status comes back as a Response whose
 * isSuccessful is false instead of throwing, while a network failure still throws. A result is
 * therefore read in two steps: first the HTTP status, then ApiResponse.success together with data
 * or error. String and primitive parts go through the scalars converter, and every other body and
 * result goes through Moshi.
 */
package com.example.data.network

import com.example.data.models.Agency
import com.example.data.models.Announcement
import com.example.data.models.ExpenseItem
import com.example.data.models.FamilyMessage
import com.example.data.models.FamilyPortalData
import com.example.data.models.InvitationCode
import com.example.data.models.NoteItem
import com.example.data.models.PanicAlert
import com.example.data.models.PilgrimProfile
import com.example.data.models.WalkieMessage
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The paths carry no leading slash, so each one is appended to the path part of baseUrl; a leading
 * slash would resolve from the host root and drop any path segment in baseUrl.
 */
interface ApiService {

    // ── Auth ──────────────────────────────────────────────────────────────
    @POST("api/auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<ApiResponse<UserDto>>

    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<ApiResponse<AuthResponseData>>

    /**
     * Refresh and logout both send the same RefreshTokenRequest body but expect differently shaped
     * data in the reply.
     */
    @POST("api/auth/refresh")
    suspend fun refresh(@Body request: RefreshTokenRequest): Response<ApiResponse<RefreshResponseData>>

    @POST("api/auth/logout")
    suspend fun logout(@Body request: RefreshTokenRequest): Response<ApiResponse<Map<String, String>>>

    /**
     * getMe names no user, unlike getUserProfile, so which user it returns depends on the
     * credentials sent with the request.
     */
    @GET("api/auth/me")
    suspend fun getMe(): Response<ApiResponse<UserDto>>

    // ── Users ─────────────────────────────────────────────────────────────
    @GET("api/users")
    suspend fun listUsers(@Query("agencyId") agencyId: String? = null): Response<ApiResponse<List<UserDto>>>

    @GET("api/users/{uid}")
    suspend fun getUserProfile(@Path("uid") uid: String): Response<ApiResponse<UserDto>>

    @PUT("api/users/{uid}")
    suspend fun updateUserProfile(@Path("uid") uid: String, @Body data: Map<String, @JvmSuppressWildcards Any?>): Response<ApiResponse<UserDto>>

    // ── Pilgrims ──────────────────────────────────────────────────────────
    @GET("api/pilgrims")
    suspend fun listPilgrims(@Query("agencyId") agencyId: String? = null): Response<ApiResponse<List<PilgrimProfile>>>

    @GET("api/pilgrims/{uid}")
    suspend fun getPilgrimProfile(@Path("uid") uid: String): Response<ApiResponse<PilgrimProfile>>

    @PUT("api/pilgrims/{uid}")
    suspend fun savePilgrimProfile(@Path("uid") uid: String, @Body profile: PilgrimProfile): Response<ApiResponse<PilgrimProfile>>

    /**
     * Unlike savePilgrimProfile, which PUTs a whole PilgrimProfile, this PATCH sends only a
     * LocationUpdateRequest, yet the reply still carries the full profile.
     */
    @PATCH("api/pilgrims/{uid}/location")
    suspend fun updatePilgrimLocation(@Path("uid") uid: String, @Body req: LocationUpdateRequest): Response<ApiResponse<PilgrimProfile>>

    @DELETE("api/pilgrims/{uid}")
    suspend fun deletePilgrim(@Path("uid") uid: String): Response<ApiResponse<Map<String, String>>>

    // ── Invitations ───────────────────────────────────────────────────────
    @GET("api/invitations")
    suspend fun listInvitations(@Query("agencyId") agencyId: String? = null): Response<ApiResponse<List<InvitationCode>>>

    @POST("api/invitations")
    suspend fun createInvitation(@Body code: InvitationCode): Response<ApiResponse<InvitationCode>>

    /**
     * The body is a caller-built map with Boolean values, sent as one JSON object; the invitation
     * is picked by the code in the path.
     */
    @PATCH("api/invitations/{code}")
    suspend fun toggleInvitationActive(@Path("code") code: String, @Body body: Map<String, Boolean>): Response<ApiResponse<InvitationCode>>

    @DELETE("api/invitations/{code}")
    suspend fun deleteInvitation(@Path("code") code: String): Response<ApiResponse<Map<String, String>>>

    /**
     * Redeem sends no body, so the code in the path alone selects the invitation.
     */
    @POST("api/invitations/{code}/redeem")
    suspend fun redeemInvitation(@Path("code") code: String): Response<ApiResponse<InvitationCode>>

    // ── Walkie-Talkie ─────────────────────────────────────────────────────
    @GET("api/walkie")
    suspend fun listWalkieMessages(@Query("channel") channel: String? = null): Response<ApiResponse<List<WalkieMessage>>>

    @POST("api/walkie")
    suspend fun createWalkieMessage(@Body message: WalkieMessage): Response<ApiResponse<WalkieMessage>>

    /**
     * audio must already be a complete MultipartBody.Part that carries its own form name and
     * content type. When agencyId is null, Retrofit leaves that part out of the request.
     */
    @Multipart
    @POST("api/media/walkie")
    suspend fun uploadWalkieAudio(
        @Part audio: MultipartBody.Part,
        @Part("agencyId") agencyId: String? = null
    ): Response<ApiResponse<Map<String, String>>>

    // ── Family Messages ───────────────────────────────────────────────────
    @GET("api/family/messages/{pilgrimUid}")
    suspend fun listFamilyMessages(@Path("pilgrimUid") pilgrimUid: String): Response<ApiResponse<List<FamilyMessage>>>

    @POST("api/family/messages")
    suspend fun createFamilyMessage(@Body message: FamilyMessage): Response<ApiResponse<FamilyMessage>>

    // ── Family Portal ─────────────────────────────────────────────────────
    @GET("api/family/portal/{uid}")
    suspend fun getFamilyPortal(
        @Path("uid") uid: String,
        @Query("token") token: String? = null
    ): Response<ApiResponse<FamilyPortalData>>

    /**
     * getFamilyPortal above adds the token query parameter only when token is non-null, whereas
     * save and exists identify the portal by the uid path alone.
     */
    @PUT("api/family/portal/{uid}")
    suspend fun saveFamilyPortal(@Path("uid") uid: String, @Body data: FamilyPortalData): Response<ApiResponse<FamilyPortalData>>

    /**
     * The answer is a Map<String, Boolean> and not a bare Boolean, so the flag sits under a key
     * inside data.
     */
    @GET("api/family/portal/{uid}/exists")
    suspend fun familyPortalExists(@Path("uid") uid: String): Response<ApiResponse<Map<String, Boolean>>>

    // ── Agencies ──────────────────────────────────────────────────────────
    @GET("api/agencies")
    suspend fun listAgencies(): Response<ApiResponse<List<Agency>>>

    @POST("api/agencies")
    suspend fun createAgency(@Body agency: Agency): Response<ApiResponse<Agency>>

    @GET("api/agencies/{id}")
    suspend fun getAgency(@Path("id") id: String): Response<ApiResponse<Agency>>

    @PATCH("api/agencies/{id}")
    suspend fun updateAgency(@Path("id") id: String, @Body data: Map<String, @JvmSuppressWildcards Any?>): Response<ApiResponse<Agency>>

    // ── Panic Alerts ──────────────────────────────────────────────────────
    @GET("api/panic")
    suspend fun listPanicAlerts(
        @Query("agencyId") agencyId: String? = null,
        @Query("resolved") resolved: Boolean? = null
    ): Response<ApiResponse<List<PanicAlert>>>

    /**
     * In listPanicAlerts above, each null filter is left out of the query string, so resolved =
     * null sends no filter at all, not resolved=false.
     */
    @POST("api/panic")
    suspend fun createPanicAlert(@Body alert: PanicAlert): Response<ApiResponse<PanicAlert>>

    /**
     * Resolving sends no body; the id in the path is the whole request.
     */
    @PATCH("api/panic/{id}/resolve")
    suspend fun resolvePanicAlert(@Path("id") id: String): Response<ApiResponse<PanicAlert>>

    // ── Announcements ─────────────────────────────────────────────────────
    @GET("api/announcements")
    suspend fun listAnnouncements(@Query("agencyId") agencyId: String? = null): Response<ApiResponse<List<Announcement>>>

    @POST("api/announcements")
    suspend fun createAnnouncement(@Body announcement: Announcement): Response<ApiResponse<Announcement>>

    @DELETE("api/announcements/{id}")
    suspend fun deleteAnnouncement(@Path("id") id: String): Response<ApiResponse<Map<String, String>>>

    // ── Logistics ─────────────────────────────────────────────────────────
    @GET("api/logistics/{agencyId}")
    suspend fun getLogistics(@Path("agencyId") agencyId: String): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    /**
     * Both logistics calls use an untyped Map<String, Any> in each direction, so Moshi reads JSON
     * numbers in the result as Double and nested objects as maps and lists.
     */
    @PUT("api/logistics/{agencyId}")
    suspend fun saveLogistics(@Path("agencyId") agencyId: String, @Body data: Map<String, @JvmSuppressWildcards Any>): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    // ── Expenses ──────────────────────────────────────────────────────────
    @GET("api/expenses")
    suspend fun listExpenses(): Response<ApiResponse<List<ExpenseItem>>>

    /**
     * listExpenses, like listNotes, sends no agency or user parameter, unlike the agency-filtered
     * lists above.
     */
    @POST("api/expenses")
    suspend fun createExpense(@Body expense: ExpenseItem): Response<ApiResponse<ExpenseItem>>

    @DELETE("api/expenses/{id}")
    suspend fun deleteExpense(@Path("id") id: String): Response<ApiResponse<Map<String, String>>>

    // ── Notes ─────────────────────────────────────────────────────────────
    @GET("api/notes")
    suspend fun listNotes(): Response<ApiResponse<List<NoteItem>>>

    @POST("api/notes")
    suspend fun createNote(@Body note: NoteItem): Response<ApiResponse<NoteItem>>

    /**
     * registerDevice below posts a DeviceRegisterRequest and, like the logistics calls, reads its
     * result as an untyped map.
     */
    @DELETE("api/notes/{id}")
    suspend fun deleteNote(@Path("id") id: String): Response<ApiResponse<Map<String, String>>>

    // ── Device registration ───────────────────────────────────────────────
    @POST("api/devices")
    suspend fun registerDevice(@Body req: DeviceRegisterRequest): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>
}
