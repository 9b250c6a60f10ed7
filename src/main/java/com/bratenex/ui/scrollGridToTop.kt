/*
 * Suspends while the grid animates its scroll back to the first item.
 */
package com.bratenex.ui

private suspend fun scrollGridToTop(gridState: androidx.compose.foundation.lazy.grid.LazyGridState) = gridState.animateScrollToItem(0)
