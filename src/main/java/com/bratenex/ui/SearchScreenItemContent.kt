/*
 * Draws a focusable load-more button as a lazy grid item that, when clicked, calls performSearch
 * for the page after currentPage. The caller owns all search state as MutableState holders and
 * passes them in, so the button and performSearch read and write the same values. isLoadingMore
 * both switches the label between a spinner and a prompt and disables the click. Focus is the only
 * local state, and it changes only colors and border width.
 */
package com.bratenex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bratenex.data.Movie

import kotlinx.coroutines.CoroutineScope

/**
 * Declared on LazyGridItemScope, so it is called from inside a lazy grid's item content, where it
 * sits after the result cells.
 */
@Composable
fun LazyGridItemScope.SearchScreenItemContent(
    isLoadingMore: MutableState<Boolean>,
    currentPage: MutableState<Int>,
    keyboardController: SoftwareKeyboardController?,
    scope: CoroutineScope,
    searchQuery: MutableState<String>,
    isLoading: MutableState<Boolean>,
    isLastPage: MutableState<Boolean>,
    error: MutableState<String?>,
    movies: MutableState<List<Movie>>
) {
    // Held with remember, so focus survives recomposition but resets to false if the item leaves
    // composition and comes back.
    var isFocused by remember { mutableStateOf(false) }
    val buttonHeight = 56.dp
    // Modifier order matters here: clip comes before background so the fill takes the rounded
    // shape, and onFocusChanged sits before clickable so it sees the focus of the clickable's
    // focus target. The page passed is currentPage.value + 1, so with currentPage at 2 a click
    // asks for page 3. The click is disabled while isLoadingMore is true, which stops a second
    // request for the same page.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 40.dp, vertical = 20.dp)
            .height(buttonHeight)
            .clip(RoundedCornerShape(16.dp))
            .background(
                if (isFocused) Color(0xFFC5A059) else Color(0xFF1E293B).copy(alpha = 0.5f)
            )
            .border(
                width = if (isFocused) 3.dp else 1.dp,
                color = if (isFocused) Color.White else Color(0xFFC5A059).copy(alpha = 0.3f),
                shape = RoundedCornerShape(16.dp)
            )
            .onFocusChanged { isFocused = it.isFocused }
            .clickable(
                enabled = !isLoadingMore.value,
                onClick = {
                    performSearch(
                        keyboardController = keyboardController,
                        scope = scope,
                        searchQuery = searchQuery,
                        isLoading = isLoading,
                        isLastPage = isLastPage,
                        isLoadingMore = isLoadingMore,
                        error = error,
                        movies = movies,
                        currentPage = currentPage,
                        page = currentPage.value + 1
                    )
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // Reads the same flag that disables the click, so the spinner label shows exactly when a
        // tap does nothing.
        if (isLoadingMore.value) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                // The spinner turns black when focused so it stays visible against the filled
                // focus background.
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = if (isFocused) Color.Black else Color(0xFFC5A059), strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(12.dp))
                Text("YENİ İÇERİKLER YÜKLENİYOR...", color = if (isFocused) Color.Black else Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            }
        } else {
            // The idle prompt uses the same focus color swap as the loading row, so both read
            // clearly on either background.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                Text("➕", color = if (isFocused) Color.Black else Color(0xFFC5A059), fontSize = 18.sp)
                Spacer(modifier = Modifier.width(12.dp))
                Text("DAHA FAZLA İÇERİK YÜKLE", color = if (isFocused) Color.Black else Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            }
        }
    }
}
