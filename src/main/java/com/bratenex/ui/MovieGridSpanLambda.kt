/*
 * Turns a span function that needs the movie into a lookup by index, fetching items[index] and
 * passing the scope and index through unchanged.
 */
package com.bratenex.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.bratenex.data.Movie

private class MovieGridSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, Movie) -> GridItemSpan,
    private val items: List<Movie>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, index, items[index])
    }
}
