/*
 * Keeps process-wide lists in three concurrent string-keyed maps, plus the last search query and
 * its results. Matches use one fixed key, while movies are keyed by the caller's action string.
 * The get*Cache methods return the maps themselves, so callers can change them directly.
 */
package com.bratenex.data

import java.util.concurrent.ConcurrentHashMap

/**
 * Uygulama boyunca veri onbellegi. ConcurrentHashMap ve @Volatile ile thread-safe.
 */
object DataCache {
    private val matchCache = ConcurrentHashMap<String, List<Movie>>()
    private val movieCache = ConcurrentHashMap<String, List<Movie>>()
    private val episodeCache = ConcurrentHashMap<String, EpisodesData>()

    @Volatile var lastSearchQuery: String = ""
    @Volatile var lastSearchResults: List<Movie> = emptyList()

    fun getMatchCache() = matchCache
    fun getMovieCache() = movieCache
    fun getEpisodeCache() = episodeCache

    fun getMatches(): List<Movie>? = matchCache["live_matches"]
    fun setMatches(list: List<Movie>) { matchCache["live_matches"] = list }

    /**
     * Null means this action was never stored or was cleared since; a stored empty list comes back
     * empty, not null.
     */
    fun getMovies(action: String): List<Movie>? = movieCache[action]
    fun setMovies(action: String, list: List<Movie>) { movieCache[action] = list }

    fun clear() {
        matchCache.clear()
        movieCache.clear()
        episodeCache.clear()
        lastSearchQuery = ""
        lastSearchResults = emptyList()
    }
}
