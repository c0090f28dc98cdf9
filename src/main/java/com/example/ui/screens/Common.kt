/*
 * Small shared composables used by the screens: a titled card, a switch row, the read-aloud button
 * and a label/value row. Each one takes its colours from LocalCustomColors at composition time, so
 * all of them follow the current theme. None holds state; values come in as parameters, and user
 * actions go out through callbacks.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.LocalCustomColors

/** A card with a bold title over its content. */
@Composable
internal fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    val c = LocalCustomColors.current
    Card(colors = CardDefaults.cardColors(containerColor = c.card), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = c.textPrimary, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            // The content lambda runs inside this Column, so its children stack under the title
            // with the same 8dp spacing.
            content()
        }
    }
}

/** A whole row that flips the switch, so the label itself is the control. */
@Composable
internal fun ToggleRow(label: String, checked: Boolean, verticalPadding: Dp = 0.dp, onToggle: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = { onToggle() })
            .padding(vertical = verticalPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = LocalCustomColors.current.textPrimary, modifier = Modifier.weight(1f))
        // A null onCheckedChange makes the Switch display-only. Taps on it fall through to the
        // row, so one tap is handled once, not twice.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** The "🔊 Sesli Oku" button; [onClick] reads the screen's text aloud. */
@Composable
internal fun SpeakButton(onClick: () -> Unit) {
    OutlinedButton(onClick = onClick) { Text("🔊 Sesli Oku", color = LocalCustomColors.current.textPrimary) }
}

/** A label on the left, its value on the right. */
@Composable
internal fun LabelValueRow(label: String, value: String, bold: Boolean = false) {
    val c = LocalCustomColors.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = c.textSecondary)
        // A null fontWeight leaves the weight from the default text style, so only bold rows
        // override it.
        Text(value, color = c.textPrimary, fontWeight = if (bold) FontWeight.Bold else null)
    }
}
