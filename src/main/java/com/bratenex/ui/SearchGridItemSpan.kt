package com.bratenex.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Span provider for grid items: passes the index and the item at that index to [span].
 */
internal class SearchGridItemSpan(
    private val span: LazyGridItemSpanScope.(index: Int, item: Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(span: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The receiver scope is passed as the first argument, so span runs as an extension on it.
        return this.span.invoke(span, index, this.items[index])
    }
}
