/*
 * Covers the Firebase fallbacks and the device-side services. It tests sign-in and registration
 * when the REST API is unreachable, and an announcement written straight to Firebase reaching the
 * view model's state. It also tests push messages mapped to notification channels, a new messaging
 * token sent to the backend, and the prayer alarms along with the receiver that plays the ezan.
 * apiDown sends every API call to a refused port, and posted reads the notifications from
 * Robolectric's shadow of the notification manager. The notification tests grant
 * POST_NOTIFICATIONS through the application shadow first.
 */
package com.example

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.media.MediaPlayer
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.example.data.alarm.PrayerAlarmReceiver
import com.example.data.models.Announcement
import com.example.data.models.AppUser
import com.example.data.models.InvitationCode
import com.example.data.network.ApiClient
import com.example.data.notifications.HacFirebaseMessagingService
import com.example.data.repository.ApiRepository
import com.example.data.repository.FirebaseRepository
import com.example.ui.viewmodels.HacViewModel
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class FirebasePushAlarmTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Connected once per test instance, which also provides the seeding and token checks used
     * below.
     */
    private val server = TestBackend.connect()

    /** Points the API at a closed port, so every backend call fails and the app falls back to Firebase. */
    private fun apiDown() {
        ApiClient.baseUrl = "http://localhost:1/"
        ApiClient.reset()
    }

    /** Posted notifications as channel id -> title. */
    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .associate { it.channelId to it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    @Test
    fun signInFallsBackToFirebaseWhenTheApiIsDown() {
        apiDown()
        val bare = TestBackend.email("bare")
        val email = TestBackend.email("fb")
        val user = runBlocking {
            // This account gets no profile, so it can be used for the refusal below.
            FirebaseRepository.signUp(bare, "gizli123").getOrThrow()
            val uid = FirebaseRepository.signUp(email, "gizli123").getOrThrow()
            // The agency id is built from the uid, so the test can check that it becomes
            // activeAgencyId.
            AppUser(uid = uid, email = email, fullName = "Fatma Hacı", agencyId = "ag-fb-$uid", agencyName = "Nur")
                .also { FirebaseRepository.saveUserProfile(it).getOrThrow() }
        }
        // Signing out means the view model starts with no Firebase session and must sign in by
        // itself.
        FirebaseRepository.signOut()
        val vm = HacViewModel(app)

        // A Firebase account without a profile is refused with its own message.
        vm.loginWithEmail(bare, "gizli123")
        waitFor { vm.uiState.value.loginErrorMsg != null }
        assertEquals("Hesap bulundu ama profil verisi eksik. Yönetici ile iletişime geçin.", vm.uiState.value.loginErrorMsg)

        // The padded, upper-case email still reaches the Firebase account, and the profile read
        // back must equal the saved one field for field.
        vm.loginWithEmail(" ${email.uppercase()} ", "gizli123")
        waitFor { vm.uiState.value.isLoggedIn }
        assertEquals(user, vm.uiState.value.currentUser)
        assertEquals("ag-fb-${user.uid}", vm.uiState.value.activeAgencyId)
    }

    @Test
    fun registerFallsBackToFirebaseWithACodeStoredThere() {
        apiDown()
        val agencyId = "ag-reg-${System.nanoTime()}"
        val code = "T2${System.nanoTime()}"
        runBlocking {
            // The code exists only in Firebase, with room for five uses, so only the fallback path
            // can find it.
            FirebaseRepository.saveInvitationCode(InvitationCode(code, agencyId, "Safa Turizm", maxUses = 5, isActive = true))
                .getOrThrow()
        }
        val vm = HacViewModel(app)

        // An unknown code fails and signs the new Firebase account out again.
        vm.registerUserWithInvitation(TestBackend.email("bad"), "gizli123", "Ali Veli", "YOK-${System.nanoTime()}")
        waitFor { vm.uiState.value.feedbackMessage != null }
        assertEquals("Davet kodu bulunamadı.", vm.uiState.value.feedbackMessage)
        // A null uid shows that the failed registration left no Firebase session behind.
        assertNull(FirebaseRepository.getCurrentUid())

        // The lower-case form of the stored code is accepted.
        vm.registerUserWithInvitation(TestBackend.email("reg"), "gizli123", "Ayşe Hacı", code.lowercase())
        waitFor { vm.uiState.value.isLoggedIn }
        val state = vm.uiState.value
        assertEquals(agencyId, state.profile.agencyId)
        assertEquals("Safa Turizm", state.currentUser!!.agencyName)
        assertEquals(FirebaseRepository.getCurrentUid(), state.currentUser!!.uid)
        // After one registration, the code's usedCount in Firebase is 1.
        assertEquals(1, inFirebase<List<InvitationCode>> { FirebaseRepository.listenInvitationCodes(agencyId, it) }?.single()?.usedCount)
    }

    @Test
    fun announcementWrittenToFirebaseReachesTheState() {
        val email = TestBackend.email("ann")
        val agencyId = "ag-ann-${System.nanoTime()}"
        // The user is seeded on the REST backend and signs in there; the announcement below goes
        // straight to Firebase.
        server.seedUser(email, "gizli123", "Hasan Hacı", "pilgrim", agencyId, "Merve")
        val vm = HacViewModel(app)
        vm.loginWithEmail(email, "gizli123")
        waitFor { vm.uiState.value.isLoggedIn }

        val announcement = Announcement(id = "a-$agencyId", title = "Toplanma", content = "Saat 9'da lobide")
        // The announcement is written to Firebase and not through the API, so only the view
        // model's listener can bring it into the state.
        runBlocking { FirebaseRepository.createAnnouncement(agencyId, announcement).getOrThrow() }
        waitFor { vm.uiState.value.announcements.isNotEmpty() }
        // The state's copy carries the agency id the announcement was written under.
        assertEquals(listOf(announcement.copy(agencyId = agencyId)), vm.uiState.value.announcements)
    }

    @Test
    fun pushMessagesPostTheirNotificationByType() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Builds and creates the service through Robolectric, so onMessageReceived can be called
        // directly.
        val service = Robolectric.buildService(HacFirebaseMessagingService::class.java).create().get()
        // Each call wraps its data pairs in a Bundle and builds the RemoteMessage from it.
        fun push(vararg data: Pair<String, String>) = service.onMessageReceived(RemoteMessage(bundleOf(*data)))

        push("type" to "walkie", "senderName" to "Ahmet", "role" to "Rehber", "channel" to "MEKKE")
        push("type" to "panic", "pilgrimName" to "Ali", "locationName" to "Mina")
        push("type" to "announcement", "title" to "Toplanma", "body" to "Saat 9'da lobide")
        // Each type posts on its own channel: a "panic" push lands on "sos", and an announcement
        // uses its own title as is.
        assertEquals(
            mapOf(
                "walkie" to "📻 Telsiz: Ahmet (Rehber)",
                "sos" to "🚨 ACİL DURUM: Ali",
                "announcements" to "Toplanma"
            ),
            posted()
        )
    }

    @Test
    fun newTokenReachesTheBackend() {
        val email = TestBackend.email("fcm")
        server.seedUser(email, "gizli123", "Veli Hacı", "pilgrim")
        // Signing in first means a session exists when the service uploads the token.
        runBlocking { ApiRepository(app).signIn(email, "gizli123").getOrThrow() }
        val service = Robolectric.buildService(HacFirebaseMessagingService::class.java).create().get()

        service.onNewToken("tok-$email")
        // The upload does not finish within onNewToken, so the test polls the server's token list.
        waitFor { "tok-$email" in server.deviceTokens() }
    }

    @Test
    fun alarmToggleSchedulesAndCancelsAndTheReceiverPlaysEzan() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val vm = HacViewModel(app)

        vm.toggleAlarm()
        // Six alarms are scheduled, one per prayer time.
        assertEquals(6, alarms.scheduledAlarms.size)
        // Each alarm is told apart by the prayer_name extra of the intent saved in its
        // PendingIntent.
        fun noonAlarm() = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getStringExtra("prayer_name") == "Öğle" }
        val firstNoon = noonAlarm().triggerAtTime
        val noon = shadowOf(noonAlarm().operation).savedIntent

        var player: MediaPlayer? = null
        // Captures the MediaPlayer the receiver creates. addMediaInfo gives the raw ezan resource
        // a 60-second duration and no preparation delay, so the shadow player can start it.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.ezan}"),
            ShadowMediaPlayer.MediaInfo(60_000, 0)
        )
        // Calls the receiver directly with the same intent the noon alarm would deliver.
        PrayerAlarmReceiver().onReceive(app, noon)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
        assertEquals(mapOf("prayer" to "🕌 Öğle Vakti"), posted())
        assertEquals(firstNoon + AlarmManager.INTERVAL_DAY, noonAlarm().triggerAtTime) // the next day's
        // The count is still six, because the receiver moved the noon alarm to the next day
        // instead of adding another one.
        assertEquals(6, alarms.scheduledAlarms.size)

        vm.toggleAlarm()
        // A second toggle cancels all six alarms.
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}
