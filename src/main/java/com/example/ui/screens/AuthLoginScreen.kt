/*
 * Shows one form that switches between sign-in and registration with an invitation code. All field
 * values live in rememberSaveable state, so they survive configuration changes and switching
 * between the two modes. The screen only collects input: it hands trimmed values to onLogin or
 * onRegisterCode and reads loading, error and feedback back from HacUiState. While isLoginLoading
 * is true, a spinner shows and the submit button is disabled, so a request cannot be sent twice
 * from here.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

/** Sign-in form, and the register-with-invitation-code form behind a switch. */
@Composable
fun AuthLoginScreen(
    uiState: HacUiState,
    onLogin: (String, String) -> Unit,
    onRegisterCode: (String, String, String, String, String, String, String, String) -> Unit
) {
    val colors = LocalCustomColors.current
    // Flipping this flag only changes which fields and buttons are drawn; it clears nothing. Email
    // and password typed in one mode are still filled in after switching.
    var isRegister by rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var fullName by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var passportNo by rememberSaveable { mutableStateOf("") }
    var roomNo by rememberSaveable { mutableStateOf("") }
    var bloodType by rememberSaveable { mutableStateOf("") }
    // Both submit buttons and the spinner read this one value, so all three change together when
    // the state updates.
    val loading = uiState.isLoginLoading

    Column(
        modifier = Modifier.fillMaxSize().background(colors.bg).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("🕋", fontSize = 48.sp)
        Text("Hac & Umre Rehberi", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = colors.primary)
        if (isRegister) {
            Text("Davet Koduyla Kayıt", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = colors.textPrimary)
        }
        // Email and password are drawn in both modes and are the same state for both. The fields
        // below appear only for registration.
        Field("E-posta", email) { email = it }
        Field("Şifre", password, isPassword = true) { password = it }
        if (isRegister) {
            Field("Ad Soyad", fullName) { fullName = it }
            Field("Davet Kodu", code) { code = it }
            Field("Telefon", phone) { phone = it }
            Field("Pasaport No", passportNo) { passportNo = it }
            Field("Oda No", roomNo) { roomNo = it }
            Field("Kan Grubu", bloodType) { bloodType = it }
        }
        if (loading) CircularProgressIndicator(color = colors.primary)
        // The error and the feedback message are independent, so both can show at the same time.
        uiState.loginErrorMsg?.let { Text(it, color = colors.danger) }
        uiState.feedbackMessage?.let { Text(it, color = colors.textSecondary) }
        if (isRegister) {
            // All eight parameters are Strings, so the compiler cannot catch a mix-up. The order
            // here must match the order the caller expects: email, password, full name, code,
            // phone, passport number, room number, blood type. The password is passed untrimmed,
            // so its leading and trailing spaces count as part of it; the other fields are
            // trimmed.
            Button(
                onClick = {
                    onRegisterCode(
                        email.trim(), password, fullName.trim(), code.trim(),
                        phone.trim(), passportNo.trim(), roomNo.trim(), bloodType.trim()
                    )
                },
                enabled = !loading,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Kayıt Ol") }
            // Returns to sign-in mode and keeps any registration fields already typed.
            TextButton(onClick = { isRegister = false }) { Text("Zaten hesabım var") }
        } else {
            Button(
                onClick = { onLogin(email.trim(), password) },
                enabled = !loading,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Giriş Yap") }
            TextButton(onClick = { isRegister = true }) { Text("Davet Koduyla Kayıt") }
        }
    }
}

/**
 * Draws a single-line outlined text field that fills the width. isPassword swaps in
 * PasswordVisualTransformation, which only masks what is drawn, so value and onChange still carry
 * the plain text. onChange comes last so call sites can pass it as a trailing lambda.
 */
@Composable
private fun Field(label: String, value: String, isPassword: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}
