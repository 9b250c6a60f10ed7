/*
 * Wraps the exit dialog's body in a dark, rounded Material surface. Invoking the class composes a
 * Surface, then builds an ExitDialogContent from the same activity and dialog state and composes
 * its Content inside that surface. The class holds no state of its own.
 */
package com.bratenex

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Dark card with 24dp rounded corners around the main body; activity and exit dialog state pass
 * through unchanged.
 */
class ExitDialogSurface(
    private val activity: MainActivity,
    private val showExitDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Surface(
            shape = RoundedCornerShape(24.dp)
        ,
            color = Color(0xFF121212)
        ,
            tonalElevation = 8.dp,
            shadowElevation = 0.dp,
        ) {
            // A new ExitDialogContent is built on every recomposition. It gets the same activity
            // and the same MutableState object each time, not a copy of the flag's value.
            ExitDialogContent(
            activity = activity,
            showExitDialog = showExitDialog,
            ).Content()
        }
    }
}
