/*
 * Holds stream data from snake_case JSON. type, isM3u8, sources and headers stay null when absent.
 */
package com.bratenex.data

import com.google.gson.annotations.SerializedName

data class VideoSource(
    @SerializedName("stream_url") val streamUrl: String = "",
    val type: String? = null,
    @SerializedName("is_m3u8") val isM3u8: Boolean? = null,
    val sources: List<VideoSourceItem>? = null,
    val headers: Map<String, String>? = null
)
