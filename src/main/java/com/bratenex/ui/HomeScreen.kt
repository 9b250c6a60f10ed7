/*
 * The home screen is a modal navigation drawer around a scaffold, with three lists of MenuItem
 * tiles handed to HomeScreenContent; each tile carries a relative API path. Every dialog's
 * visibility is a remembered boolean. Drawer rows and the wheel button only set a flag, and the
 * matching block below shows that dialog on the next recomposition. The screen is left only
 * through onNavigate, which receives a Screen.Player or Screen.Episodes built from dialog
 * callbacks. DrawerItem, GridButton and SectionHeader are stateless pieces for a drawer row, a
 * menu tile and a gold section divider.
 */
package com.bratenex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratenex.data.PreferencesManager
import com.bratenex.ui.theme.DeepBlack
import com.bratenex.ui.theme.TextWhite

@Composable
fun HomeScreen(onNavigate: (Screen) -> Unit) {
    // Dark gold, light gold, dark gold from top to bottom; the same brush goes to both the drawer
    // sheet and the content, so their gold accents match.
    val goldGradient = Brush.verticalGradient(listOf(Color(0xFFC5A059), Color(0xFFF7E695), Color(0xFFC5A059)))
    
    // Menu items with their API endpoints
    val filmItems = listOf(
        MenuItem("Filmler", "🎬", Color(0xFFE11D48), url = "api.php?action=search&query=&category=film"),
        MenuItem("Bilim Kurgu", "🚀", Color(0xFF8B5CF6), url = "api.php?action=search&query=&category=Bilim+Kurgu"),
        MenuItem("Macera", "🏔️", Color(0xFFF59E0B), url = "api.php?action=search&query=&category=Macera"),
        MenuItem("Korku", "💀", Color(0xFF10B981), url = "api.php?action=search&query=&category=Korku"),
        MenuItem("Aksiyon", "⚡", Color(0xFF3B82F6), url = "api.php?action=search&query=&category=Aksiyon"),
        MenuItem("Animasyon", "✨", Color(0xFFEC4899), url = "api.php?action=search&query=&category=Animasyon")
    )
    
    // Live entries use the action parameter alone or with a lowercase category, while the film
    // entries above send an empty query plus a category, with spaces encoded as '+', as in
    // Bilim+Kurgu.
    val liveItems = listOf(
        MenuItem("Maçlar", "⚽", Color(0xFF10B981), url = "api.php?action=live_matches"),
        MenuItem("Canlı TV", "📺", Color(0xFF3B82F6), url = "api.php?action=live_tv"),
        MenuItem("Sinema", "🎞️", Color(0xFFEF4444), url = "api.php?action=channels&category=sinema"),
        MenuItem("Belgesel", "🌍", Color(0xFF10B981), url = "api.php?action=channels&category=belgesel"),
        MenuItem("Haber", "📰", Color(0xFF3B82F6), url = "api.php?action=channels&category=haber"),
        MenuItem("Çocuk", "🐣", Color(0xFFF97316), url = "api.php?action=channels&category=cocuk")
    )
    
    // This list mixes two request shapes: api.php with cmd and q, and scraper.php with an empty
    // query and category_selection. Anything that reads item.url has to accept both forms.
    val diziItems = listOf(
        MenuItem("Dizi", "📽️", Color(0xFF7C3AED), url = "api.php?cmd=search&q=diziler"),
        MenuItem("Netflix", "N", Color(0xFFE50914), url = "api.php?cmd=search&q=Netflix"),
        MenuItem("Disney+", "D+", Color(0xFF00A3E0), url = "api.php?cmd=search&q=Disney"),
        MenuItem("Prime", "P", Color(0xFF00A8E1), url = "api.php?cmd=search&q=Amazon"),
        MenuItem("HBO Max", "H", Color(0xFF991BFA), url = "api.php?cmd=search&q=HBO"),
        MenuItem("Gain", "G", Color(0xFF10B981), url = "scraper.php?query=&category_selection=Gain"),
        MenuItem("Exxen", "E", Color(0xFFF59E0B), url = "api.php?cmd=search&q=Exxen"),
        MenuItem("Paramount", "P+", Color(0xFF0064FF), url = "api.php?cmd=search&q=Paramount"),
        MenuItem("Tabii", "T", Color(0xFF00E5FF), url = "scraper.php?query=&category_selection=Tabii"),
        MenuItem("TOD", "📡", Color(0xFF00C8FF), url = "scraper.php?query=&category_selection=TOD"),
        MenuItem("Apple TV", "🍎", Color(0xFF9CA3AF), url = "scraper.php?query=&category_selection=AppleTV"),
        MenuItem("BluTV", "B", Color(0xFF2563EB), url = "scraper.php?query=&category_selection=BluTV"),
        MenuItem("beIN Connect", "bC", Color(0xFF1A56DB), url = "scraper.php?query=&category_selection=BeinConnect")
    )

    // Opening or closing a DrawerState is a suspending call, so the drawer state and a
    // composition-bound coroutine scope are both passed on to HomeScreenContent.
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Remembered without keys, so one PreferencesManager instance lives as long as this
    // composition and is shared by the profile, the history and the dialogs that receive it.
    val prefManager = remember { PreferencesManager(context) }
    // Read once on first composition and then only refreshed when the settings dialog is
    // dismissed, so profile changes made elsewhere stay hidden until then.
    var profileData by remember { mutableStateOf(prefManager.getProfile()) }
    // A snapshot-state copy of the stored history; both the settings and history dialogs empty
    // this in-memory list through onClearHistory.
    val watchHistory = remember { prefManager.getWatchHistory().toMutableStateList() }
    
    var showWheelDialog by remember { mutableStateOf(false) }
    var showSettingsDialog by remember { mutableStateOf(false) }
    var showAboutDialog by remember { mutableStateOf(false) }
    var showLegalDialog by remember { mutableStateOf(false) }
    var showServerInfoDialog by remember { mutableStateOf(false) }
    var showAnnouncementsDialog by remember { mutableStateOf(false) }
    var showSupportDialog by remember { mutableStateOf(false) }
    var showPremiumDialog by remember { mutableStateOf(false) }
    var showWatchHistoryDialog by remember { mutableStateOf(false) }
    var showPremiumRequestDialog by remember { mutableStateOf(false) }
    var showSupportMessagingDialog by remember { mutableStateOf(false) }
    var showCopyrightDialog by remember { mutableStateOf(false) }
    
    // The wheel may report isIframe as null, which is treated as false; episode lists opened from
    // here get Screen.Home as the screen to return to.
    if (showWheelDialog) {
        WheelOfFortuneDialog(
            scope = scope,
            onDismiss = { showWheelDialog = false },
            onNavigateToPlayer = { url, source, isIframe, headers, isM3u8, title ->
                onNavigate(Screen.Player(url, source, isIframe = isIframe ?: false, headers = headers, isM3u8 = isM3u8, title = title))
            },
            onNavigateToEpisodes = { url, source, title ->
                onNavigate(Screen.Episodes(url, source, title, Screen.Home))
            }
        )
    }
    if (showSettingsDialog) {
        // The dialog gets prefManager itself; the onClearHistory lambda here only empties the
        // in-memory list.
        SettingsDialog(
            // Reload the profile after the settings dialog closes
            onDismiss = { showSettingsDialog = false; profileData = prefManager.getProfile() },
            prefManager = prefManager,
            onClearHistory = { watchHistory.clear() }
        )
    }
    if (showAboutDialog) {
        AboutDialog(onDismiss = { showAboutDialog = false })
    }
    if (showLegalDialog) {
        LegalDialog(onDismiss = { showLegalDialog = false }, onNavigateToCopyright = { showCopyrightDialog = true })
    }
    if (showCopyrightDialog) {
        CopyrightDialog(onDismiss = { showCopyrightDialog = false })
    }
    if (showServerInfoDialog) {
        ServerInfoDialog(onDismiss = { showServerInfoDialog = false })
    }
    if (showAnnouncementsDialog) {
        AnnouncementsDialog(onDismiss = { showAnnouncementsDialog = false })
    }
    // Support can open either messaging or the premium request form while staying open itself.
    if (showSupportDialog) {
        SupportDialog(
            onDismiss = { showSupportDialog = false },
            onNavigateToMessaging = { showSupportMessagingDialog = true },
            onNavigateToPremiumRequest = { showPremiumRequestDialog = true }
        )
    }
    if (showPremiumDialog) {
        PremiumDialog(onDismiss = { showPremiumDialog = false }, onNavigateToRequest = { showPremiumRequestDialog = true })
    }
    // The premium and support dialogs both set this one flag, so only one request dialog can exist
    // even if both ask for it.
    if (showPremiumRequestDialog) {
        PremiumRequestDialog(onDismiss = { showPremiumRequestDialog = false })
    }
    if (showSupportMessagingDialog) {
        SupportMessagingDialog(onDismiss = { showSupportMessagingDialog = false })
    }
    // Unlike the wheel path, isIframe arrives non-null here, and startPos is forwarded so the
    // player can start from the saved position.
    if (showWatchHistoryDialog) {
        WatchHistoryDialog(
            onDismiss = { showWatchHistoryDialog = false },
            prefManager = prefManager,
            onClearHistory = { watchHistory.clear() },
            onNavigateToPlayer = { url, source, isIframe, headers, isM3u8, title, startPos ->
                onNavigate(Screen.Player(url, source, isIframe = isIframe, headers = headers, isM3u8 = isM3u8, title = title, startPosition = startPos))
            }
        )
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(
                modifier = Modifier.width(320.dp),
                drawerContainerColor = Color(0xFF121212)
            ) {
                // The drawer callbacks are passed by position, so their order must match the
                // parameter order of HomeScreenDrawerSheet. Swapping two of them would open the
                // wrong dialog.
                HomeScreenDrawerSheet(
                    goldGradient,
                    profileData,
                    { showSettingsDialog = true },
                    { showWatchHistoryDialog = true },
                    { showPremiumDialog = true },
                    { showAnnouncementsDialog = true },
                    { showSupportDialog = true },
                    { showLegalDialog = true },
                    { showServerInfoDialog = true },
                    { showAboutDialog = true }
                )
            }
        }
    ) {
        // The scaffold's innerPadding is passed down so the content can inset itself; the last
        // argument is the only way the content opens the wheel dialog.
        Scaffold(
            containerColor = DeepBlack
        ) { innerPadding ->
            HomeScreenContent(
                innerPadding,
                onNavigate,
                scope,
                drawerState,
                goldGradient,
                filmItems,
                liveItems,
                diziItems,
                { showWheelDialog = true }
            )
        }
    }
}

/**
 * Clip comes before clickable, so the ripple stays inside the rounded shape. Padding comes after
 * clickable, so the full 45dp row, padding included, is the touch target.
 */
@Composable
fun DrawerItem(title: String, icon: String, color: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(text = icon, fontSize = 18.sp, color = color)
            Spacer(Modifier.width(15.dp))
            Text(text = title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * The width is not set here, so the caller decides it; height is fixed at 100dp.
 */
@Composable
fun GridButton(item: MenuItem, onClick: () -> Unit) {
    // Special items use their own gradient, others a tint of the item color fading to black
    val brush = if (item.isSpecial && item.gradientColors.isNotEmpty()) {
        // An item marked special but with an empty gradientColors list falls through to the
        // default tint below.
        Brush.linearGradient(item.gradientColors)
    } else {
        Brush.linearGradient(
            colors = listOf(item.color.copy(alpha = 0.15f), Color.Black)
        )
    }

    // Clip runs before background, so the gradient fills only the rounded shape. The border
    // repeats the same 20dp shape, and clickable comes last, so the ripple is clipped too.
    Box(
        modifier = Modifier
            .height(100.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(brush)
            .border(1.dp, item.color.copy(alpha = 0.33f), RoundedCornerShape(20.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // A fixed 42dp square with a faint white backing keeps icons of different widths the
            // same size. This covers emoji as well as one or two letters such as "N" or "bC".
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.06f)),
                contentAlignment = Alignment.Center
            ) {
                Text(text = item.icon, fontSize = 22.sp, color = item.color)
            }
            Spacer(Modifier.height(8.dp))
            // Horizontal padding and centered alignment let a longer title such as "beIN Connect"
            // wrap inside the tile instead of touching its edges.
            Text(
                text = item.title,
                color = TextWhite,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 4.dp)
            )
        }
    }
}

/**
 * The title sits between two lines of equal weight. Whatever width the text leaves is split
 * evenly, which keeps the title centered whatever its length.
 */
@Composable
fun SectionHeader(title: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The left line fades from transparent to translucent gold toward the title, and the
            // right line mirrors it, so both fade out toward the screen edges.
            Box(Modifier.weight(1f).height(1.dp).background(
                Brush.horizontalGradient(listOf(Color.Transparent, Color(0xFFC5A059).copy(alpha=0.4f)))
            ))
            Text(
                text = title,
                color = Color(0xFFC5A059),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp,
                modifier = Modifier.padding(horizontal = 10.dp)
            )
            Box(Modifier.weight(1f).height(1.dp).background(
                Brush.horizontalGradient(listOf(Color(0xFFC5A059).copy(alpha=0.4f), Color.Transparent))
            ))
        }
    }
}
