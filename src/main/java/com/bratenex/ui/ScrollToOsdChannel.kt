/*
 * Jumps the channel list, without animation, to the on-screen-display channel index.
 */
package com.bratenex.ui

import androidx.compose.runtime.MutableState

suspend fun scrollToOsdChannel(channelListState: androidx.compose.foundation.lazy.LazyListState, osdChannelIndex: MutableState<Int>) {
    channelListState.scrollToItem(osdChannelIndex.value)
}
