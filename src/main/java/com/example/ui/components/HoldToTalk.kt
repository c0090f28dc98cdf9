package com.example.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Hold to talk: [onStart] runs on press, [onStop] on release.
 * pointerInput(Unit) is not restarted on recomposition; rememberUpdatedState hands it the latest callbacks.
 */
fun Modifier.holdToTalk(onStart: () -> Unit, onStop: () -> Unit): Modifier = composed {
    val start by rememberUpdatedState(onStart)
    val stop by rememberUpdatedState(onStop)
    pointerInput(Unit) { detectTapGestures(onPress = { start(); tryAwaitRelease(); stop() }) }
}
