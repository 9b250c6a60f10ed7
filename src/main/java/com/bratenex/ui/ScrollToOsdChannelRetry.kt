/*
 * Snaps the channel list to the current value of osdChannelIndex, the same scroll that
 * scrollToOsdChannelNext performs.
 */
package com.bratenex.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun scrollToOsdChannelRetry(channelListState: LazyListState, osdChannelIndex: MutableState<Int>) {
                                                            channelListState.scrollToItem(osdChannelIndex.value)
                                                        }
