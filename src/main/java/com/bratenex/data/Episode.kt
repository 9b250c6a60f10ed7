/*
 * Gson-bound episode; the JSON key episode_number maps to episodeNumber, and title and url default
 * to empty strings.
 */
package com.bratenex.data

import com.google.gson.annotations.SerializedName

data class Episode(
    val id: String? = null,
    val title: String = "",
    val name: String? = null,
    @SerializedName("episode_number") val episodeNumber: Int = 0,
    val season: String? = null,
    val url: String = "",
    val source: String? = null
)
