/*
 * Snaps the channel list to the index held in osdChannelIndex, read at the moment the call runs.
 */
package com.bratenex.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun scrollToOsdChannelNext(channelListState: LazyListState, osdChannelIndex: MutableState<Int>) {
                                                    channelListState.scrollToItem(osdChannelIndex.value)
                                                }
