/*
 * Lays out the phone home screen as a header row above a single lazy three-column grid. Full-width
 * grid items hold the wheel button and the section headers; ordinary items are menu buttons. Every
 * menu button navigates through OpenMenuItem with onNavigate, and the wheel button calls onWheel.
 * The menu icon opens the drawer from the caller's coroutine scope.
 */
package com.bratenex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The phone home body: a top bar (drawer, title, search), the wheel button and the film, live and
 * series sections, three buttons a row.
 */
@Composable
fun HomeScreenContent(
    innerPadding: PaddingValues,
    onNavigate: (Screen) -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    goldGradient: Brush,
    filmItems: List<MenuItem>,
    liveItems: List<MenuItem>,
    diziItems: List<MenuItem>,
    onWheel: () -> Unit
) {
    // Rebuilt on each recomposition. It belongs to no section list and always sits first in the
    // grid.
    val wheelItem = MenuItem("FİLM/DİZİ ÖNER", "✨", Color(0xFFF59E0B), isSpecial = true, gradientColors = listOf(Color(0xFFF59E0B), Color(0xFFB45309)))
    Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // openDrawer is launched in the caller's scope instead of being called from the tap
            // handler itself.
            Text("☰", color = Color(0xFFC5A059), fontSize = 24.sp, modifier = Modifier.clickable { scope.launch { openDrawer(drawerState) } }.padding(10.dp))
            // weight(1f) gives the title all the space left between the two icons.
            Text("BRATENEX", style = TextStyle(brush = goldGradient, fontSize = 22.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp, textAlign = TextAlign.Center), modifier = Modifier.weight(1f))
            Text("🔍", fontSize = 22.sp, modifier = Modifier.clickable { onNavigate(Screen.Search) }.padding(10.dp))
        }
        // All sections share one grid, so they scroll together as a single list.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // maxLineSpan equals the column count, 3, so this item fills a whole row and pushes
            // the next item onto a new row.
            item(span = { GridItemSpan(maxLineSpan) }) { GridButton(wheelItem, onWheel) }
            item(span = { GridItemSpan(maxLineSpan) }) { SectionHeader("FİLMLER") }
            // Items flow three per row. For example, 5 film items fill one row of three and one of
            // two, and the next header starts a fresh row.
            items(filmItems) { item -> GridButton(item, OpenMenuItem(item, onNavigate)) }
            item(span = { GridItemSpan(maxLineSpan) }) { SectionHeader("CANLI YAYIN") }
            items(liveItems) { item -> GridButton(item, OpenMenuItem(item, onNavigate)) }
            item(span = { GridItemSpan(maxLineSpan) }) { SectionHeader("DİZİLER") }
            items(diziItems) { item -> GridButton(item, OpenMenuItem(item, onNavigate)) }
        }
    }
}
