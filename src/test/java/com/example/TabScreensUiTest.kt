package com.example

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.down
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.up
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.models.FlightInfo
import com.example.data.models.HotelInfo
import com.example.data.models.PilgrimProfile
import com.example.data.models.TransferInfo
import com.example.data.models.VisaInfo
import com.example.data.repository.FirebaseRepository
import com.example.data.repository.HacRepository
import com.example.ui.viewmodels.AppNavTab
import com.example.ui.viewmodels.HacViewModel
import java.io.File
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
 * The fixed screen size keeps layouts, and so which buttons need scrolling, the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TabScreensUiTest {
    private val server = TestBackend.connect()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val agencyId = "ag_ui_${System.nanoTime()}"
    private val pilgrim = PilgrimProfile(
        fullName = "Hacı Ali Yılmaz", agencyId = agencyId, agencyName = "Nur Turizm", hotelMakkah = "Hilton Mekke"
    )

    /**
     * Counts nodes whose text matches exactly in the merged tree; asserting 0, 1 or 2 tells
     * whether a text left the screen or appears twice.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** Answers the activity's oldest open permission dialog as the system's does; returns what it asked for. */
    private fun answerPermissionDialog(grant: Boolean): List<String> {
        // Each call takes the next activity the test activity started for a result, so successive
        // calls answer the permission requests in the order they were made.
        val dialog = shadowOf(rule.activity).nextStartedActivityForResult.intent
        val names = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // The grant is applied to the shadow application before the result is delivered, so a
        // permission check made from the callback already sees it.
        if (grant) shadowOf(app).grantPermissions(*names)
        // Every requested permission gets the same answer, one entry per name.
        val results = IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // Delivering the result for the same intent routes it to the activity's permission
        // callback, as the system dialog's result would.
        shadowOf(rule.activity).receiveResult(dialog, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        return names.toList()
    }

    @Test
    fun aiQuestionIsAnsweredInTheChat() {
        rule.signInThroughForm(server)
        rule.openTab(AppNavTab.AI_ASSISTANT)
        rule.onNode(hasSetTextAction() and hasText("Sorunuzu yazın")).performTextInput("Zemzem nasıl içilir?")
        rule.onNodeWithText("Gönder").performClick()
        rule.waitForText("\"Zemzem nasıl içilir?\" sorunuz için kısa cevabım", substring = true)
        // Exactly one exact match means the user's bubble shows the question once; the answer
        // contains the question only inside longer text, so it is not counted.
        assertEquals(1, count("Zemzem nasıl içilir?"))
    }

    @Test
    fun customSiteIsAddedAndSelected() {
        rule.signInThroughForm(server)
        rule.openTab(AppNavTab.MAP)
        // Scrolling first is needed because the button can lie below the visible part of the list.
        rule.onNodeWithText("+ Yeni Ziyaret Yeri").performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText("Mekan Adı")).performTextInput("Hudeybiye")
        rule.onNode(hasSetTextAction() and hasText("Kısa Açıklama")).performTextInput("Antlaşmanın yapıldığı yer.")
        rule.onNodeWithText("Mekanı Ekle").performScrollTo().performClick()
        // Selected: its details open with the defaults (Arabic name = name, story = summary, visit time).
        assertEquals(2, count("Hudeybiye"))
        assertEquals(2, count("Antlaşmanın yapıldığı yer."))
        assertEquals(1, count("Ziyaret: Belirlenecek 09:00"))
        // The first built-in site's description no longer shows, so the details now belong to the
        // new site.
        assertEquals(0, count(HacRepository.holySites.first().description))
    }

    @Test
    fun tasbihCountsAndLoops() {
        rule.signInThroughForm(server)
        rule.openTab(AppNavTab.TASBIH)
        // 32 presses stay below the target of 33; the 33rd press wraps the count to 0 and raises
        // the round counter to 1.
        repeat(32) { rule.onNodeWithText("Zikir Çek").performClick() }
        rule.onNodeWithText("32 / 33").assertExists()
        rule.onNodeWithText("Tur: 0").assertExists()
        rule.onNodeWithText("Zikir Çek").performClick()
        rule.onNodeWithText("0 / 33").assertExists()
        rule.onNodeWithText("Tur: 1").assertExists()
    }

    @Test
    fun guideStepIsSelected() {
        // Destructuring needs at least two guide steps.
        val (first, second) = HacRepository.guideSteps
        rule.signInThroughForm(server)
        rule.openTab(AppNavTab.GUIDE)
        rule.onNodeWithText(first.description).assertExists()
        // A step's button is labelled "<order>. <title>", for example "2. <title of step 2>".
        rule.onNodeWithText("${second.order}. ${second.title}").performClick()
        rule.onNodeWithText(second.description).assertExists()
        assertEquals(0, count(first.description))
    }

    @Test
    fun idCardShowsTheSignedInPilgrim() {
        // signInThroughForm saves this profile in Firebase under the new uid before signing in, so
        // the card can show its name, agency and hotel.
        rule.signInThroughForm(server, pilgrim)
        rule.openTab(AppNavTab.ID_CARD)
        listOf("Hacı Ali Yılmaz", "Nur Turizm", "Hilton Mekke").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun logisticsWrittenThroughFirebaseAreShown() {
        // No profile means a super admin account; it is still given the test's agency so the
        // logistics screen follows that agency's data.
        rule.signInThroughForm(server, agencyId = agencyId)
        rule.openTab(AppNavTab.LOGISTICS)
        val flight = FlightInfo(airline = "Saudia", flightNo = "SV-3521")
        // The logistics are written only after the tab is open, so the screen has to pick them up
        // while it is showing. getOrThrow fails the test if the save failed.
        runBlocking {
            FirebaseRepository.saveLogistics(agencyId, flight, HotelInfo(makkahHotel = "Swissôtel Makkah"),
                TransferInfo(busNo = "34 HAC 34"), VisaInfo(status = "Onaylandı")).getOrThrow()
        }
        rule.waitForText("SV-3521")
        listOf("Saudia", "Swissôtel Makkah", "34 HAC 34", "Onaylandı").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun walkieMessageIsRecordedSentAndListed() {
        rule.signInThroughForm(server, pilgrim)
        rule.openTab(AppNavTab.WALKIE_TALKIE)
        val button = rule.onAllNodesWithText("Bas Konuş")[0] // the screen's; [1] is the bottom bar's
        answerPermissionDialog(grant = false) // the start's POST_NOTIFICATIONS
        // Without RECORD_AUDIO a press asks for it; a grant after the release records nothing.
        button.performTouchInput { down(center) }
        button.performTouchInput { up() }
        // The first press asked for RECORD_AUDIO alone, and granting it after the release must not
        // start a recording.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), answerPermissionDialog(grant = true))
        assertEquals(0, count("🔴 Kayıt yapılıyor…"))

        // With the permission now held, this press starts recording without a dialog.
        button.performTouchInput { down(center) }
        rule.waitForText("🔴 Kayıt yapılıyor…")
        // MediaRecorder is a shadow and writes nothing: these bytes in the view model's file stand for the microphone.
        val vm = ViewModelProvider(rule.activity)[HacViewModel::class.java]
        // The private field is read by reflection, so renaming recordingFile breaks this test.
        val clip = HacViewModel::class.java.getDeclaredField("recordingFile").apply { isAccessible = true }.get(vm) as File
        assertEquals(app.cacheDir, clip.parentFile)
        // 64 non-empty bytes make sure the upload carries an audio part.
        clip.writeBytes(ByteArray(64) { it.toByte() })
        button.performTouchInput { up() }
        // The sender's own message is labelled with the profile's name plus "(Siz)".
        rule.waitForText("Hacı Ali Yılmaz (Siz)")
        assertFalse(clip.exists()) // deleted after the upload
        // single() also checks that exactly one walkie message was listed. The clip id taken from
        // its URL must map to the agency id that the upload's agencyId part carried.
        assertEquals(agencyId, server.clipAgency(vm.uiState.value.walkieMessages.single().audioUrl))
    }

    @Test
    fun alarmToggleSchedulesAndCancelsTheSixPrayerAlarms() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        rule.signInThroughForm(server)
        // The alarm starts switched off; this click turns it on and schedules six alarms, and the
        // next click cancels all of them.
        rule.onNodeWithText("Ezan Alarmı: Kapalı").performClick()
        rule.onNodeWithText("Ezan Alarmı: Açık").assertExists()
        assertEquals(6, alarms.scheduledAlarms.size)
        rule.onNodeWithText("Ezan Alarmı: Açık").performClick()
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}
