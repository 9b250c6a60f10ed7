/*
 * Decides whether a stream plays in an embedded web page (true) or a direct video player (false).
 * The checks run in a fixed order and the first match wins. Four fixed proxy markers and
 * direct-video hints force false, other proxy URLs are judged by their wrapped url parameter, and
 * then API and embed hints give true.
 */
package com.bratenex.ui

import android.net.Uri

/**
 * Oynatıcı modu: API değeriyle başlar, ardından URL’e göre düzeltilir
 * (proxy altındaki m3u8 yanlışlıkla iframe sanılmasın).
 */
fun chooseIsIframeForPlay(
    streamUrl: String,
    type: String?,
    isM3u8: Boolean?,
    apiIsIframe: Boolean
): Boolean {
    val u = streamUrl.trim().lowercase()
    val t = type?.lowercase()?.trim().orEmpty()

    if (u.contains("proxy_exxen") || u.contains("proxy_gain") || u.contains("proxy_hbo") || u.contains("proxy_tabi")) {
        return false
    }

    val clearlyDirectVideo =
        isM3u8 == true ||
            t == "m3u8" ||
            u.contains(".m3u8") ||
            u.endsWith(".mp4") ||
            u.contains(".mp4?") ||
            u.contains(".mp4&") ||
            u.contains("playlist.m3u8")
    if (clearlyDirectVideo) return false

    if (u.contains("video_proxy.php") || u.contains("proxy_")) {
        return try {
            // If the url parameter is missing, inner is empty and the result is true. A parse
            // failure also gives true.
            val inner = Uri.parse(streamUrl).getQueryParameter("url")?.let { Uri.decode(it) }
                ?.lowercase()
                .orEmpty()
            !inner.contains(".m3u8") && !inner.contains(".mp4") && !inner.contains("playlist.m3u8")
        } catch (_: Exception) {
            true
        }
    }

    if (apiIsIframe || t == "iframe") return true

    if (u.contains("player.php") || u.contains("/embed") || u.contains("iframe.html")) {
        return true
    }
    return apiIsIframe
}
