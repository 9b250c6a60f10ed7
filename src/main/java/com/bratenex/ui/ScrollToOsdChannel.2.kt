package com.bratenex.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * Jumps without animation; the index is read once, at call time, so later changes to it are not
 * followed.
 */
suspend fun scrollToOsdChannel(channelListState: LazyListState, osdChannelIndex: MutableState<Int>) {
                                                        channelListState.scrollToItem(osdChannelIndex.value)
                                                    }
