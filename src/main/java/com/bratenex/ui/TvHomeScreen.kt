/*
 * Builds the TV home screen: a left sidebar of account and info entries, plus a scrolling column
 * of category and channel buttons. Each dialog has its own remembered Boolean flag. A sidebar
 * entry sets its flag to true, the dialog is composed only while the flag is true, and its
 * onDismiss sets it back to false. Menu buttons call onNavigate with their Screen, or fall back to
 * opening the wheel dialog when they carry none. SidebarItemSimple and TvHtmlButton each track
 * their own focus to scale and recolour themselves, while the sidebar widens whenever focus is
 * anywhere inside it.
 */
package com.bratenex.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratenex.data.PreferencesManager
import java.util.Locale

@Composable
fun TvHomeScreen(
    onNavigate: (Screen) -> Unit,
    onExitRequest: () -> Unit = {}
) {
    // Driven by the sidebar Column's onFocusChanged using hasFocus, so it stays true while any
    // child entry has focus, not only the Column itself.
    var isSidebarExpanded by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so one PreferencesManager instance survives recomposition and is shared by
    // SettingsDialog and WatchHistoryDialog.
    val prefManager = remember { PreferencesManager(context) }
    // Read only once, when this composable first enters composition; remember has no key, so later
    // edits made through SettingsDialog are not re-read while the screen stays composed.
    val profileData = remember { prefManager.getProfile() }
    var showSettingsDialog by remember { mutableStateOf(false) }
    var showAboutDialog by remember { mutableStateOf(false) }
    var showLegalDialog by remember { mutableStateOf(false) }
    var showServerInfoDialog by remember { mutableStateOf(false) }
    var showAnnouncementsDialog by remember { mutableStateOf(false) }
    var showSupportDialog by remember { mutableStateOf(false) }
    var showPremiumDialog by remember { mutableStateOf(false) }
    var showWatchHistoryDialog by remember { mutableStateOf(false) }
    // This flag can be raised from two places, SupportDialog's and PremiumDialog's
    // onNavigateToRequest callbacks, and both lead to the same PremiumRequestDialog.
    var showPremiumRequestDialog by remember { mutableStateOf(false) }
    
    var showSupportMessagingDialog by remember { mutableStateOf(false) }
    var showCopyrightDialog by remember { mutableStateOf(false) }
    var showWheelDialog by remember { mutableStateOf(false) }

    if (showSettingsDialog) SettingsDialog(onDismiss = { showSettingsDialog = false }, prefManager = prefManager)
    if (showAboutDialog) AboutDialog(onDismiss = { showAboutDialog = false })
    if (showLegalDialog) LegalDialog(
        onDismiss = { showLegalDialog = false }, 
        onNavigateToCopyright = { showCopyrightDialog = true }
    )
    // Telifhaklari ayri pencere
    if (showCopyrightDialog) CopyrightDialog(onDismiss = { showCopyrightDialog = false })
    
    if (showServerInfoDialog) ServerInfoDialog(onDismiss = { showServerInfoDialog = false })
    if (showAnnouncementsDialog) AnnouncementsDialog(onDismiss = { showAnnouncementsDialog = false })
    
    if (showSupportDialog) SupportDialog(
        onDismiss = { showSupportDialog = false },
        onNavigateToMessaging = { showSupportMessagingDialog = true },
        onNavigateToPremiumRequest = { showPremiumRequestDialog = true }
    )
    
    if (showPremiumDialog) PremiumDialog(
        onDismiss = { showPremiumDialog = false },
        onNavigateToRequest = { showPremiumRequestDialog = true }
    )
    
    if (showPremiumRequestDialog) PremiumRequestDialog(onDismiss = { showPremiumRequestDialog = false })
    
    if (showSupportMessagingDialog) SupportMessagingDialog(onDismiss = { showSupportMessagingDialog = false })
    
    // The history callback supplies seven values; they are placed into Screen.Player's positional
    // arguments, with null or 0 filling the slots this path does not provide and startPosition
    // passed last.
    if (showWatchHistoryDialog) WatchHistoryDialog(
        onDismiss = { showWatchHistoryDialog = false },
        prefManager = prefManager,
        onNavigateToPlayer = { url, source, isIframe, headers, isM3u8, title, startPosition ->
            onNavigate(Screen.Player(url, source, isIframe, null, null, 0, headers, isM3u8, title, null, null, 0, startPosition))
        }
    )

    // Here isIframe may be null and is turned into false before building Screen.Player. The
    // episodes route passes Screen.Home as the fourth argument of Screen.Episodes.
    if (showWheelDialog) WheelOfFortuneDialog(
        isTv = true,
        scope = scope,
        onDismiss = { showWheelDialog = false },
        onNavigateToPlayer = { url, source, isIframe, headers, isM3u8, title ->
            onNavigate(Screen.Player(url, source, isIframe ?: false, null, null, 0, headers, isM3u8, title))
        },
        onNavigateToEpisodes = { url, source, title ->
            onNavigate(Screen.Episodes(url, source, title, Screen.Home))
        }
    )

    // Intercepts back on every press while this screen is composed and only forwards it; with the
    // default onExitRequest of {}, back does nothing here.
    BackHandler { onExitRequest() }

    // Local vals created on each recomposition; the gradient runs gold, light gold, gold from top
    // to bottom.
    val GoldColor = Color(0xFFC5A059)
    val GoldGradient = Brush.verticalGradient(listOf(Color(0xFFC5A059), Color(0xFFF7E695), Color(0xFFC5A059)))
    
    // Rebuilt on every recomposition because it is not remembered. Titles double as LazyColumn
    // keys, so every title must stay unique or the list fails with a duplicate key. Entries with
    // isAction = true are drawn with their gradientColors. The "FİLM/DİZİ ÖNER" entry has a null
    // screen, so clicking it runs the wheel callback instead of navigating.
    val menuItems = listOf(
        TvMenuItem("Filmler", "🎬", Color(0xFFE11D48), Screen.MovieList("Filmler", "api.php?action=search&query=&category=film")),
        TvMenuItem("Aksiyon", "⚡", Color(0xFF3B82F6), Screen.MovieList("Aksiyon", "api.php?action=search&query=&category=Aksiyon")),
        TvMenuItem("Bilim Kurgu", "🚀", Color(0xFF8B5CF6), Screen.MovieList("Bilim Kurgu", "api.php?action=search&query=&category=Bilim+Kurgu")),
        TvMenuItem("Macera", "🏔️", Color(0xFFF59E0B), Screen.MovieList("Macera", "api.php?action=search&query=&category=Macera")),
        TvMenuItem("Korku", "💀", Color(0xFF10B981), Screen.MovieList("Korku", "api.php?action=search&query=&category=Korku")),
        TvMenuItem("Animasyon", "✨", Color(0xFFEC4899), Screen.MovieList("Animasyon", "api.php?action=search&query=&category=Animasyon")),
        
        TvMenuItem("CANLI MAÇLARI İZLE", "⚽", Color(0xFF10B981), Screen.LiveMatches, isAction = true, gradientColors = listOf(Color(0xFF10B981), Color(0xFF065F46))),
        TvMenuItem("CANLI TV İZLE", "📺", Color(0xFF3B82F6), Screen.MovieList("Canlı TV", "api.php?action=live_tv"), isAction = true, gradientColors = listOf(Color(0xFF3B82F6), Color(0xFF1E40AF))),
        TvMenuItem("FİLM/DİZİ ÖNER", "✨", Color(0xFFF59E0B), null, isAction = true, gradientColors = listOf(Color(0xFFF59E0B), Color(0xFFB45309))),
        
        TvMenuItem("Sinema Kanalları", "🎞️", Color(0xFFEF4444), Screen.MovieList("Sinema Kanalları", "api.php?action=channels&category=sinema")),
        TvMenuItem("Çizgi Film", "🐣", Color(0xFFF97316), Screen.MovieList("Çizgi Film", "api.php?action=channels&category=cocuk")),
        TvMenuItem("Belgesel Kanalları", "🌍", Color(0xFF10B981), Screen.MovieList("Belgesel Kanalları", "api.php?action=channels&category=belgesel")),
        TvMenuItem("Haber Kanalları", "📰", Color(0xFF3B82F6), Screen.MovieList("Haber Kanalları", "api.php?action=channels&category=haber")),
        
        TvMenuItem("Dizi", "📽️", Color(0xFF7C3AED), Screen.MovieList("Diziler", "api.php?cmd=search&q=diziler")),
        TvMenuItem("Netflix", "N", Color(0xFFE50914), Screen.MovieList("Netflix", "api.php?cmd=search&q=Netflix")),
        TvMenuItem("Disney+", "D+", Color(0xFF00A3E0), Screen.MovieList("Disney+", "api.php?cmd=search&q=Disney")),
        TvMenuItem("Prime Video", "P", Color(0xFF00A8E1), Screen.MovieList("Prime Video", "api.php?cmd=search&q=Amazon")),
        TvMenuItem("HBO Max", "H", Color(0xFF991BFA), Screen.MovieList("HBO Max", "api.php?cmd=search&q=HBO")),
        TvMenuItem("Gain", "G", Color(0xFF10B981), Screen.MovieList("Gain", "scraper.php?query=&category_selection=Gain")),
        TvMenuItem("Exxen", "★", Color(0xFFF59E0B), Screen.MovieList("Exxen", "api.php?cmd=search&q=Exxen")),
        TvMenuItem("Paramount", "P", Color(0xFF0064FF), Screen.MovieList("Paramount", "api.php?cmd=search&q=Paramount")),
        TvMenuItem("Tabii", "T", Color(0xFF00E5FF), Screen.MovieList("Tabii", "scraper.php?query=&category_selection=Tabii")),
        TvMenuItem("TOD", "📡", Color(0xFF00C8FF), Screen.MovieList("TOD", "scraper.php?query=&category_selection=TOD")),
        TvMenuItem("Apple TV", "🍎", Color(0xFF9CA3AF), Screen.MovieList("Apple TV", "scraper.php?query=&category_selection=AppleTV")),
        TvMenuItem("BluTV", "B", Color(0xFF2563EB), Screen.MovieList("BluTV", "scraper.php?query=&category_selection=BluTV")),
        TvMenuItem("beIN Connect", "bC", Color(0xFF1A56DB), Screen.MovieList("beIN Connect", "scraper.php?query=&category_selection=BeinConnect"))
    )

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF06090F)), contentAlignment = Alignment.TopStart) {
        Row(modifier = Modifier.fillMaxSize()) {

            // Switches instantly between 70.dp and 300.dp; there is no width animation, only the
            // per-item scale animations.
            val sidebarWidth = if (isSidebarExpanded) 300.dp else 70.dp
            // onFocusChanged sits before verticalScroll, so it observes focus for the whole
            // scrolling content. The padding is applied inside the scroll, so it scrolls with the
            // entries.
            Column(
                modifier = Modifier.width(sidebarWidth).fillMaxHeight().background(Color.Black.copy(0.6f))
                    .onFocusChanged { isSidebarExpanded = it.hasFocus }
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 30.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("K", color = GoldColor, fontSize = 28.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(40.dp))
                // The account card is only composed while the sidebar is expanded, so focusing the
                // sidebar also makes the card appear above the entries.
                if (isSidebarExpanded) {
                    Text("HESABIM", color = GoldColor, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 10.dp))
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 15.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White.copy(0.05f))
                            .padding(12.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            Box(modifier = Modifier.size(40.dp).clip(CircleShape).background(GoldColor), contentAlignment = Alignment.Center) {
                                // The avatar letter is the first character of profileData.first,
                                // uppercased with Locale.ROOT so the device locale does not change
                                // the result; "ali" gives "A", and an empty first value gives "U".
                                Text(if (profileData.first.isNotEmpty()) profileData.first.take(1).uppercase(Locale.ROOT) else "U", color = Color.Black, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(horizontalAlignment = Alignment.Start) {
                                // The display name depends only on first being non-empty: an empty
                                // first shows "Kullanıcı" even when second has text.
                                Text(if (profileData.first.isNotEmpty()) "${profileData.first} ${profileData.second}" else "Kullanıcı", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                // This label is fixed text and is shown for every profile.
                                Text("Premium Üye", color = Color.Gray, fontSize = 10.sp)
                            }
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                }
                // Each entry only raises its dialog flag; the dialog itself is composed at the top
                // of TvHomeScreen on the next recomposition.
                SidebarItemSimple("👤", "Profil / Ayarlar", isSidebarExpanded,   onClick = { showSettingsDialog = true })
                SidebarItemSimple("🎬", "İzleme Geçmişi", isSidebarExpanded,   onClick = { showWatchHistoryDialog = true })
                SidebarItemSimple("💎", "Premium Paketler", isSidebarExpanded,   onClick = { showPremiumDialog = true })
                SidebarItemSimple("📢", "Duyurular", isSidebarExpanded,   onClick = { showAnnouncementsDialog = true })
                SidebarItemSimple("💬", "İletişim / Destek", isSidebarExpanded,   onClick = { showSupportDialog = true })
                SidebarItemSimple("⚖️", "Yasal Uyarı", isSidebarExpanded,   onClick = { showLegalDialog = true })
                SidebarItemSimple("🖥️", "Sunucu Bilgisi", isSidebarExpanded,   onClick = { showServerInfoDialog = true })
                SidebarItemSimple("ℹ️", "Hakkında", isSidebarExpanded,   onClick = { showAboutDialog = true })
                
                Spacer(Modifier.height(20.dp))
                // Unlike the entries above, Search leaves this screen through onNavigate instead
                // of opening a dialog.
                SidebarItemSimple("🔍", "Arama", isSidebarExpanded, onClick = { onNavigate(Screen.Search) })
            }

            // weight(1f) gives the list all the width left after the sidebar, so it shrinks by
            // 230.dp when the sidebar expands.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxHeight().padding(horizontal = 60.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                item { HeaderBanner(GoldGradient) }
                item { HeaderActions(onNavigate) }
                // Each button gets the same wheel-opening callback, but TvHtmlButton only calls it
                // when the item's action is null.
                items(menuItems, key = { it.title }) { item ->
                    // Only items without a screen fall back to onClick, which opens the wheel
                    TvHtmlButton(item, onNavigate, onClick = { showWheelDialog = true })
                }
                item { Spacer(Modifier.height(40.dp)) }
            }
        }
    }
}

/**
 * Renders one sidebar entry: the icon only while the sidebar is collapsed, and icon plus label
 * while it is expanded. Focus turns the background gold, the text black, adds a 3.dp translucent
 * white border and scales the row to 1.05. With a null onClick, clickable is disabled, so the row
 * is not focusable and never shows the focus style.
 */
@Composable
fun SidebarItemSimple(icon: String, label: String, isExpanded: Boolean, onClick: (() -> Unit)? = null) {
    val GoldColor = Color(0xFFC5A059)
    var isFocused by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(if (isFocused) 1.05f else 1.0f)
    
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .scale(scale)
            .padding(horizontal = 10.dp)
            .clip(RoundedCornerShape(12.dp))
            .onFocusChanged { isFocused = it.isFocused }
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .background(if (isFocused) GoldColor else Color.Transparent)
            .border(
                width = if (isFocused) 3.dp else 0.dp,
                color = if (isFocused) Color.White.copy(alpha = 0.3f) else Color.Transparent,
                shape = RoundedCornerShape(12.dp)
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = if (isExpanded) Arrangement.Start else Arrangement.Center
    ) {
        Text(icon, color = if (isFocused) Color.Black else Color.White, fontSize = 22.sp, modifier = Modifier.padding(horizontal = 15.dp))
        if (isExpanded) Text(label, color = if (isFocused) Color.Black else Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Renders one menu button. Action items are 85.dp tall, filled with their gradientColors and show
 * a centred title. Other items are 70.dp tall, on translucent white that rises from 0.03 to 0.15
 * alpha on focus, with a tinted icon box and a chevron. Focus also scales the button to 1.02 and
 * swaps the border to 3.dp gold.
 */
@Composable
fun TvHtmlButton(item: TvMenuItem, onNavigate: (Screen) -> Unit, onClick: () -> Unit = {}) {
    var isFocused by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(if (isFocused) 1.02f else 1.0f)
    // Null for non-action items, so gradientColors is read only when isAction is true.
    val bgBrush = if (item.isAction) Brush.linearGradient(item.gradientColors) else null

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (item.isAction) 85.dp else 70.dp)
            .scale(scale)
            .clip(RoundedCornerShape(20.dp))
            .onFocusChanged { isFocused = it.isFocused }
            .then(if (bgBrush != null) Modifier.background(bgBrush) else Modifier.background(Color.White.copy(if (isFocused) 0.15f else 0.03f)))
            .border(width = if (isFocused) 3.dp else 2.dp, color = if (isFocused) Color(0xFFC5A059) else Color.White.copy(0.07f), shape = RoundedCornerShape(20.dp))
            .clickable { item.action?.let { onNavigate(it) } ?: onClick() },
        contentAlignment = Alignment.CenterStart
    ) {
        Row(modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            if (!item.isAction) {
                Box(modifier = Modifier.size(45.dp).clip(RoundedCornerShape(12.dp)).background(item.color.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
                    Text(item.icon, color = item.color, fontSize = 22.sp)
                }
                Spacer(Modifier.width(20.dp))
            }
            // weight(1f) lets the title take the remaining row width, which pushes the chevron to
            // the right edge on non-action items.
            Text(item.title, color = Color.White, fontSize = if (item.isAction) 22.sp else 20.sp, fontWeight = FontWeight.Bold, textAlign = if (item.isAction) TextAlign.Center else TextAlign.Start, modifier = Modifier.weight(1f))
            if (!item.isAction) Text("❯", color = Color.White.copy(0.2f), fontSize = 18.sp)
        }
    }
}
