/*
 * Update and startup-announcement dialogs built on Material3 AlertDialog. The caller owns all
 * state: the update dialog reads a progress number and reports clicks through callbacks. It
 * switches between a download prompt and a progress view purely from that number.
 */
package com.bratenex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * The download button starts the update; while downloadProgress is within 0..100 the progress is
 * shown in its place. A forced update cannot be dismissed: back, an outside tap and "Sonra" are
 * all gone.
 */
@Composable
fun UpdateDialog(
    updateMessage: String?,
    versionName: String,
    isForce: Boolean,
    downloadProgress: Int,
    onDownloadClick: () -> Unit,
    onDismissRequest: () -> Unit
) {
    // Any value outside 0..100, such as a negative one, means no download is running. A value of 0
    // already counts as downloading.
    val isDownloading = downloadProgress in 0..100
    AlertDialog(
        onDismissRequest = { if (!isForce) onDismissRequest() },
        properties = DialogProperties(dismissOnBackPress = !isForce, dismissOnClickOutside = !isForce),
        title = { Text("Yeni Sürüm: $versionName") },
        text = {
            Column {
                updateMessage?.let { Text(it) }
                if (isDownloading) {
                    Spacer(Modifier.height(12.dp))
                    // Maps the percentage to the indicator's 0..1 fraction. A value of 45 becomes
                    // 0.45f, and the label reads İndiriliyor: %45.
                    LinearProgressIndicator(progress = { downloadProgress / 100f }, modifier = Modifier.fillMaxWidth())
                    Text("İndiriliyor: %$downloadProgress")
                }
            }
        },
        confirmButton = {
            if (!isDownloading) Button(onClick = onDownloadClick) { Text("GÜNCELLE", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            if (!isForce && !isDownloading) TextButton(onClick = onDismissRequest) { Text("Sonra") }
        }
    )
}

/** Repeats UpdateDialog with the six arguments its restart-lambda holder (UpdateDialogRestartLambda) keeps. */
@Composable
fun repeatUpdateDialog(
    updateMessage: String?,
    versionName: String,
    isForce: Boolean,
    downloadProgress: Int,
    onDownloadClick: () -> Unit,
    onDismissRequest: () -> Unit,
    changed: Int,
    defaults: Int
): Any {
    // Only the six dialog arguments are forwarded; the call then returns Unit typed as Any.
    UpdateDialog(updateMessage, versionName, isForce, downloadProgress, onDownloadClick, onDismissRequest)
    return Unit
}

/** The startup announcement: its "message", under its "title" when the server sends one. */
@Composable
fun StartupAnnouncementDialog(announcement: Map<String, Any>, onDismissRequest: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = announcement["title"]?.let { title -> { Text(title.toString()) } },
        text = { Text(announcement["message"]?.toString() ?: "") },
        confirmButton = { Button(onClick = onDismissRequest) { Text("TAMAM") } }
    )
}
