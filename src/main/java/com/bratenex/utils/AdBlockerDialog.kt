/*
 * Shows a one-button alert about an ad blocker.
 */
package com.bratenex.utils

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun AdBlockerDialog(onDismissRequest: () -> Unit) {
    // Confirming and dismissing both call onDismissRequest, so the caller sees one outcome for
    // either.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("Reklam Engelleyici Algılandı") },
        text = { Text("İçeriği izlemek için reklam engelleyiciyi kapatıp reklamı izleyin.") },
        confirmButton = { TextButton(onClick = onDismissRequest) { Text("Reklamı İzle") } }
    )
}
