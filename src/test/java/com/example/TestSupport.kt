package com.example

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.data.models.PilgrimProfile
import com.example.data.network.ApiClient
import com.example.data.network.GeminiService
import com.example.data.network.PrayerTimesService
import com.example.data.repository.FirebaseRepository
import com.example.stubs.BackendStubServer
import com.example.ui.viewmodels.AppNavTab
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The stand-in backend shared by the tests of one Robolectric sandbox. */
object TestBackend {
    val server: BackendStubServer by lazy { BackendStubServer().start() }
    private var counter = 0

    /**
     * Points the three base URLs at the stand-in and drops a Firebase session left by another test.
     * Also forgets the lifecycle library's static AndroidViewModelFactory, which would otherwise hand
     * the first test's Application (and its stored tokens) to every later viewModel().
     */
    fun connect(): BackendStubServer {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        ApiClient.baseUrl = server.baseUrl
        ApiClient.reset()
        PrayerTimesService.BASE_URL = "${server.baseUrl}v1/timings"
        GeminiService.GEMINI_BASE_URL = "${server.baseUrl}v1beta/models"
        GeminiService.OPENAI_BASE_URL = "${server.baseUrl}v1"
        FirebaseRepository.signOut()
        return server
    }

    /** An e-mail that no other test uses. */
    fun email(name: String) = "$name${++counter}_${System.nanoTime()}@test.example"
}

/**
 * Runs the main looper until [condition] holds; the app's coroutines resume there. A compose rule's
 * waitUntil does not run it, so it suits only conditions on the UI, whose reads run the looper.
 */
fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Waits until the sign-in's own loads are over, so that no late answer undoes a test's next step:
 * the sync's last request (api/expenses) and, for a pilgrim, the family load's (api/family/portal)
 * are sent only once every answer before them is applied, and a new user's last answers are empty.
 */
fun BackendStubServer.awaitSignInLoads(uid: String, pilgrim: Boolean) = waitFor {
    hasReceived(uid, "GET expenses") && (!pilgrim || hasReceived(uid, "GET family/portal/$uid"))
}

/** What a FirebaseRepository listener now delivers; the stand-in answers a new listener at once. */
fun <T> inFirebase(listen: ((T) -> Unit) -> ListenerRegistration): T? {
    var value: T? = null
    listen { value = it }.remove()
    return value
}

internal const val PASSWORD = "gizli123"

/** Waits until a node shows [text] (or contains it, with [substring]). */
internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Seeds an account on the stand-in (a pilgrim with [profile] saved in Firebase, else a super admin),
 * signs in through the login form and waits for the home tab; returns the uid.
 */
internal fun ComposeTestRule.signInThroughForm(
    server: BackendStubServer,
    profile: PilgrimProfile? = null,
    agencyId: String = profile?.agencyId.orEmpty()
): String {
    val email = TestBackend.email("ui")
    val role = if (profile == null) "super_admin" else "pilgrim"
    val uid = server.seedUser(email, PASSWORD, profile?.fullName ?: "Ayşe Yönetici", role, agencyId)
    profile?.let { runBlocking { FirebaseRepository.savePilgrim(it.copy(uid = uid)).getOrThrow() } }
    onNode(hasSetTextAction() and hasText("E-posta")).performTextInput(email)
    onNode(hasSetTextAction() and hasText("Şifre")).performTextInput(PASSWORD)
    onNode(hasText("Giriş Yap") and hasClickAction()).performClick()
    waitForText("Namaz Vakitleri")
    server.awaitSignInLoads(uid, pilgrim = profile != null)
    return uid
}

/** Opens [tab] from the hub dialog that the bottom bar's "Modüller" opens. */
internal fun ComposeTestRule.openTab(tab: AppNavTab) {
    onNodeWithText("Modüller").performClick()
    onNode(hasText(tab.title) and hasAnyAncestor(isDialog())).performClick()
    waitForIdle()
}
