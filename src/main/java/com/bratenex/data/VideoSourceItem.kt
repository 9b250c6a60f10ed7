/*
 * Holds a video URL with optional label, type, source and request headers.
 */
package com.bratenex.data

data class VideoSourceItem(
    val url: String = "",
    val label: String? = null,
    val type: String? = null,
    val source: String? = null,
    val headers: Map<String, String>? = null,
)
