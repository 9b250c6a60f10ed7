/*
 * Turns a key press in the search screen into a call to performSearch, sharing the same state
 * holders that the grid cells use for paging. The instance serves as a (KeyEvent) -> Boolean
 * handler, so keys it does not act on return false and stay available to other handlers.
 */
package com.bratenex.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.bratenex.data.Movie

import kotlinx.coroutines.CoroutineScope

/**
 * Starts a search when Enter, NumPad Enter or the D-pad center key is pressed.
 * Returning true consumes the event so it doesn't propagate further.
 */
internal class SearchKeyHandler(
    private val keyboardController: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val searchQuery: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val isLastPage: MutableState<Boolean>,
    private val isLoadingMore: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val movies: MutableState<List<Movie>>,
    private val currentPage: MutableState<Int>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter || keyEvent.key == Key.DirectionCenter) {
            // Only key-down starts a search, so the key-up of the same press does not search a
            // second time.
            if (keyEvent.type == KeyEventType.KeyDown) {
                // No page argument is passed, unlike the grid cell's call, so performSearch's
                // default page applies.
                performSearch(
                    keyboardController, scope, searchQuery, isLoading, isLastPage,
                    isLoadingMore, error, movies, currentPage
                )
                return true
            }
        }
        // Other keys and the key-up of a matched key reach here.
        return false
    }
}
