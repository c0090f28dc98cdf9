/*
 * Draws the bottom row of the app. It holds three tab items taken from mainTabs, a hub item, a
 * hold-to-talk box and an SOS button, and each of them only forwards to a callback supplied by the
 * caller. A tab is highlighted by comparing it with activeTab. Recording start and stop are tied
 * to press and release through holdToTalk.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.AppNavTab

/**
 * Only these three tabs get a slot in the bar, each with its emoji icon. JigsawHubDialog lists
 * every tab.
 */
private val mainTabs = listOf(
    AppNavTab.HOME to "🕋",
    AppNavTab.GUIDE to "📖",
    AppNavTab.AI_ASSISTANT to "🤖"
)

/** Main tabs, the hub button, hold-to-talk walkie button and the SOS button. */
@Composable
fun HacBottomBar(
    activeTab: AppNavTab,
    onTabSelect: (AppNavTab) -> Unit,
    onToggleHubMenu: () -> Unit,
    onStartWalkieRecording: () -> Unit,
    onStopWalkieRecording: () -> Unit,
    onPanicTriggered: () -> Unit
) {
    val colors = LocalCustomColors.current
    Row(
        modifier = Modifier.fillMaxWidth().background(colors.card).padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each pair is destructured into tab and icon. Tapping an item sends that tab, even when
        // it is already active.
        mainTabs.forEach { (tab, icon) ->
            BarItem(icon, tab.title, selected = tab == activeTab) { onTabSelect(tab) }
        }
        // The hub item is passed selected = false, so it is never highlighted.
        BarItem("🧩", "Modüller", selected = false, onClick = onToggleHubMenu)
        // holdToTalk comes before padding, so the padded area also reacts to the press. The
        // background is drawn under that same area.
        Box(
            modifier = Modifier
                .background(colors.accent, RoundedCornerShape(12.dp))
                .holdToTalk(onStartWalkieRecording, onStopWalkieRecording)
                .padding(horizontal = 8.dp, vertical = 10.dp)
        ) {
            Text("Bas Konuş", color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        // A single tap calls onPanicTriggered straight away. This bar asks for no confirmation.
        Button(
            onClick = onPanicTriggered,
            colors = ButtonDefaults.buttonColors(containerColor = colors.danger, contentColor = Color.White)
        ) {
            Text("SOS", fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun BarItem(icon: String, label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalCustomColors.current
    // clickable is applied before padding, so the 4.dp margin is part of the tap area.
    Column(
        modifier = Modifier.clickable(onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(icon, fontSize = 18.sp)
        // Only the label changes with selection: primary colour and bold when selected, secondary
        // colour and normal weight otherwise. The icon looks the same either way.
        Text(
            label,
            fontSize = 10.sp,
            color = if (selected) colors.primary else colors.textSecondary,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
