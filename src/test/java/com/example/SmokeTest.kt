package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Rule
import androidx.compose.ui.test.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    private val server = TestBackend.connect()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun signInThroughTheForm() {
        val email = TestBackend.email("admin")
        server.seedUser(email, "gizli123", "Ayşe Yönetici", "super_admin")
        rule.onNode(hasSetTextAction() and hasText("E-posta")).performTextInput(email)
        rule.onNode(hasSetTextAction() and hasText("Şifre")).performTextInput("gizli123")
        rule.onNode(hasText("Giriş Yap") and androidx.compose.ui.test.hasClickAction()).performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Ana Sayfa").fetchSemanticsNodes().isNotEmpty() }
    }
}
