/*
 * When invoked, opens a movie-list screen built from the item's title and url.
 */
package com.bratenex.ui

private class OpenMovieList(private val onNavigate: (Screen) -> Unit, private val item: MenuItem) : () -> Unit {
    override fun invoke() {
        onNavigate(Screen.MovieList(item.title, item.url))
    }
}
