/*
 * Snaps the channel list to item zero with no animation, the same effect as scrollToFirstChannel.
 */
package com.bratenex.ui

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToFirstChannelRetry(channelListState: LazyListState) {
                                                            channelListState.scrollToItem(0)
                                                        }
