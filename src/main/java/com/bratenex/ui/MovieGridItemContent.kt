/*
 * Builds one grid cell by passing the movie at a given index to MovieListCard, with the list,
 * flags and navigation callbacks fixed at construction so each call needs only the index. The live
 * flag decides what else the card gets: only live cells receive the shared movies list, their own
 * index and the playlist callback, while other cells get null, -1 and null.
 */
package com.bratenex.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.bratenex.data.Movie

internal class MovieGridItemContent(
    private val items: List<Movie>,
    private val isLive: Boolean,
    private val isTv: Boolean,
    private val onNavigateToPlayer: (String, String?, Boolean, Map<String, String>?, Boolean, String) -> Unit,
    private val onNavigateToEpisodes: (String, String?, String) -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val onNavigateToPlayerWithPlaylist: ((
        String,
        String?,
        Boolean,
        Map<String, String>?,
        Boolean,
        String,
        List<Movie>,
        Int
    ) -> Unit)?,
    private val movies: androidx.compose.runtime.MutableState<List<Movie>>
) {

    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val movie = items[index]
        // Reading movies.value during composition ties live cells to that state, so they recompose
        // when the list changes.
        val scopedMovies = if (isLive) movies.value else null
        MovieListCard(
            movie = movie,
            isLive = isLive,
            isTv = isTv,
            allMovies = scopedMovies,
            movieIndex = if (isLive) index else -1,
            onNavigateToPlayer = onNavigateToPlayer,
            onNavigateToEpisodes = onNavigateToEpisodes,
            scope = scope,
            onNavigateToPlayerWithPlaylist = if (isLive) onNavigateToPlayerWithPlaylist else null
        )
    }
}
