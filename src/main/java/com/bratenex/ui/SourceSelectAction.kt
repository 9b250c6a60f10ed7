/*
 * Binds one source item to the selection callback so it can be passed as an action that takes no
 * arguments.
 */
package com.bratenex.ui

import com.bratenex.data.VideoSourceItem

private class SourceSelectAction(
    private val onSourceSelected: (VideoSourceItem) -> Unit,
    private val item: VideoSourceItem
) : () -> Unit {

    override fun invoke() {
        onSourceSelected(item)
    }
}
