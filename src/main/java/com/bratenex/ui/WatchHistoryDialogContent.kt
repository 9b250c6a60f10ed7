/*
 * Shows the watch history inside a dialog as a title row with a clear button, then either an
 * empty-state message or a scrolling list of entries. The shared SnapshotStateList drives both
 * branches: changing it recomposes the view, so clearing switches straight to the empty message.
 * Each row is drawn by WatchHistoryEntry, which receives the dismiss and player-navigation
 * callbacks unchanged.
 */
package com.bratenex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bratenex.data.PreferencesManager
import com.bratenex.data.WatchHistoryItem

/**
 * Holds the history list and callbacks so Content can be called without passing them again; the
 * seven-argument navigation lambda is only forwarded, never called here.
 */
class WatchHistoryDialogContent(
    private val history: SnapshotStateList<WatchHistoryItem>,
    private val onDismiss: () -> Unit,
    private val onNavigateToPlayer: (String, String, Boolean, Map<String, String>, Boolean, String, Long) -> Unit,
    private val prefManager: PreferencesManager,
    private val onHistoryCleared: () -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .padding(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("🎬 İzleme Geçmişi", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Clears stored history first, then the in-memory list, which triggers the
                // empty-state recomposition, and only then tells the caller through
                // onHistoryCleared. There is no confirmation step.
                IconButton(onClick = {
                    prefManager.saveWatchHistory(emptyList())
                    history.clear()
                    onHistoryCleared()
                }) {
                    Icon(Icons.Default.Delete, contentDescription = "Temizle", tint = Color(0xFFE53935))
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            // Reading the snapshot list here subscribes this composable to its changes, so adding
            // or clearing entries re-runs the branch.
            if (history.isEmpty()) {
                // fillMaxSize centres the message in whatever space the dialog gives this column.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Henüz bir şey izlemediniz.", color = Color.Gray)
                }
            } else {
                LazyColumn {
                    // Newest entries first, as addToHistory stores them. Items have no key, so rows
                    // are tracked by position.
                    items(history) { item ->
                        WatchHistoryEntry(
                            item = item,
                            onDismiss = onDismiss,
                            onNavigateToPlayer = onNavigateToPlayer
                        )
                    }
                }
            }
        }
    }
}
