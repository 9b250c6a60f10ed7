/*
 * Turns a key function that takes the index and the movie into a lookup by index alone over items.
 */
package com.bratenex.ui

import com.bratenex.data.Movie

private class MovieGridKeyLambda(
    private val key: (Int, Movie) -> Any,
    private val items: List<Movie>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
