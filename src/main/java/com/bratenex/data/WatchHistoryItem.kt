package com.bratenex.data

/**
 * Represents a single item in the user's watch history.
 */
data class WatchHistoryItem(
    val title: String,
    val url: String,
    val imageUrl: String? = null,
    val position: Long = 0L,
    val timestamp: Long = System.currentTimeMillis()
)
