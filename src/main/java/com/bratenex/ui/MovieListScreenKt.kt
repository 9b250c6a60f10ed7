package com.bratenex.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bratenex.data.VideoSourceItem

/**
 * Lists alternative sources for one title. Picking a row reports that source; a tap on the
 * backdrop or the close button dismisses.
 */
@Composable
fun SourceSelectorDialog(
    movieTitle: String,
    sources: List<VideoSourceItem>,
    isTv: Boolean,
    onSourceSelected: (VideoSourceItem) -> Unit,
    onDismiss: () -> Unit
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The dialog fills the screen because the platform width is off, so this Box draws the dim
        // backdrop, and a tap on it dismisses.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.85f))
                .clickable { onDismiss() },
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .width(if (isTv) 500.dp else 340.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color(0xFF1E293B).copy(alpha = 0.95f))
                    .border(2.dp, Color(0xFFC5A059), RoundedCornerShape(24.dp))
                    .clickable(enabled = false) {}
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "ALTERNATİF KAYNAK SEÇİN",
                    color = Color(0xFFC5A059),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(8.dp))
                // uppercase() ignores locale, so a lowercase i becomes I, not the dotted İ used in
                // the heading.
                Text(
                    text = movieTitle.uppercase(),
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Spacer(Modifier.height(20.dp))
                // Past 300dp the list scrolls. With an empty list, only the heading and the close
                // button show.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 300.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    items(sources) { source ->
                        var isFocused by remember { mutableStateOf(false) }
                        // Scaling does not change layout size, so a focused row draws past its
                        // bounds. On TV the row is 452dp wide (500 minus 2×24 padding), and 1.05
                        // widens it to about 474.6dp, 11.3dp past each side, which stays inside
                        // the 24dp card padding.
                        val buttonScale by animateFloatAsState(
                            targetValue = if (isFocused) 1.05f else 1f,
                            label = "buttonScale"
                        )
                        // onFocusChanged sits before clickable so it sees the focus of the
                        // clickable node that follows it; placed after it, the row would never see
                        // its own focus change.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .scale(buttonScale)
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (isFocused) Color(0xFFC5A059) else Color.White.copy(alpha = 0.08f))
                                .onFocusChanged { isFocused = it.isFocused }
                                .clickable { onSourceSelected(source) }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Text(
                                text = source.name,
                                color = if (isFocused) Color.Black else Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                // Close Button
                var isCloseFocused by remember { mutableStateOf(false) }
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.5f)
                        .height(40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (isCloseFocused) Color.White else Color.Transparent)
                        .border(
                            1.dp,
                            if (isCloseFocused) Color.White else Color.Gray,
                            RoundedCornerShape(10.dp)
                        )
                        .onFocusChanged { isCloseFocused = it.isFocused }
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Kapat",
                        color = if (isCloseFocused) Color.Black else Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
