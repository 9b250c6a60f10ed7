package com.bratenex.ui

import com.bratenex.data.Movie
import com.bratenex.data.PreferencesManager

/**
 * Always starts the listing for this action from page 1, passing every state holder through to
 * fetchMovies with no other changes.
 */
private suspend fun loadMovies(
    prefManager: PreferencesManager,
    action: String,
    currentAction: androidx.compose.runtime.MutableState<String>,
    movies: androidx.compose.runtime.MutableState<List<Movie>>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    isLoadingMore: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    isLastPage: androidx.compose.runtime.MutableState<Boolean>,
    currentPage: androidx.compose.runtime.MutableState<Int>
) = fetchMovies(
    prefManager = prefManager,
    action = action,
    currentAction = currentAction,
    movies = movies,
    isLoading = isLoading,
    isLoadingMore = isLoadingMore,
    error = error,
    isLastPage = isLastPage,
    currentPage = currentPage,
    page = 1
)
