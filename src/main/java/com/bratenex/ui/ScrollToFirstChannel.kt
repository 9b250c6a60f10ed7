/*
 * Snaps the channel list to its first item without animation, suspending until the scroll is
 * applied.
 */
package com.bratenex.ui

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToFirstChannel(channelListState: LazyListState) {
                                                        channelListState.scrollToItem(0)
                                                    }
