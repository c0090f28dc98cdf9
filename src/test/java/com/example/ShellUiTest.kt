/*
 * Checks the app shell through MainActivity on a fixed 411×891 dp screen. It covers the login
 * form's own check and the server's error, landing on home and opening a tab from the hub dialog,
 * the SOS overlay until the pilgrim resolves it, and logout from settings. Each test builds its
 * account on the backend connected at construction, acts through the screen, and where the change
 * reaches the server, checks the API's view of it as well.
 */
package com.example

import android.Manifest
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.data.models.PanicAlert
import com.example.data.models.PilgrimProfile
import com.example.data.repository.ApiRepository
import com.example.data.repository.FirebaseRepository
import com.example.ui.viewmodels.AppNavTab
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The qualifiers fix the screen size in dp, so what is visible without scrolling is the same on
 * every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShellUiTest {
    private val server = TestBackend.connect()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun blankFormShowsItsErrorAndAWrongPasswordTheServersError() {
        // A blank form is rejected with a local message before any request is sent.
        rule.onNode(hasText("Giriş Yap") and hasClickAction()).performClick()
        rule.onNodeWithText("Lütfen e-posta ve şifrenizi giriniz.").assertExists()
        // The start asks for the grant that the local notifications need.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())

        val email = TestBackend.email("wrong")
        server.seedUser(email, PASSWORD, "Ali Veli", "pilgrim")
        rule.onNode(hasSetTextAction() and hasText("E-posta")).performTextInput(email)
        rule.onNode(hasSetTextAction() and hasText("Şifre")).performTextInput("yanlis99")
        rule.onNode(hasText("Giriş Yap") and hasClickAction()).performClick()
        rule.waitForText("E-posta veya şifre hatalı.")
        // After the failed attempt the button is enabled again, so the user can retry.
        rule.onNode(hasText("Giriş Yap") and hasClickAction()).assertIsEnabled()
    }

    @Test
    fun signInLandsOnHomeAndTheHubOpensATab() {
        rule.signInThroughForm(server)
        assertEquals(2, rule.onAllNodesWithText("Ana Sayfa").fetchSemanticsNodes().size) // top and bottom bar
        assertEquals(0, rule.onAllNodesWithText("Giriş Yap").fetchSemanticsNodes().size)

        rule.onNodeWithContentDescription("Menü").performClick()
        rule.onNodeWithText("Tüm Modüller").assertExists()
        // hasAnyAncestor(isDialog()) picks the hub's entry rather than any other "Zikirmatik" text
        // outside the dialog.
        rule.onNode(hasText("Zikirmatik") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForIdle()
        // Choosing a tab closes the hub and shows that tab's content.
        assertEquals(0, rule.onAllNodesWithText("Tüm Modüller").fetchSemanticsNodes().size)
        rule.onNodeWithText("Zikir Çek").assertExists()
    }

    @Test
    fun sosShowsTheOverlayUntilItIsResolved() {
        val agencyId = "ag_sos_${System.nanoTime()}"
        val uid = rule.signInThroughForm(server, PilgrimProfile(fullName = "Hacı Ali Yılmaz", agencyId = agencyId))
        // The overlay appears right after the click, before the alert has been stored.
        rule.onNodeWithText("SOS").performClick()
        rule.onNodeWithText("🚨 ACİL DURUM ALARMI AKTİF").assertExists()
        // The alert reaches the stand-in and then Firebase, whose listener has it in the state; the overlay stays while it is open.
        waitFor {
            inFirebase<List<PanicAlert>> { FirebaseRepository.listenPanicAlerts(agencyId, it) }.orEmpty().isNotEmpty() &&
                runBlocking { ApiRepository(app).fetchPanicAlerts(agencyId) }.getOrThrow().isNotEmpty()
        }
        // The overlay is still there after the stored alert has come back through the listener.
        rule.onNodeWithText("🚨 ACİL DURUM ALARMI AKTİF").assertExists()

        rule.onNodeWithText("Güvendeyim – Alarmı Sonlandır").performClick()
        // The overlay is gone right after the click; the server's resolved flag is waited for
        // separately below.
        assertEquals(0, rule.onAllNodesWithText("🚨 ACİL DURUM ALARMI AKTİF").fetchSemanticsNodes().size)
        waitFor {
            runBlocking { ApiRepository(app).fetchPanicAlerts(agencyId) }.getOrThrow().single().isResolved
        }
        // single() holds because the agency id is new for this run, and the alert carries the
        // signed-in user's uid.
        assertEquals(uid, runBlocking { ApiRepository(app).fetchPanicAlerts(agencyId) }.getOrThrow().single().pilgrimUid)
    }

    @Test
    fun logoutFromSettingsReturnsToAnEnabledLoginForm() {
        rule.signInThroughForm(server)
        rule.openTab(AppNavTab.SETTINGS)
        rule.onNodeWithText("Çıkış Yap").performScrollTo().performClick()
        rule.waitForText("Oturum başarıyla kapatıldı.")
        rule.onNode(hasText("Giriş Yap") and hasClickAction()).assertIsEnabled()
        // A new ApiRepository reports no login, so the stored API session was cleared too, not
        // just the screen.
        assertFalse(ApiRepository(app).isLoggedIn())
    }
}
