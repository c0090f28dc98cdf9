package com.example.data.repository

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
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.tasks.await

/**
 * Firebase Auth and Firestore access: the fallback sign-in/sign-up and the realtime collections.
 * Models are stored as their Moshi JSON values (property name -> value); documents that do not map
 * to a model are skipped by the listeners.
 */
object FirebaseRepository {
    /**
     * pilgrims, users and family_portal documents are keyed by uid, logistics by agency id, and
     * invitation_codes by the code itself. The other collections use a given or generated id.
     */
    private const val USERS = "users"
    private const val PILGRIMS = "pilgrims"
    private const val AGENCIES = "agencies"
    private const val INVITATION_CODES = "invitation_codes"
    private const val ANNOUNCEMENTS = "announcements"
    private const val PANIC_ALERTS = "panic_alerts"
    private const val WALKIE_MESSAGES = "walkie_messages"
    private const val NOTES = "notes"
    private const val EXPENSES = "expenses"
    private const val LOGISTICS = "logistics"
    private const val FAMILY_MESSAGES = "family_messages"
    private const val FAMILY_PORTAL = "family_portal"

    /**
     * Getters, so every access asks Firebase for its default instance.
     */
    private val auth get() = FirebaseAuth.getInstance()
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * The reflection adapter factory lets every model map without a generated adapter, and absent
     * properties take the model's defaults.
     */
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    /**
     * The reified type chooses the adapter, and each property name becomes a field name in the
     * map.
     */
    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T> T.toDoc(): Map<String, Any?> =
        moshi.adapter(T::class.java).toJsonValue(this) as Map<String, Any?>

    /**
     * Null or non-map input gives null, and so does any mapping failure, such as a missing
     * required field.
     */
    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T> Any?.toModel(): T? =
        (this as? Map<String, Any?>)?.let { runCatching { moshi.adapter(T::class.java).fromJsonValue(it) }.getOrNull() }

    /**
     * await throws when the task fails, and runCatching turns that into a failed Result.
     */
    private suspend fun write(task: () -> Task<*>): Result<Unit> = runCatching { task().await(); Unit }

    /** Stores [doc] under its "id", or under a new document id written into it when that is blank. */
    private suspend fun addDoc(collection: String, doc: Map<String, Any?>, extra: Map<String, Any?> = emptyMap()): Result<Unit> =
        write {
            val col = db.collection(collection)
            // A blank or missing "id" gets a new generated document; for example, an id of ""
            // becomes a random id that is written back as "id".
            val ref = (doc["id"] as? String)?.takeIf { it.isNotBlank() }?.let { col.document(it) } ?: col.document()
            // Later maps win, so extra overrides model fields such as agencyId, and the real
            // document id overrides both.
            ref.set(doc + extra + ("id" to ref.id))
        }

    /**
     * A null agencyId leaves the whole collection unfiltered.
     */
    private fun byAgency(collection: String, agencyId: String?): Query =
        db.collection(collection).let { col -> agencyId?.let { col.whereEqualTo("agencyId", it) } ?: col }

    /**
     * On a listener error the snapshot is null and no callback runs; documents that do not map are
     * dropped from the list.
     */
    private inline fun <reified T> listen(query: Query, crossinline onChange: (List<T>) -> Unit): ListenerRegistration =
        query.addSnapshotListener { snapshot, _ ->
            snapshot?.let { s -> onChange(s.documents.mapNotNull { it.data.toModel<T>() }) }
        }

    // Auth

    fun getCurrentUid(): String? = auth.currentUser?.uid

    /**
     * Affects only Firebase Auth, not the backend tokens kept by TokenManager.
     */
    fun signOut() = auth.signOut()

    /**
     * Returns the uid, and a wrong password or network error becomes a failed Result.
     */
    suspend fun signIn(email: String, password: String): Result<String> = runCatching {
        auth.signInWithEmailAndPassword(email, password).await().user!!.uid
    }

    /**
     * Creates only the Auth account; the profile document is written separately by
     * saveUserProfile.
     */
    suspend fun signUp(email: String, password: String): Result<String> = runCatching {
        auth.createUserWithEmailAndPassword(email, password).await().user!!.uid
    }

    // Users and pilgrims

    suspend fun fetchUserProfile(uid: String): Result<AppUser> = runCatching {
        // A missing document has null data, so it fails with the "not found" message.
        db.collection(USERS).document(uid).get().await().data.toModel<AppUser>()
            ?: error("Kullanıcı profili bulunamadı.")
    }

    /**
     * set replaces the whole document under the user's uid.
     */
    suspend fun saveUserProfile(user: AppUser) = write { db.collection(USERS).document(user.uid).set(user.toDoc()) }

    /**
     * Keyed by the profile's uid, which is the same key listenMyPilgrimProfile reads.
     */
    suspend fun savePilgrim(profile: PilgrimProfile) =
        write { db.collection(PILGRIMS).document(profile.uid).set(profile.toDoc()) }

    /**
     * Deleting a missing document still succeeds in Firestore.
     */
    suspend fun removePilgrim(uid: String) = write { db.collection(PILGRIMS).document(uid).delete() }

    // Invitation codes

    /** Counts one use of [code]; fails unless the code exists, is active and is under its quota. */
    suspend fun redeemInvitationCode(code: String): Result<InvitationCode> = runCatching {
        // The code string itself is the document id.
        val ref = db.collection(INVITATION_CODES).document(code)
        val invitation = ref.get().await().data.toModel<InvitationCode>() ?: error("Davet kodu bulunamadı.")
        check(invitation.isActive) { "Bu davet kodu aktif değil." }
        // With usedCount 49 and maxUses 50 the check passes and the count becomes 50; the next
        // call fails with the quota message.
        check(invitation.usedCount < invitation.maxUses) { "Bu davet kodunun kullanım kotası dolmuş." }
        val redeemed = invitation.copy(usedCount = invitation.usedCount + 1)
        // Only usedCount is updated, and the other fields stay as stored.
        ref.update(mapOf("usedCount" to redeemed.usedCount)).await()
        redeemed
    }

    /**
     * set replaces the whole document, including usedCount.
     */
    suspend fun saveInvitationCode(code: InvitationCode) =
        write { db.collection(INVITATION_CODES).document(code.code).set(code.toDoc()) }

    /**
     * update fails when the document does not exist, which gives a failed Result.
     */
    suspend fun setInvitationCodeActive(code: String, isActive: Boolean) =
        write { db.collection(INVITATION_CODES).document(code).update(mapOf("isActive" to isActive)) }

    /**
     * Removes the code document, so later redeem calls fail with the "not found" message.
     */
    suspend fun deleteInvitationCode(code: String) = write { db.collection(INVITATION_CODES).document(code).delete() }

    // Agencies

    suspend fun createAgency(agency: Agency) = addDoc(AGENCIES, agency.toDoc())

    /**
     * The given field map is written as-is, and a missing agency document fails the update.
     */
    suspend fun updateAgency(agencyId: String, fields: Map<String, Any?>) =
        write { db.collection(AGENCIES).document(agencyId).update(fields) }

    // Panic alerts and announcements

    suspend fun createPanicAlert(uid: String, alert: PanicAlert) =
        addDoc(PANIC_ALERTS, alert.toDoc(), mapOf("pilgrimUid" to uid))

    /**
     * Only the flag changes, so the alert stays in the agency's listener results.
     */
    suspend fun resolvePanicAlert(id: String) =
        write { db.collection(PANIC_ALERTS).document(id).update(mapOf("isResolved" to true)) }

    /**
     * The caller's agencyId replaces the one in the model, which decides who sees it in
     * listenAnnouncements.
     */
    suspend fun createAnnouncement(agencyId: String, announcement: Announcement) =
        addDoc(ANNOUNCEMENTS, announcement.toDoc(), mapOf("agencyId" to agencyId))

    /**
     * The document disappears from every announcement listener on their next snapshot.
     */
    suspend fun deleteAnnouncement(id: String) = write { db.collection(ANNOUNCEMENTS).document(id).delete() }

    // Notes and expenses, owned by one user

    suspend fun addNote(uid: String, note: NoteItem) = addDoc(NOTES, note.toDoc(), mapOf("ownerUid" to uid))

    /**
     * Deletes by document id without checking the owner.
     */
    suspend fun deleteNote(id: String) = write { db.collection(NOTES).document(id).delete() }

    /**
     * ownerUid is what listenExpenses filters on.
     */
    suspend fun addExpense(uid: String, expense: ExpenseItem) =
        addDoc(EXPENSES, expense.toDoc(), mapOf("ownerUid" to uid))

    /**
     * Deletes by document id without checking the owner.
     */
    suspend fun deleteExpense(id: String) = write { db.collection(EXPENSES).document(id).delete() }

    // Family portal, logistics and walkie

    suspend fun sendFamilyMessage(uid: String, message: FamilyMessage) =
        addDoc(FAMILY_MESSAGES, message.toDoc(), mapOf("pilgrimUid" to uid))

    /**
     * Keyed by the pilgrim's uid; set replaces the whole portal document.
     */
    suspend fun saveFamilyPortalData(uid: String, data: FamilyPortalData) =
        write { db.collection(FAMILY_PORTAL).document(uid).set(data.toDoc()) }

    suspend fun saveLogistics(agencyId: String, flight: FlightInfo, hotel: HotelInfo, transfer: TransferInfo, visa: VisaInfo) =
        write {
            // One document per agency with four nested maps, replaced as a whole on each save.
            db.collection(LOGISTICS).document(agencyId).set(
                mapOf("flight" to flight.toDoc(), "hotel" to hotel.toDoc(), "transfer" to transfer.toDoc(), "visa" to visa.toDoc())
            )
        }

    /**
     * The caller's agencyId replaces the one in the model, and listenWalkieMessages filters on it.
     */
    suspend fun saveWalkieMessage(agencyId: String, message: WalkieMessage) =
        addDoc(WALKIE_MESSAGES, message.toDoc(), mapOf("agencyId" to agencyId))

    // Live listeners: each calls back once on registration and again on every change.

    fun listenAgencies(onChange: (List<Agency>) -> Unit) = listen(db.collection(AGENCIES), onChange)

    /**
     * Gets only announcements whose agencyId equals the given one.
     */
    fun listenAnnouncements(agencyId: String, onChange: (List<Announcement>) -> Unit) =
        listen(db.collection(ANNOUNCEMENTS).whereEqualTo("agencyId", agencyId), onChange)

    /**
     * Includes resolved alerts as well, because only agencyId is filtered.
     */
    fun listenPanicAlerts(agencyId: String, onChange: (List<PanicAlert>) -> Unit) =
        listen(db.collection(PANIC_ALERTS).whereEqualTo("agencyId", agencyId), onChange)

    /**
     * Messages come back in Firestore's default order, as no ordering is set.
     */
    fun listenWalkieMessages(agencyId: String, onChange: (List<WalkieMessage>) -> Unit) =
        listen(db.collection(WALKIE_MESSAGES).whereEqualTo("agencyId", agencyId), onChange)

    /** A null [agencyId] listens to every pilgrim. */
    fun listenPilgrims(agencyId: String?, onChange: (List<PilgrimProfile>) -> Unit) = listen(byAgency(PILGRIMS, agencyId), onChange)

    /** A null [agencyId] listens to every code. */
    fun listenInvitationCodes(agencyId: String?, onChange: (List<InvitationCode>) -> Unit) =
        listen(byAgency(INVITATION_CODES, agencyId), onChange)

    /** Calls back with null while the profile document does not exist. */
    fun listenMyPilgrimProfile(uid: String, onChange: (PilgrimProfile?) -> Unit): ListenerRegistration =
        db.collection(PILGRIMS).document(uid).addSnapshotListener { snapshot, _ ->
            if (snapshot != null) onChange(snapshot.data.toModel<PilgrimProfile>())
        }

    /**
     * Matches the ownerUid that addNote writes.
     */
    fun listenNotes(uid: String, onChange: (List<NoteItem>) -> Unit) =
        listen(db.collection(NOTES).whereEqualTo("ownerUid", uid), onChange)

    /**
     * Matches the ownerUid that addExpense writes.
     */
    fun listenExpenses(uid: String, onChange: (List<ExpenseItem>) -> Unit) =
        listen(db.collection(EXPENSES).whereEqualTo("ownerUid", uid), onChange)

    /** Silent while the agency has no logistics document; a missing part is passed empty. */
    fun listenLogistics(
        agencyId: String,
        onChange: (FlightInfo, HotelInfo, TransferInfo, VisaInfo) -> Unit
    ): ListenerRegistration =
        db.collection(LOGISTICS).document(agencyId).addSnapshotListener { snapshot, _ ->
            val data = snapshot?.data ?: return@addSnapshotListener
            // Each part is mapped separately, so one unreadable part does not block the others.
            onChange(
                data["flight"].toModel<FlightInfo>() ?: FlightInfo(),
                data["hotel"].toModel<HotelInfo>() ?: HotelInfo(),
                data["transfer"].toModel<TransferInfo>() ?: TransferInfo(),
                data["visa"].toModel<VisaInfo>() ?: VisaInfo()
            )
        }

    /**
     * Matches the pilgrimUid that sendFamilyMessage writes.
     */
    fun listenFamilyMessages(uid: String, onChange: (List<FamilyMessage>) -> Unit) =
        listen(db.collection(FAMILY_MESSAGES).whereEqualTo("pilgrimUid", uid), onChange)

    /** Silent while the pilgrim has no portal document. */
    fun listenFamilyPortalData(uid: String, onChange: (FamilyPortalData) -> Unit): ListenerRegistration =
        db.collection(FAMILY_PORTAL).document(uid).addSnapshotListener { snapshot, _ ->
            snapshot?.data.toModel<FamilyPortalData>()?.let(onChange)
        }
}
