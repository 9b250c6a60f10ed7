/*
 * Renders a 300 dp modal card that stacks a spinner, the title, a status line and a cancel button
 * in a centred column. It keeps no state of its own and reports cancellation only by calling
 * onCancel.
 */
package com.bratenex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * Shown while the stream of a title is being resolved. Cancelling (the button, back or a tap
 * outside) only hides it through onCancel.
 */
@Composable
fun PlayLoadingDialog(movieTitle: String, onCancel: () -> Unit) {
    // A Compose Dialog stays on screen for as long as it is composed, so onCancel must make the
    // caller stop composing PlayLoadingDialog; otherwise back and outside taps change nothing
    // visible.
    Dialog(onDismissRequest = onCancel) {
        // Modifier order matters here: the background and border share the 20 dp rounded shape so
        // the outline follows the fill, and the padding comes last so its 24 dp lies inside both.
        Column(
            modifier = Modifier
                .width(300.dp)
                .background(Color(0xFF1E293B), RoundedCornerShape(20.dp))
                .border(1.dp, Color(0xFFC5A059), RoundedCornerShape(20.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(modifier = Modifier.size(48.dp), color = Color(0xFFC5A059), strokeWidth = 4.dp)
            Spacer(Modifier.height(16.dp))
            // Capped at two lines with an ellipsis, so a long title cannot push the spinner and
            // button apart without limit.
            Text(
                text = movieTitle,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Spacer(Modifier.height(6.dp))
            Text(text = "Yayın hazırlanıyor...", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
            Spacer(Modifier.height(16.dp))
            // Goes to the same callback as a dismiss request, so the caller cannot tell a button
            // tap from back or an outside tap.
            Button(
                onClick = onCancel,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC5A059))
            ) {
                Text("İptal", color = Color.Black, fontWeight = FontWeight.Bold)
            }
        }
    }
}
