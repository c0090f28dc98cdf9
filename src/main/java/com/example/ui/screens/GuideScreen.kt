/*
 * Shows uiState.guideSteps as a column of cards in list order. Tapping a step's title calls
 * onSelectGuideStep, and the step whose id matches uiState.selectedGuideStep opens to show its
 * description, its dua and a read-aloud button. The caller owns the selection; this screen only
 * compares ids and redraws.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.models.GuideStep
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

@Composable
fun GuideScreen(
    uiState: HacUiState,
    onSelectGuideStep: (GuideStep) -> Unit,
    speakText: (String) -> Unit
) {
    val c = LocalCustomColors.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // All steps are composed at once inside the scrolling column, not lazily.
        uiState.guideSteps.forEach { step ->
            val selected = step.id == uiState.selectedGuideStep?.id
            Card(colors = CardDefaults.cardColors(containerColor = c.card), modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Only the title line is clickable. Tapping the open step calls
                    // onSelectGuideStep again with the same step, and what that does is up to the
                    // caller.
                    Text(
                        "${step.order}. ${step.title}",
                        color = if (selected) c.accent else c.textPrimary,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.fillMaxWidth().clickable { onSelectGuideStep(step) }
                    )
                    // The selected step opens its text inside its own card.
                    if (selected) {
                        Text(step.description, color = c.textPrimary)
                        if (step.dua.isNotBlank()) Text(step.dua, color = c.textSecondary)
                        SpeakButton {
                            // Blank parts are dropped before joining, so no empty ". ." is read
                            // out. For example, title "A", description "B" and an empty dua are
                            // spoken as "A. B".
                            speakText(listOf(step.title, step.description, step.dua).filter { it.isNotBlank() }.joinToString(". "))
                        }
                    }
                }
            }
        }
    }
}
