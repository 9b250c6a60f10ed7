/*
 * Shows a one-button alert saying the ad was not watched to the end; the button and a dismiss both
 * end in onDismissRequest.
 */
package com.bratenex.utils

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun AdIncompleteDialog(onDismissRequest: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("Reklam Tamamlanmadı") },
        text = { Text("İçeriği izlemek için reklamı sonuna kadar izlemelisiniz.") },
        confirmButton = { TextButton(onClick = onDismissRequest) { Text("Tamam") } }
    )
}
