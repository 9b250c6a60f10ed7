/*
 * Draws the inside of the premium request button by reading the shared isSubmitting state, which
 * shows either a 24dp black progress spinner or a bold black label. Because the value is read
 * during composition, the content redraws whenever the submitter raises or clears that flag.
 */
package com.bratenex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class PremiumRequestButtonContent(
    private val isSubmitting: MutableState<Boolean>
) {

    @Composable
    operator fun RowScope.invoke() {
        if (isSubmitting.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.Black
            )
        } else {
            Text(
                "TALEBİ GÖNDER",
                color = Color.Black,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
