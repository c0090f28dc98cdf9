/*
 * Exercises HacViewModel and ApiRepository directly, without a screen, against the connected
 * backend, the AI server and a local prayer-time calculation. It covers sign-in with a wrong
 * password and session restore, registration with an invitation code and its one-use quota, token
 * renewal after a 401, prayer times checked against the adhan library, and AI answers with an
 * offline fallback and a per-agency switch. Each view model is built on the Application context
 * and polled through uiState until a condition holds. Suspend repository calls run on the main
 * dispatcher through await.
 */
package com.example

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.batoulapps.adhan.CalculationMethod
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import com.example.data.models.Agency
import com.example.data.models.InvitationCode
import com.example.data.network.GeminiService
import com.example.data.repository.ApiRepository
import com.example.stubs.BackendStubServer
import com.example.ui.viewmodels.HacViewModel
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.TimeZone
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view model and ApiRepository against the stand-in backend, Aladhan and AI servers (J1–J3, J7, J8). */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    /**
     * The field is lateinit because setUp assigns it, and JUnit runs setUp before each test.
     */
    private lateinit var server: BackendStubServer
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        server = TestBackend.connect()
    }

    /** Runs a suspend call on the main looper until it completes. */
    private fun <T> await(block: suspend () -> T): T {
        // The block runs as a coroutine on the main dispatcher. runBlocking is used only after
        // isCompleted, so await returns at once and rethrows any exception the block threw.
        val deferred = CoroutineScope(Dispatchers.Main).async { block() }
        waitFor { deferred.isCompleted }
        return runBlocking { deferred.await() }
    }

    /** A signed-in admin's ApiRepository. */
    private fun adminApi(): ApiRepository {
        val email = TestBackend.email("admin")
        // Seeds a super_admin account and signs it in; getOrThrow fails the test if the sign-in is
        // rejected.
        server.seedUser(email, "yonetici1", "Ayşe Yönetici", "super_admin")
        return ApiRepository(app).also { api -> await { api.signIn(email, "yonetici1") }.getOrThrow() }
    }

    @Test
    fun signInAndRestoreSession() {
        val email = TestBackend.email("hac")
        server.seedUser(email, "sifre123", "Ahmet Yılmaz", "pilgrim", "ag1", "Nur Turizm")
        val vm = HacViewModel(app)
        // A wrong password comes first: it must leave the error text set, with neither the
        // logged-in nor the loading flag set.
        vm.loginWithEmail(email, "yanlis")
        waitFor { vm.uiState.value.loginErrorMsg != null }
        assertEquals("E-posta veya şifre hatalı.", vm.uiState.value.loginErrorMsg)
        assertFalse(vm.uiState.value.isLoggedIn || vm.uiState.value.isLoginLoading)

        // The shared client's log (OkHttp's, through java.util.logging) shows the calls but not the password.
        val okHttpLog = Logger.getLogger("okhttp3.OkHttpClient")
        val logged = ConcurrentLinkedQueue<String>()
        val handler = object : Handler() {
            // Log records may arrive from other threads, which is why a concurrent queue collects
            // them.
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        okHttpLog.addHandler(handler)
        // An upper-case email with surrounding spaces, and a password with surrounding spaces,
        // must still sign in to the account seeded in lower case without spaces.
        vm.loginWithEmail(" ${email.uppercase()} ", " sifre123 ")
        waitFor { vm.uiState.value.isLoggedIn }
        okHttpLog.removeHandler(handler)
        assertTrue(logged.any { "api/auth/login" in it })
        // The login request appears in the log, but no logged line contains the password.
        assertFalse(logged.any { "sifre123" in it })
        val user = vm.uiState.value.currentUser!!
        assertEquals(listOf(email, "Ahmet Yılmaz", "pilgrim", "ag1"), listOf(user.email, user.fullName, user.role, user.agencyId))

        // A second view model on the same Application restores the stored session without a new
        // login, and isRestoringSession is false once it is done.
        val restored = HacViewModel(app)
        waitFor { restored.uiState.value.isLoggedIn }
        assertEquals(email, restored.uiState.value.currentUser!!.email)
        assertFalse(restored.uiState.value.isRestoringSession)
    }

    @Test
    fun registerWithInvitationCode() {
        val api = adminApi()
        val agency = await {
            // A nanoTime-based id means each run creates a new agency.
            api.createAgency(Agency("ag_${System.nanoTime()}", "Nur Turizm", "TURSAB-1", "Ayşe", "", "", "", ""))
        }.getOrThrow()
        val code = "KOD${System.nanoTime()}"
        // maxUses = 1 makes the second registration below exceed the code's quota.
        await { api.createInvitationCode(InvitationCode(code, agency.id, agency.name, maxUses = 1)) }.getOrThrow()
        // Signing out means the view model starts without the admin's session.
        api.signOut()

        val vm = HacViewModel(app)
        // The code is given in lower case and the name with spaces; the user comes back with the
        // trimmed name and the code as it was created.
        assertTrue(vm.registerUserWithInvitation(TestBackend.email("hac"), "sifre123", " Hacı Bir ", code.lowercase()))
        waitFor { vm.uiState.value.isLoggedIn }
        val user = vm.uiState.value.currentUser!!
        assertEquals(listOf("Hacı Bir", "pilgrim", agency.id, "Nur Turizm", code),
            listOf(user.fullName, user.role, user.agencyId, user.agencyName, user.invitationCode))

        vm.logout()
        // The same code is used a second time.
        vm.registerUserWithInvitation(TestBackend.email("hac"), "sifre123", "Hacı İki", code)
        waitFor { !vm.uiState.value.isLoginLoading }
        // The server refuses (quota 1); the Firebase fallback then signs up but finds no such code there.
        assertEquals("Davet kodu bulunamadı.", vm.uiState.value.feedbackMessage)
        assertFalse(vm.uiState.value.isLoggedIn)
    }

    @Test
    fun accessTokenRenewedAfter401() {
        val api = adminApi()
        // The server now rejects current access tokens, so the profile call first gets a 401 and
        // succeeds only if ApiRepository renews the token and retries.
        server.expireAccessTokens()
        assertEquals("Ayşe Yönetici", await { api.fetchCurrentUserProfile() }.getOrThrow().fullName)
    }

    @Test
    fun prayerTimesFromServer() {
        // The day is taken at UTC+3, the same offset the times are formatted in below, so both
        // sides use one date even near midnight.
        val day = LocalDate.now(ZoneOffset.ofHours(3))
        // The expected times come from the adhan library with Umm al-Qura parameters at Mecca's
        // coordinates.
        val times = PrayerTimes(
            Coordinates(21.4225, 39.8262),
            DateComponents(day.year, day.monthValue, day.dayOfMonth),
            CalculationMethod.UMM_AL_QURA.parameters
        )
        val fmt = SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("GMT+03:00") }
        // The six times, in this order, must equal imsak, gunes, ogle, ikindi, aksam and yatsi of
        // the state, each formatted as HH:mm at GMT+03:00.
        val expected = listOf(times.fajr, times.sunrise, times.dhuhr, times.asr, times.maghrib, times.isha).map { fmt.format(it) }
        val vm = HacViewModel(app)
        fun shown() = vm.uiState.value.prayerTimes.run { listOf(imsak, gunes, ogle, ikindi, aksam, yatsi) }
        // The view model loads prayer times on its own after construction, so this only polls
        // until the shown times equal the expected ones.
        waitFor { shown() == expected }
    }

    @Test
    fun aiAnswerOfflineAnswerAndBlockedAgency() {
        val vm = HacViewModel(app)
        // Sends the prompt, waits until loading ends, and returns the last message after asserting
        // that it is a reply and not the user's message.
        fun ask(prompt: String): String {
            vm.sendAiMessage(prompt)
            waitFor { !vm.uiState.value.isAiLoading }
            return vm.uiState.value.aiChatMessages.last().also { assertFalse(it.isFromUser) }.content
        }
        val answer = ask("Zemzem suyu nasıl içilir?")
        // The reply starts with the model name and the quoted prompt.
        assertTrue(answer, answer.startsWith("Mürşid AI (gemini-3.5-flash): \"Zemzem suyu nasıl içilir?\""))

        // Nothing listens on port 1 of localhost, so the AI call fails and the app answers from
        // built-in texts, which differ by the topic of the question.
        GeminiService.GEMINI_BASE_URL = "http://localhost:1/v1beta/models"
        try {
            val offline = ask("Tavaf nasıl yapılır?")
            assertTrue(offline, offline.startsWith("🕋 **Tavaf İbadeti"))
            val ihram = ask("İhram yasakları nelerdir?")
            assertTrue(ihram, ihram.startsWith("🕋 **İhram Yasakları"))
        } finally {
            // GEMINI_BASE_URL is a shared static field, so finally restores the server URL even
            // when an assertion fails.
            GeminiService.GEMINI_BASE_URL = "${server.baseUrl}v1beta/models"
        }

        // The created agency becomes the active one, whose id the toggle then uses; after the
        // toggle the assistant is off for that agency.
        vm.createAgency("Nur Turizm", "", "", "", "", "", "", 0)
        vm.toggleAgencyAiAssistant(vm.uiState.value.activeAgencyId)
        val count = vm.uiState.value.aiChatMessages.size
        assertEquals(
            "⚠️ Muhterem Hacım, bağlı olduğunuz acente (Nur Turizm) bu paket için Yapay Zeka Danışman modülünü " +
                "aktif etmemiştir. Bilgi almak için acente yetkilinizle iletişime geçebilirsiniz.",
            ask("Zemzem suyu nasıl içilir?")
        )
        // The refused question still adds two messages: the user's question and the warning.
        assertEquals(count + 2, vm.uiState.value.aiChatMessages.size)
    }
}
