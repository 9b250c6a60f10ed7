/*
 * Gson-bound season listing: the total_seasons count plus episode lists grouped under string keys.
 */
package com.bratenex.data

import com.google.gson.annotations.SerializedName

data class EpisodesData(
    @SerializedName("total_seasons") val totalSeasons: Int = 0,
    val seasons: Map<String, List<Episode>>? = null
)
