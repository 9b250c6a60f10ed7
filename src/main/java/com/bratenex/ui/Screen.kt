/*
 * Lists every navigation destination as a sealed hierarchy, so a when over Screen can be
 * exhaustive; the data classes carry each screen's arguments.
 */
package com.bratenex.ui

import com.bratenex.data.Episode
import com.bratenex.data.FallbackSource
import com.bratenex.data.Movie

sealed class Screen {
    object Splash : Screen()
    object Home : Screen()
    data class MovieList(val title: String, val action: String, val autoPlayLastLiveTv: Boolean = false) : Screen()
    /**
     * previousScreen is nullable, so back navigation needs a null case.
     */
    data class Episodes(val url: String, val source: String?, val title: String, val previousScreen: Screen? = null) : Screen()
    /**
     * currentIndex and playlistIndex default to -1 when no episode list or playlist is given;
     * startPosition defaults to 0.
     */
    data class Player(val url: String, val source: String? = null, val isIframe: Boolean = false, val previousScreen: Screen? = null, val episodes: List<Episode>? = null, val currentIndex: Int = -1, val headers: Map<String, String>? = null, val isM3u8: Boolean = false, val title: String? = null, val fallbacks: List<FallbackSource>? = null, val playlist: List<Movie>? = null, val playlistIndex: Int = -1, val startPosition: Long = 0L) : Screen()
    object Search : Screen()
    object LiveMatches : Screen()
}
