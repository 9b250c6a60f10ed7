package com.bratenex.data

/** Ayni icerik icin yedek kaynak adaylari. */
data class FallbackSource(
    val label: String = "",
    val url: String = "",
    val type: String = "m3u8"
)
