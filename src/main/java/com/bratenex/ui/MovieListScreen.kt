package com.bratenex.ui

import com.bratenex.data.Movie

private val SERVER_BASE = "https://" + "media-host.example/app/"

/**
 * Resolves a raw stream link to a full URL and tells whether it should be shown as an iframe.
 */
fun resolveStreamUrl(raw: String): Pair<String, Boolean> {
    var url = raw.trim()
    // Ensure no duplicate base prefixes
    while (url.startsWith(SERVER_BASE + "https")) {
        url = url.substring(SERVER_BASE.length)
    }
    
    // Prepend base domain if relative
    val fullUrl = if (!url.startsWith("http://") && !url.startsWith("https://")) {
        "$SERVER_BASE$url"
    } else {
        url
    }

    var finalUrl = fullUrl

    // 1. For proxy URLs, look at the "url" query parameter for a direct video link
    var hasDirectVideoInQuery = false
    if (fullUrl.contains("video_proxy.php") || fullUrl.contains("proxy_")) {
        try {
            val uri = android.net.Uri.parse(fullUrl)
            val extractedUrl = uri.getQueryParameter("url")
            if (extractedUrl != null) {
                val decodedExtracted = android.net.Uri.decode(extractedUrl).lowercase()
                // This check runs on the decoded, lowercased value, while the host check below
                // uses the raw parameter. A proxy can therefore count as direct video while
                // finalUrl stays the proxy URL.
                if (decodedExtracted.contains(".m3u8") || decodedExtracted.contains(".mp4") || decodedExtracted.contains("playlist.m3u8")) {
                    hasDirectVideoInQuery = true
                }
                // Use the extracted stream directly only for known CDN hosts serving .m3u8 or .mp4
                val isImagestoo = extractedUrl.contains("imagestoo") || extractedUrl.contains("imagescdns") || extractedUrl.contains("952614.xyz") || extractedUrl.contains("conglobarian")
                if (isImagestoo && (extractedUrl.contains(".m3u8") || extractedUrl.contains(".mp4"))) {
                    finalUrl = extractedUrl
                }
            }
        } catch (e: Exception) {}
    }

    // 2. Determine if the URL is an iframe:
    // - Known direct proxies (proxy_exxen, proxy_gain, proxy_hbo, proxy_tabi) or a direct video in the query -> not an iframe
    // - Otherwise -> iframe, unless it is a plain .m3u8/.mp4 link that is neither player.php nor embed
    val uLower = finalUrl.lowercase()
    // A direct video found in the proxy query always wins, so the result is never an iframe even
    // when finalUrl still contains "embed" or "player.php".
    val isKnownDirectProxy = uLower.contains("proxy_exxen") || uLower.contains("proxy_gain") || uLower.contains("proxy_hbo") || uLower.contains("proxy_tabi") || hasDirectVideoInQuery
    val isIframe = if (isKnownDirectProxy) {
        false
    } else {
        // player.php, embed or any URL without .m3u8/.mp4 -> iframe
        uLower.contains("player.php") || uLower.contains("embed") || (!uLower.contains(".m3u8") && !uLower.contains(".mp4") && !uLower.contains("playlist.m3u8"))
    }
    
    return Pair(finalUrl, isIframe)
}

/**
 * Relatif poster_url değerlerini ("/uploads/x.jpg" ya da "uploads/x.jpg")
 * base ile tam URL'e çevir. "//" ile başlıyorsa başına "https:" ekle,
 * zaten mutlak URL ise dokunma. Boş ya da null değer için null döner.
 */
fun normalizePosterUrl(raw: String?, base: String = "https://" + "media-host.example/app/"): String? {
    if (raw == null) return null
    val s = raw.trim()
    if (s.isEmpty()) return null
    if (s.startsWith("//")) return "https:$s"
    if (s.startsWith("http://") || s.startsWith("https://")) return s
    // Trimming the slash keeps the joined URL to a single "/", e.g. "/uploads/x.jpg" gives root +
    // "/uploads/x.jpg".
    val root = base.trimEnd('/')
    return if (s.startsWith("/")) "$root$s" else "$root/$s"
}


fun parseScraperHtml(html: String): List<Movie> {
    val movies = mutableListOf<Movie>()
    try {
        // The href must appear before the class attribute. The lazy body match ends at the first
        // closing anchor.
        val cardRegex = Regex("<a\\s+href=[\"']([^\"']+)[\"'][^>]*class=[\"'][^\"']*movie-card[^\"']*[\"'][^>]*>(.*?)<\\/a>", RegexOption.DOT_MATCHES_ALL)
        
        for (match in cardRegex.findAll(html)) {
            val href = match.groupValues[1]
            val innerHtml = match.groupValues[2]
            
            val titleMatch = Regex("<div\\s+class=[\"']movie-title[\"']>([^<]+)<\\/div>").find(innerHtml)
            val title = titleMatch?.groupValues?.get(1)?.trim() ?: ""
            
            val imgMatch = Regex("<img[^>]+src=[\"']([^\"']+)[\"']").find(innerHtml)
            val thumbnail = imgMatch?.groupValues?.get(1)?.trim()
            
            val sourceMatch = Regex("<div\\s+class=[\"']source-tag[\"']>([^<]+)<\\/div>").find(innerHtml)
            val source = sourceMatch?.groupValues?.get(1)?.trim()
            
            var finalUrl = href
            var finalTitle = title
            var finalSource = source
            
            try {
                // href is relative; a placeholder host lets Uri read its query parameters
                val uri = android.net.Uri.parse("https://dummy.com/$href")
                val actualUrl = uri.getQueryParameter("url")
                // The url parameter replaces the link, and the original href is kept as pageUrl.
                finalUrl = if (!actualUrl.isNullOrEmpty()) actualUrl else href
                
                val actualTitle = uri.getQueryParameter("title")
                // The query title is only a fallback when the card has no movie-title div.
                if (!actualTitle.isNullOrEmpty() && finalTitle.isEmpty()) {
                    finalTitle = actualTitle
                }
                
                val actualSource = uri.getQueryParameter("source")
                if (!actualSource.isNullOrEmpty()) {
                    finalSource = actualSource
                }
            } catch (e: Exception) {
                finalUrl = href
            }
            
            // episodes.php is tested on the raw href, while /dizi/ is tested on the resolved URL.
            val type = if (href.contains("episodes.php") || finalUrl?.contains("/dizi/") == true) "series" else "movie"
            
            if (!finalUrl.isNullOrEmpty()) {
                movies.add(Movie(title = finalTitle, url = finalUrl, pageUrl = href, source = finalSource, thumbnail = thumbnail, type = type))
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    // If parsing throws, the cards parsed so far are still returned.
    return movies
}
