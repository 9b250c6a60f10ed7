/*
 * Maps an index to the key of the source item at that position in items.
 */
package com.bratenex.ui

import com.bratenex.data.VideoSourceItem

private class SourceKeyLambda(
    private val key: (VideoSourceItem) -> Any,
    private val items: List<VideoSourceItem>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
