/*
 * Builds the drawer's scrolling content: a profile header item, then one item holding a gradient
 * section heading and seven labelled rows. Each row forwards to its own dialog callback.
 * goldGradient styles both the header and the heading. profileData and showSettingsDialog are
 * handed straight to ProfileHeaderItem.
 */
package com.bratenex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every row only calls its own show callback and nothing here closes a dialog, so whatever shows
 * each dialog has to reset its flag itself.
 */
@Composable
fun ColumnScope.HomeScreenDrawerSheet(
    goldGradient: Brush,
    profileData: Triple<String, String, String>,
    showSettingsDialog: () -> Unit,
    showWatchHistoryDialog: () -> Unit,
    showPremiumDialog: () -> Unit,
    showAnnouncementsDialog: () -> Unit,
    showSupportDialog: () -> Unit,
    showLegalDialog: () -> Unit,
    showServerInfoDialog: () -> Unit,
    showAboutDialog: () -> Unit
) {
    // Padding comes after fillMaxSize, so the list fills the whole sheet and its content sits 20
    // dp inside every edge.
    LazyColumn(modifier = Modifier.fillMaxSize().padding(20.dp)) {
        item { ProfileHeaderItem(goldGradient, profileData, showSettingsDialog) }

        // The heading and all seven rows share one lazy item, so they are composed together as a
        // single block.
        item {
            Text("UYGULAMA", modifier = Modifier.padding(vertical = 10.dp), style = TextStyle(brush = goldGradient, fontSize = 16.sp, fontWeight = FontWeight.Bold))
            // Each row takes a label, an emoji and an ARGB accent colour, and its lambda calls the
            // matching show callback.
            DrawerItem("İzleme Geçmişi", "🎬", Color(0xFFC5A059)) { showWatchHistoryDialog() }
            DrawerItem("Premium Paketler", "💎", Color(0xFFFFD700)) { showPremiumDialog() }
            DrawerItem("Duyurular", "📢", Color(0xFFF97316)) { showAnnouncementsDialog() }
            DrawerItem("İletişim / Destek", "💬", Color(0xFF00E5FF)) { showSupportDialog() }
            DrawerItem("Yasal Uyarı / Telif", "⚖️", Color(0xFFEF4444)) { showLegalDialog() }
            DrawerItem("Sunucu Bilgisi", "🖥️", Color(0xFF10B981)) { showServerInfoDialog() }
            DrawerItem("Hakkında", "ℹ️", Color(0xFF3B82F6)) { showAboutDialog() }
        }
    }
}
