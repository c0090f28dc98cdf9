package com.example

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ui.viewmodels.HacViewModel
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The admin and pilgrim rules of HacViewModel that need no backend answer (J3, J12, J17, J18). */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private lateinit var vm: HacViewModel
    /**
     * This is a getter, so each read sees the latest state rather than a copy taken at setUp.
     */
    private val state get() = vm.uiState.value

    @Before
    fun setUp() {
        TestBackend.connect()
        vm = HacViewModel(ApplicationProvider.getApplicationContext<Application>())
    }

    /** Creates an agency (it becomes the current one) and returns its id. */
    private fun agency(name: String): String {
        Thread.sleep(2) // ids are "agency_<millis>"
        // The agency's id is read right after this call, so the test relies on the call switching
        // the current agency synchronously.
        vm.createAgency(name, "", "", "", "", "", "", 0)
        return state.activeAgencyId
    }

    @Test
    fun bulkImportAndCsvExport() {
        val other = agency("Bereket Turizm")
        // The header line is skipped and the single comma-separated row is imported.
        assertEquals(1, vm.bulkImportPilgrims(other, "İsim,Pasaport\nZeynep Kaya,U9"))
        val id = agency("Nur Turizm")
        // Five data lines follow the header, with tab, semicolon, pipe and comma as separators;
        // the test expects four imports, with "name,x" left out. In the tab-separated row the
        // comma stays inside the name.
        val rows = "Ad Soyad;Pasaport\nAli, Veli\tU1\t+90 1\t1201\tA Rh+\nAyşe Can;U2\nMehmet Er|U3\nname,x\nFatma Su,U4\n"
        assertEquals(4, vm.bulkImportPilgrims(id, rows))
        assertEquals(4, state.currentAgency!!.registeredPilgrimsCount)
        // Importing into the second agency leaves the first agency's count at 1.
        assertEquals(1, state.agencies.first { it.id == other }.registeredPilgrimsCount)
        assertEquals(
            listOf("Ali, Veli" to "U1", "Ayşe Can" to "U2", "Mehmet Er" to "U3", "Fatma Su" to "U4"),
            state.pilgrimsList.take(4).map { it.fullName to it.passportNo }
        )
        val ali = state.pilgrimsList[0]
        // The extra tab columns go to emergency phone, Makkah room and blood type, while agency
        // name and id come from the target agency.
        assertEquals(listOf("+90 1", "1201", "A Rh+", "Nur Turizm", id),
            listOf(ali.emergencyPhone, ali.roomMakkah, ali.bloodType, ali.agencyName, ali.agencyId))

        // Takes the first ';' column of each line, header included.
        fun names(csv: String) = csv.trimEnd().lines().map { it.substringBefore(';') }
        val own = listOf("Ad Soyad", "Ali, Veli", "Ayşe Can", "Mehmet Er", "Fatma Su")
        assertEquals(own, names(vm.exportPilgrimsAsCsv(id)))
        // The comma inside the name is written unquoted, because ';' separates the columns.
        assertTrue(vm.exportPilgrimsAsCsv(id).lines()[1].startsWith("Ali, Veli;U1;+90 1;1201;"))
        // As super_admin, the export for this agency is expected to include the other agency's
        // pilgrim too.
        vm.setUserRole("super_admin")
        assertEquals(own + "Zeynep Kaya", names(vm.exportPilgrimsAsCsv(id)))
    }

    @Test
    fun invitationCodes() {
        val id = agency("Nur Turizm")
        fun redeem(code: String) = vm.redeemInvitationCode(code, "Hacı Bir", "", "", "", "", "", "")
        // A blank code and a quota of 0 are expected to produce an automatic code of the form NUR-
        // plus four digits, with 50 uses allowed.
        vm.generateInvitationCode(id, " ", "", "", "", 0, "")
        val auto = state.invitationCodes[0]
        assertTrue(auto.code, Regex("NUR-\\d{4}").matches(auto.code))
        assertEquals(listOf(id, "Nur Turizm", 50), listOf(auto.agencyId, auto.agencyName, auto.maxUses))
        assertEquals("Davet Kodu Oluşturuldu: ${auto.code}", state.feedbackMessage)

        val custom = "umre${System.nanoTime()}"
        // The custom code is trimmed and uppercased, and its quota of 1 allows one redemption.
        vm.generateInvitationCode(id, "  $custom ", "", "", "", 1, "")
        assertEquals(custom.uppercase(), state.invitationCodes[0].code)
        // The leading space and the lowercase letters still match the stored uppercase code.
        assertTrue(redeem(" $custom"))
        assertEquals("Kayıt Başarılı! Nur Turizm kafilesine hoş geldiniz.", state.feedbackMessage)
        assertEquals(1, state.invitationCodes[0].usedCount)
        assertEquals(1, state.currentAgency!!.registeredPilgrimsCount)
        assertEquals(listOf(id, custom.uppercase()), listOf(state.profile.agencyId, state.profile.invitationCodeUsed))

        // The second redemption hits the quota of 1.
        assertFalse(redeem(custom))
        assertEquals("Bu davet kodunun kontenjanı dolmuştur!", state.feedbackMessage)
        // Toggling turns the automatic code off, after which it counts as invalid.
        vm.toggleInvitationCode(auto.code)
        assertFalse(redeem(auto.code))
        assertEquals("Geçersiz veya süresi dolmuş davet kodu!", state.feedbackMessage)
        // Failed redemptions leave the agency's pilgrim count unchanged.
        assertEquals(1, state.currentAgency!!.registeredPilgrimsCount)
    }

    @Test
    fun tasbihLoopsAtTarget() {
        vm.selectTasbihItem(1)
        repeat(32) { vm.incrementTasbih() }
        assertEquals(32 to 0, state.tasbihItems[1].let { it.currentCount to it.totalLoops })
        vm.incrementTasbih()
        assertEquals(0 to 1, state.tasbihItems[1].let { it.currentCount to it.totalLoops })
        // Counting on item 1 leaves item 0 untouched.
        assertEquals(0, state.tasbihItems[0].currentCount)
    }

    @Test
    fun videoCallHourWindow() {
        val id = agency("Nur Turizm")
        fun call(start: Int, end: Int): Boolean {
            // Ending any earlier call first makes each start a fresh attempt.
            vm.endFamilyVideoCall()
            vm.setAgencyVideoCallWindow(id, start, end)
            vm.startFamilyVideoCall()
            return state.familyPortalData.videoCallActive
        }
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // A window from h+1 to h wraps past midnight and covers every hour except h; for h = 10
        // that is 11:00 to 10:00.
        assertFalse(call((h + 1) % 24, h))
        assertEquals(
            "Görüntülü arama sadece saat %02d:00 - %02d:00 arasında açık. Lütfen o saatlerde tekrar deneyin."
                .format((h + 1) % 24, h),
            state.feedbackMessage
        )
        // A window from h to h+1 includes the current hour; for h = 23 the end is 24.
        assertTrue(call(h, h + 1))
        // Both windows wrap past midnight and include h: for h = 14 the window is 14 to 1, and for
        // h = 5 it is 23 to 6.
        assertTrue(if (h >= 12) call(h, 1) else call(23, h + 1))
    }

    @Test
    fun signInAndRegisterInputChecks() {
        assertFalse(vm.loginWithEmail(" ", "sifre123"))
        assertEquals("Lütfen e-posta ve şifrenizi giriniz.", state.loginErrorMsg)
        assertFalse(vm.loginWithEmail("ali@test.example", "   "))
        assertEquals("Lütfen e-posta ve şifrenizi giriniz.", state.loginErrorMsg)
        listOf(
            listOf("ali.test.example", "sifre123", "Ali Can") to "Lütfen geçerli bir e-posta adresi giriniz.",
            listOf("ali@test.example", " abc ", "Ali Can") to "Şifreniz en az 4 karakter olmalıdır.",
            listOf("ali@test.example", "sifre123", "  ") to "Lütfen Ad Soyad bilginizi giriniz."
        ).forEach { (input, message) ->
            assertFalse(vm.registerUserWithInvitation(input[0], input[1], input[2], "NUR-1234"))
            assertEquals(message, state.feedbackMessage)
        }
        // None of the rejected inputs may start a load or sign the user in.
        assertFalse(state.isLoginLoading || state.isLoggedIn)
    }
}
