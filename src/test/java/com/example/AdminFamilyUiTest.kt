/*
 * Drives MainActivity through Compose test finders to cover several screens: it adds and deletes a
 * wallet expense and note, publishes an announcement, creates an agency and an invitation code,
 * bulk-imports pilgrims and exports them as CSV, and runs the family portal's message, video-call
 * and link-token actions. Each test signs in through the login form first, then switches tabs and
 * types into fields it finds by their label text. Every change goes to the REST API and then to
 * Firebase, whose listeners feed it back into the state. So the tests wait until both stores agree
 * before the next change, and a late listener update cannot undo or hide that change.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.data.models.Agency
import com.example.data.models.ExpenseItem
import com.example.data.models.FamilyMessage
import com.example.data.models.FamilyPortalData
import com.example.data.models.NoteItem
import com.example.data.models.PilgrimProfile
import com.example.data.repository.ApiRepository
import com.example.data.repository.FirebaseRepository
import com.example.ui.viewmodels.AppNavTab
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Wallet, announcement, admin and family-portal jobs, through MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class AdminFamilyUiTest {
    /**
     * JUnit builds a new instance for each test, so this connects again for every test, before the
     * rule launches the activity.
     */
    private val server = TestBackend.connect()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so each use builds a new ApiRepository from the activity that is running,
     * because rule.activity cannot be read when the test class is constructed.
     */
    private val api get() = ApiRepository(rule.activity)

    /**
     * Counts matching nodes without asserting anything. With substring false the whole text must
     * match, so "Sil" counts only the delete buttons and not longer texts that contain it.
     */
    private fun count(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size

    /**
     * Polls for up to 10 seconds until no node shows the text; waitUntil throws if the text is
     * still there.
     */
    private fun waitGone(text: String) = rule.waitUntil(10_000) { count(text) == 0 }

    /**
     * Finds the editable field whose text or label equals the given label, and scrolls it into
     * view before typing so that fields low on long forms are reached.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)

    /**
     * i chooses among several identical buttons in layout order, as with the two "Sil" buttons
     * below. waitForIdle lets recomposition settle before the next finder runs.
     */
    private fun click(text: String, i: Int = 0) {
        rule.onAllNodes(hasText(text) and hasClickAction())[i].performScrollTo().performClick()
        rule.waitForIdle()
    }

    /** Waits until the API and then Firebase hold the portal; Firebase's listener has then put it in the state too. */
    private fun waitPortal(uid: String, ok: (FamilyPortalData) -> Boolean) = waitFor {
        // inFirebase yields null when the listener has delivered nothing, and ?.let(ok) == true
        // turns that into false. Because && short-circuits, the API is asked only once Firebase
        // already agrees.
        inFirebase<FamilyPortalData> { FirebaseRepository.listenFamilyPortalData(uid, it) }?.let(ok) == true &&
            runBlocking { api.fetchFamilyPortal(uid).getOrNull()?.let(ok) == true }
    }

    /** The same for the family messages, by their texts. */
    private fun waitMessages(uid: String, vararg texts: String) = waitFor {
        // Both sides are sorted, so the order each store returns does not matter. orEmpty() makes
        // a missing Firebase value count as no messages.
        inFirebase<List<FamilyMessage>> { FirebaseRepository.listenFamilyMessages(uid, it) }.orEmpty().map { it.text }.sorted() == texts.sorted() &&
            runBlocking { api.fetchFamilyMessages(uid).getOrThrow() }.map { it.text }.sorted() == texts.sorted()
    }

    /**
     * Joins the pieces of the node's Text semantics into one string; fetchSemanticsNode fails
     * unless exactly one node matches.
     */
    private fun textOf(matcher: SemanticsMatcher) =
        rule.onNode(matcher).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("")

    @Test
    fun expenseAndNoteAreAddedAndDeleted() {
        val uid = rule.signInThroughForm(server)
        rule.openTab(AppNavTab.WALLET_NOTES)
        type("Harcama Başlığı", "Taksi")
        // A comma decimal is accepted: "12,5" comes back as 12.50 SAR on the item and in the
        // total.
        type("Tutar (SAR)", "12,5")
        type("Kategori", "Ulaşım")
        click("Harcama Ekle")
        rule.waitForText("12.50 SAR · Ulaşım · Bugün")
        rule.onNodeWithText("Toplam: 12.50 SAR").assertExists()
        type("Not Başlığı", "Ailem")
        type("Not İçeriği", "Sağlık duası")
        // Marks the note as a prayer request, which the list shows with the 🤲 prefix before the
        // title.
        click("Dua isteği")
        click("Not Ekle")
        rule.waitForText("🤲 Ailem")
        rule.onNodeWithText("Sağlık duası").assertExists()
        // Both reach the API and then Firebase, whose listeners could bring a deleted one back if they came later.
        waitFor {
            inFirebase<List<ExpenseItem>> { FirebaseRepository.listenExpenses(uid, it) }.orEmpty().map { it.title } == listOf("Taksi") &&
                inFirebase<List<NoteItem>> { FirebaseRepository.listenNotes(uid, it) }.orEmpty().map { it.title } == listOf("Ailem") &&
                runBlocking { api.fetchExpenses().getOrThrow().map { it.title } == listOf("Taksi") &&
                    api.fetchNotes().getOrThrow().map { it.title } == listOf("Ailem") }
        }

        click("Sil", 0) // the expense's button comes first
        waitGone("Taksi")
        // With the only expense gone, the total falls back to 0.00 SAR.
        rule.onNodeWithText("Toplam: 0.00 SAR").assertExists()
        // The expense's button is gone, so index 0 now hits the note's button.
        click("Sil", 0)
        waitGone("🤲 Ailem")
        assertEquals(0, count("Sil"))
        // The screen drops the entries first; this wait ends the test only once the API lists are
        // empty as well.
        waitFor {
            runBlocking { api.fetchExpenses().getOrThrow().isEmpty() && api.fetchNotes().getOrThrow().isEmpty() }
        }
    }

    @Test
    fun announcementByTheAdminAppearsInTheList() {
        // A nanoTime-based agency id keeps this agency's announcement list free of entries written
        // by other runs.
        rule.signInThroughForm(server, agencyId = "ag_ann_${System.nanoTime()}")
        rule.openTab(AppNavTab.ADMIN)
        type("Duyuru Başlığı", "Toplanma saati")
        type("Duyuru İçeriği", "Otel lobisinde 09:00")
        click("Yayınla")
        rule.openTab(AppNavTab.ANNOUNCEMENTS)
        rule.waitForText("Toplanma saati")
        rule.onNodeWithText("Otel lobisinde 09:00").assertExists()
        // The author line, the time text and the INFO level are what a newly published
        // announcement gets, since the form only supplied a title and content.
        rule.onNodeWithText("Süper Admin · Az önce").assertExists()
        rule.onNodeWithText("INFO").assertExists()
    }

    @Test
    fun agencyCodeBulkImportAndExport() {
        rule.signInThroughForm(server)
        rule.openTab(AppNavTab.ADMIN)
        // The nanoTime suffix makes the name unique, so the any { } checks below can only match
        // this run's agency.
        val name = "Nur Turizm ${System.nanoTime()}"
        type("Acente Adı", name)
        type("Kontenjan", "40")
        click("Acente Oluştur")
        rule.waitForText("'$name' acentesi başarıyla sisteme tanımlandı.")
        rule.waitForText("✓ $name")
        // The quota typed as "40" must be stored as the number 40 on the API side, and the name
        // must appear in Firebase as well.
        waitFor {
            inFirebase<List<Agency>> { FirebaseRepository.listenAgencies(it) }.orEmpty().any { it.name == name } &&
                runBlocking { api.fetchAgencies().getOrThrow().any { it.name == name && it.quota == 40 } }
        }

        // % 100000 leaves at most five digits after the prefix. The code is typed in lower case
        // and expected back in upper case.
        val code = "NUR${System.nanoTime() % 100000}"
        type("Özel Kod", code.lowercase())
        click("Kod Üret")
        rule.waitForText("Davet Kodu Oluşturuldu: $code")
        rule.onNodeWithText(code).assertExists()
        // The new code is listed with a group name, a 0/50 usage count and active status, none of
        // which were typed here.
        rule.onNodeWithText("Genel Mekke-Medine Kafilesi · 0/50 · Aktif").assertExists()

        // A header row followed by two semicolon-separated rows, each with name, passport, phone,
        // room and blood group; two rows give the count of 2 in the message.
        type("CSV/TSV Yapıştır", "Ad Soyad;Pasaport No\nAli Kaya;U111;+90 1;101;A Rh+\nVeli Ak;U222;+90 2;102;B Rh-")
        click("Toplu Aktar")
        rule.waitForText("Excel/CSV'den 2 hacı kaydı başarıyla sisteme aktarıldı!")
        // The pilgrims are saved one by one and the count last; the list shows both again once the count is stored.
        waitFor {
            runBlocking { api.fetchAgencies().getOrThrow().any { it.name == name && it.registeredPilgrimsCount == 2 } }
        }
        // Each imported row shows its passport, the room from the import and the agency name.
        rule.onNodeWithText("U111 · Oda 101 · $name").assertExists()
        rule.onNodeWithText("U222 · Oda 102 · $name").assertExists()
        // 2/40 is the stored pilgrim count set against the quota typed when the agency was
        // created.
        rule.onNodeWithText("Hacı: 2/40").assertExists()

        click("CSV Dışa Aktar")
        // The export is found by the start of its header with substring matching, since the rest
        // of the text varies with the agency name and generated numbers.
        val csv = textOf(hasText("Ad Soyad;Pasaport No;Telefon;", substring = true))
        assertTrue(csv.startsWith("Ad Soyad;Pasaport No;Telefon;Mekke Oda;Medine Oda;Kan Grubu;Acente;Hacı No\n"))
        // The Medine room was not in the import and matches any digit, then 0, then any digit. The
        // pilgrim number is HAC-2026- followed by three digits. The first argument prints the
        // whole CSV if the match fails.
        assertTrue(csv, Regex("\nAli Kaya;U111;\\+90 1;101;\\d0\\d;A Rh\\+;$name;HAC-2026-\\d{3}\n").containsMatchIn(csv))
        assertTrue(csv, Regex("\nVeli Ak;U222;\\+90 2;102;\\d0\\d;B Rh-;$name;HAC-2026-\\d{3}\n").containsMatchIn(csv))
    }

    @Test
    fun familyMessageVideoCallAndNewToken() {
        val uid = rule.signInThroughForm(server, PilgrimProfile(fullName = "Test Kullanıcı", agencyId = "ag_fam_${System.nanoTime()}"))
        rule.openTab(AppNavTab.FAMILY_PORTAL)
        rule.waitForText("Henüz mesaj yok.")
        type("Mesajınız", "Merhaba anne")
        click("Mesaj Gönder")
        rule.waitForText("Aile web portalına mesajınız iletildi.")
        rule.onNodeWithText("Merhaba anne").assertExists()
        // Saved before the call starts, so that its listener update does not hide the call's notice.
        waitMessages(uid, "Merhaba anne")

        click("📹 Görüntülü Arama Başlat")
        rule.waitForText("📹 Arama açık")
        rule.onNodeWithText("📹 Canlı Görüntülü Arama Başlatıldı! Aile linkine tıklayarak hemen katılabilirsiniz.").assertExists()
        // Each change saves the whole portal; waiting for the save keeps a late one from undoing the next change.
        waitPortal(uid) { it.videoCallActive }
        click("Aramayı Bitir")
        rule.waitForText("Görüntülü görüşme sonlandırıldı.")
        waitPortal(uid) { !it.videoCallActive }
        rule.onNodeWithText("📹 Görüntülü Arama Başlat").assertExists()
        assertEquals(0, count("📹 Arama açık"))

        // A new link token is saved together with the whole portal; the wait below also checks
        // that videoCallActive stayed false, so the token save did not bring back an older portal.
        click("Yeni Aile Linki Oluştur")
        rule.waitForText("Token: sec_", substring = true)
        val token = textOf(hasText("Token: sec_", substring = true)).removePrefix("Token: ")
        // The token is "sec_" followed by exactly 32 lowercase hex characters, which is 16 bytes
        // written as hex.
        assertTrue(token, Regex("sec_[0-9a-f]{32}").matches(token))
        // The shown family link carries both the uid and the new token as query parameters.
        rule.onNodeWithText("https://app.pilgrim-portal.example/family/takip?uid=$uid&token=$token").assertExists()
        waitPortal(uid) { it.familyTrackivityToken == token && !it.videoCallActive }
        // Starting the call also posted its notice as a family message, so two messages are
        // expected; ending the call added none.
        waitMessages(uid, "Merhaba anne", "📹 Canlı Görüntülü Arama Başlatıldı! Aile linkine tıklayarak hemen katılabilirsiniz.")
    }
}
