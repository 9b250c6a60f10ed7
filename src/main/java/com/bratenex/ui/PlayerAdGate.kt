/*
 * Decides whether playback may proceed. An active ad blocker stops it with a dialog. Otherwise a
 * rewarded ad is shown, or watching is granted outright when there is no activity.
 */
package com.bratenex.ui

import android.app.Activity

import androidx.compose.runtime.MutableState

import com.bratenex.utils.AdManager

suspend fun checkAdGate(adManager: AdManager, activity: Activity?, showAdBlockerDialog: MutableState<Boolean>, adWatched: MutableState<Boolean>, showAdIncompleteDialog: MutableState<Boolean>) {
    val isBlocked = adManager.isAdBlockerActive()
    // The early return means no ad is requested while the blocker dialog is up.
    if (isBlocked) {
        showAdBlockerDialog.value = true
        return
    }

    // Without an activity no ad can be shown, so adWatched is set directly.
    if (activity != null) {
        // The first callback grants watching. The second receives a flag and shows the incomplete
        // dialog only when that flag is false.
        adManager.showRewardedAd(
            activity,
            { adWatched.value = true },
            { earned -> if (!earned) showAdIncompleteDialog.value = true }
        )
    } else {
        adWatched.value = true
    }
}
