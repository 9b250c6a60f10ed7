/*
 * Maps a grid index to the content type that contentType gives for the source item at that
 * position in items.
 */
package com.bratenex.ui

import com.bratenex.data.VideoSourceItem

private class SourceContentTypeLambda(
    private val contentType: (VideoSourceItem) -> Any?,
    private val items: List<VideoSourceItem>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
