/*
 * Renders one search-result cell as a MovieListCard and, when that cell is near the end of the
 * loaded list, requests the next page through performSearch. The MutableState holders for the
 * query, paging, loading flags, error and movie list are passed through unchanged, so every cell
 * and the search screen read and write the same state.
 */
package com.bratenex.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.bratenex.data.Movie

import kotlinx.coroutines.CoroutineScope

/**
 * The content of a single search grid item: shows the movie card and loads the
 * next page once one of the last two items is shown.
 */
internal class SearchGridItemContent(
    private val items: List<Any?>,
    private val isTv: Boolean,
    private val onNavigateToPlayer: (String, String?, Boolean, Map<String, String>?, Boolean, String) -> Unit,
    private val onNavigateToEpisodes: (String, String?, String) -> Unit,
    private val scope: CoroutineScope,
    private val movies: MutableState<List<Movie>>,
    private val isLoadingMore: MutableState<Boolean>,
    private val isLastPage: MutableState<Boolean>,
    private val currentPage: MutableState<Int>,
    private val keyboardController: SoftwareKeyboardController?,
    private val searchQuery: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // The cast throws ClassCastException if the entry at this index is not a Movie, so items
        // must hold only Movie objects.
        val movie = this.items[index] as Movie
        // Only the exact type string "live" marks a card as live; every other value, including
        // null, gives false.
        val isLive = movie.type == "live"
        MovieListCard(
            movie = movie,
            isLive = isLive,
            isTv = this.isTv,
            onNavigateToPlayer = this.onNavigateToPlayer,
            onNavigateToEpisodes = this.onNavigateToEpisodes,
            scope = this.scope
        )
        // Keyed on index, so the effect runs when this cell enters composition or its index
        // changes, not on every recomposition.
        LaunchedEffect(key1 = index) {
            // The threshold uses movies.value.size, not items, read when the effect starts: with
            // 20 movies, indices 18 and 19 trigger a load. The flag checks skip the request while
            // one is in flight or after the last page.
            if (index >= this@SearchGridItemContent.movies.value.size - 2 && !this@SearchGridItemContent.isLoadingMore.value && !this@SearchGridItemContent.isLastPage.value) {
                // The requested page is one past the stored page, e.g. currentPage 3 asks for page
                // 4.
                performSearch(
                    keyboardController = this@SearchGridItemContent.keyboardController,
                    scope = this@SearchGridItemContent.scope,
                    searchQuery = this@SearchGridItemContent.searchQuery,
                    isLoading = this@SearchGridItemContent.isLoading,
                    isLastPage = this@SearchGridItemContent.isLastPage,
                    isLoadingMore = this@SearchGridItemContent.isLoadingMore,
                    error = this@SearchGridItemContent.error,
                    movies = this@SearchGridItemContent.movies,
                    currentPage = this@SearchGridItemContent.currentPage,
                    page = this@SearchGridItemContent.currentPage.value + 1
                )
            }
        }
    }
}
