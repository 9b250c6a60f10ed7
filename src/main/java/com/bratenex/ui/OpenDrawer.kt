package com.bratenex.ui

import androidx.compose.material3.DrawerState

/**
 * Yan paneli açmak için yardımcı suspend fonksiyon.
 */
suspend fun openDrawer(drawerState: DrawerState) {
    // Suspends until the open animation ends, so it must run from a coroutine rather than directly
    // during composition.
    drawerState.open()
}
