/*
 * Covers the whole screen with an alarm while isPanicActive is true and draws nothing otherwise.
 * The overlay never clears the flag itself. Its only way out is the button, which calls
 * onResolvePanic for the caller to handle.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.LocalCustomColors

/** Full-screen red alarm while a panic is active; the button resolves it. */
@Composable
fun PanicAlertOverlay(isPanicActive: Boolean, onResolvePanic: () -> Unit) {
    // The early return means an inactive panic adds nothing to the layout.
    if (!isPanicActive) return
    val colors = LocalCustomColors.current
    // A Surface also keeps touches from reaching the screen below.
    Surface(modifier = Modifier.fillMaxSize(), color = colors.danger, contentColor = Color.White) {
        // The Column fills the surface and centres its content both ways.
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Text colour comes from the Surface's contentColor, which is white.
            Text("🚨 ACİL DURUM ALARMI AKTİF", fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(
                "Konumunuz kafile başkanına ve acil durum ekibine iletildi. Lütfen bulunduğunuz yerde kalın.",
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(vertical = 16.dp)
            )
            // The colours are inverted against the red background, with a white button and
            // danger-coloured text, so the way out stands out.
            Button(
                onClick = onResolvePanic,
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = colors.danger)
            ) {
                Text("Güvendeyim – Alarmı Sonlandır", fontWeight = FontWeight.Bold)
            }
        }
    }
}
