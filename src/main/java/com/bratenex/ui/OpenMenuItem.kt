/*
 * Menu action that opens live matches for a title exactly equal to "Maçlar", otherwise that item's
 * movie list.
 */
package com.bratenex.ui

class OpenMenuItem(private val item: MenuItem, private val onNavigate: (Screen) -> Unit) : () -> Unit {
    override fun invoke() {
        if (item.title == "Maçlar") {
            onNavigate(Screen.LiveMatches)
        } else {
            onNavigate(Screen.MovieList(item.title, item.url))
        }
    }
}
