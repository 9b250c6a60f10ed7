/*
 * When invoked, navigates to the movie list for the item's title and url.
 */
package com.bratenex.ui

private class OpenMovieListFromMenu(private val onNavigate: (Screen) -> Unit, private val item: MenuItem) : () -> Unit {
    override fun invoke() {
        onNavigate(Screen.MovieList(item.title, item.url))
    }
}
