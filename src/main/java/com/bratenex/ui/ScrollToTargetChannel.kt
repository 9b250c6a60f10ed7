/*
 * Snaps the channel list without animation to an index the caller gives, suspending until the
 * scroll is applied.
 */
package com.bratenex.ui

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToTargetChannel(channelListState: LazyListState, targetChanIdx: Int) {
                                                channelListState.scrollToItem(targetChanIdx)
                                            }
