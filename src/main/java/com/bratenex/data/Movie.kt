/*
 * Gson-bound media item, used for films and for live matches alike. Computed properties choose the
 * address to play and the image to show, and decide whether the item is live.
 */
package com.bratenex.data

import com.google.gson.annotations.SerializedName

data class Movie(
    val id: String? = null,
    val title: String = "",
    val url: String? = null,
    val link: String? = null,
    val source: String? = null,
    val image: String? = null,
    val logo: String? = null,
    val year: String? = null,
    val imdb: String? = null,
    val type: String? = null,
    val time: String? = null,
    val icon: String? = null,
    val match: String? = null,
    val league: String? = null,
    val category: String? = null,
    val fallbacks: List<FallbackSource>? = null,
    @SerializedName("source_count") val sourceCount: Int? = null,
    val linkler: String? = null,
    @SerializedName("dublaj_tur_u") val dublajTurU: String? = null,
    val description: String? = null,
    val featured: Boolean = false
) {
    /**
     * Prefers url over link and skips null or empty values; for example, url="" and link="x" gives
     * "x", and with neither set the result is an empty string.
     */
    val playUrl: String get() = url?.takeIf { it.isNotEmpty() } ?: link?.takeIf { it.isNotEmpty() } ?: ""
    /** Mac logosu > film posteri (bos string bile "hic afis yok"). */
    val displayImage: String? get() = logo?.takeIf { it.isNotBlank() } ?: image?.takeIf { it.isNotBlank() }
    val isLive: Boolean get() = type == "live" || time == "CANLI" || playUrl.startsWith("match://")
}
