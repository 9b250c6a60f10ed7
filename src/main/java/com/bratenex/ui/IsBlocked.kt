/*
 * Exposes the ad manager's ad-blocker check as a suspending Boolean.
 */
package com.bratenex.ui

import com.bratenex.utils.AdManager

suspend fun isBlocked(adManager: AdManager): Boolean = adManager.isAdBlockerActive()
