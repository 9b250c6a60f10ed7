/*
 * Snaps the channel list without animation to the index held in the fallback state, reading that
 * value once when the call runs.
 */
package com.bratenex.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun scrollToFallbackChannel(channelListState: LazyListState, currentFallbackIndex: MutableState<Int>) {
                                                    channelListState.scrollToItem(currentFallbackIndex.value)
                                                }
