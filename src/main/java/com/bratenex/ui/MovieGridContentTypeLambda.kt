package com.bratenex.ui

import com.bratenex.data.Movie

private class MovieGridContentTypeLambda(
    private val items: List<Movie>
) : (Int) -> Any? {

    // Items have no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here instead of quietly returning null.
        items[index]
        return null
    }
}
