/*
 * Wraps two ad steps: a DNS lookup of the ad host on the IO dispatcher that reports whether a
 * blocker answers it, and a rewarded-ad call that reports its outcome through two callbacks.
 */
package com.bratenex.utils

import android.app.Activity
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AdManager {
    /**
     * An ad blocker answers the ad host with a local or empty address (127.0.0.1, 0.0.0.0, ::).
     * No answer at all (offline, unknown host) is not taken as a blocker.
     */
    suspend fun isAdBlockerActive(): Boolean = withContext(Dispatchers.IO) {
        try {
            // The bratenex.ad.host system property, when set, replaces the default host.
            val addresses = InetAddress.getAllByName(System.getProperty("bratenex.ad.host") ?: "googleads.g.doubleclick.net")
            // An empty address array also counts as blocked.
            addresses.isEmpty() || addresses.any { it.isLoopbackAddress || it.isAnyLocalAddress }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * STAND-IN: no ad SDK is served to this build, so no ad is shown; the ad is reported as watched
     * to the end (reward first, then the dismissal with earned = true).
     */
    fun showRewardedAd(activity: Activity, onUserEarnedReward: () -> Unit, onAdDismissedOrFailed: (Boolean) -> Unit) {
        onUserEarnedReward()
        onAdDismissedOrFailed(true)
    }
}
