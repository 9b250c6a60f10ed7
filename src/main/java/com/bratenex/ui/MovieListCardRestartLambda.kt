/*
 * Lets one MovieListCard call run again from stored values: the constructor captures the card's
 * arguments and coroutine scope, and each invoke wraps a single card call in a composable lambda
 * and runs it against the Composer and Int it is handed.
 */
package com.bratenex.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.bratenex.data.Movie
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every argument of MovieListCard so the card can be rendered again with a new
 * Composer. invoke passes them on unchanged, with the Composer and Int it receives.
 */
class MovieListCardRestartLambda(
    private val movie: Movie,
    private val isLive: Boolean,
    private val isTv: Boolean,
    private val movies: List<Movie>?,
    private val index: Int,
    private val onNavigateToPlayer: (String, String?, Boolean, Map<String, String>?, Boolean, String) -> Unit,
    private val onNavigateToEpisodes: (String, String?, String) -> Unit,
    private val scope: CoroutineScope,
    private val onNavigateToPlayerWithPlaylist: ((String, String?, Boolean, Map<String, String>?, Boolean, String, List<Movie>, Int) -> Unit)?,
    private val changedFlags: Int,
    private val defaultFlags: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // The lambda closes over the captured vals, so every rerun renders the card with the
        // values set at construction.
        val body: @Composable () -> Unit = { MovieListCard(movie, isLive, isTv, movies, index, onNavigateToPlayer, onNavigateToEpisodes, scope, onNavigateToPlayerWithPlaylist) }
        (body as (Composer, Int) -> Unit)(composer, changed)
    }
}
