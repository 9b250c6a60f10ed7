package com.bratenex.ui

import androidx.compose.runtime.MutableState
import com.bratenex.data.Movie
import com.bratenex.data.PreferencesManager

// Read and write helpers for the player's state cells, and the routine that tunes
// the player to a chosen channel.

private fun getCurrentUrl(currentUrl: MutableState<String>): String {
    return currentUrl.value
}

private fun setCurrentUrl(currentUrl: MutableState<String>, s: String) {
    currentUrl.value = s
}

private fun getCurrentSource(currentSource: MutableState<String>): String {
    return currentSource.value
}

private fun setCurrentSource(currentSource: MutableState<String>, s: String) {
    currentSource.value = s
}

private fun getCurrentIdx(currentIdx: MutableState<Int>): Int {
    return currentIdx.value
}

private fun setCurrentIdx(currentIdx: MutableState<Int>, i: Int) {
    currentIdx.value = i
}

private fun getCurrentIsIframe(currentIsIframe: MutableState<Boolean>): Boolean {
    return currentIsIframe.value
}

private fun setCurrentIsIframe(currentIsIframe: MutableState<Boolean>, z: Boolean) {
    currentIsIframe.value = z
}

private fun getCurrentIsM3u8(currentIsM3u8: MutableState<Boolean>): Boolean {
    return currentIsM3u8.value
}

private fun setCurrentIsM3u8(currentIsM3u8: MutableState<Boolean>, z: Boolean) {
    currentIsM3u8.value = z
}

private fun getCurrentHeaders(currentHeaders: MutableState<Map<String, String>?>): Map<String, String>? {
    return currentHeaders.value
}

private fun setCurrentHeaders(currentHeaders: MutableState<Map<String, String>?>, map: Map<String, String>?) {
    currentHeaders.value = map
}

private fun getCurrentDisplayTitle(currentDisplayTitle: MutableState<String>): String {
    return currentDisplayTitle.value
}

private fun setCurrentDisplayTitle(currentDisplayTitle: MutableState<String>, s: String) {
    currentDisplayTitle.value = s
}

private fun getShowAdBlockerDialog(showAdBlockerDialog: MutableState<Boolean>): Boolean {
    return showAdBlockerDialog.value
}

private fun setShowAdBlockerDialog(showAdBlockerDialog: MutableState<Boolean>, z: Boolean) {
    showAdBlockerDialog.value = z
}

private fun getShowAdIncompleteDialog(showAdIncompleteDialog: MutableState<Boolean>): Boolean {
    return showAdIncompleteDialog.value
}

private fun setShowAdIncompleteDialog(showAdIncompleteDialog: MutableState<Boolean>, z: Boolean) {
    showAdIncompleteDialog.value = z
}

private fun getAdWatched(adWatched: MutableState<Boolean>): Boolean {
    return adWatched.value
}

private fun setAdWatched(adWatched: MutableState<Boolean>, z: Boolean) {
    adWatched.value = z
}

private fun getCurrentFallbackIndex(currentFallbackIndex: MutableState<Int>): Int {
    return currentFallbackIndex.value
}

private fun setCurrentFallbackIndex(currentFallbackIndex: MutableState<Int>, i: Int) {
    currentFallbackIndex.value = i
}

private fun getRetryCount(retryCount: MutableState<Int>): Int {
    return retryCount.value
}

private fun setRetryCount(retryCount: MutableState<Int>, i: Int) {
    retryCount.value = i
}

private fun getHasPlayed(hasPlayed: MutableState<Boolean>): Boolean {
    return hasPlayed.value
}

private fun setHasPlayed(hasPlayed: MutableState<Boolean>, z: Boolean) {
    hasPlayed.value = z
}

private fun getLastPlaybackTime(lastPlaybackTime: MutableState<Long>): Long {
    return lastPlaybackTime.value
}

private fun setLastPlaybackTime(lastPlaybackTime: MutableState<Long>, l: Long) {
    lastPlaybackTime.value = l
}

private fun getStatusMessage(statusMessage: MutableState<String?>): String? {
    return statusMessage.value
}

private fun setStatusMessage(statusMessage: MutableState<String?>, s: String?) {
    statusMessage.value = s
}

private fun getShowOsd(showOsd: MutableState<Boolean>): Boolean {
    return showOsd.value
}

private fun setShowOsd(showOsd: MutableState<Boolean>, z: Boolean) {
    showOsd.value = z
}

private fun getOsdFocusColumn(osdFocusColumn: MutableState<Int>): Int {
    return osdFocusColumn.value
}

private fun setOsdFocusColumn(osdFocusColumn: MutableState<Int>, i: Int) {
    osdFocusColumn.value = i
}

private fun getOsdChannelIndex(osdChannelIndex: MutableState<Int>): Int {
    return osdChannelIndex.value
}

private fun setOsdChannelIndex(osdChannelIndex: MutableState<Int>, i: Int) {
    osdChannelIndex.value = i
}

private fun getSelectedCategoryIndex(selectedCategoryIndex: MutableState<Int>): Int {
    return selectedCategoryIndex.value
}

private fun setSelectedCategoryIndex(selectedCategoryIndex: MutableState<Int>, i: Int) {
    selectedCategoryIndex.value = i
}

private fun getChannelNumberInput(channelNumberInput: MutableState<String>): String {
    return channelNumberInput.value
}

private fun setChannelNumberInput(channelNumberInput: MutableState<String>, s: String) {
    channelNumberInput.value = s
}

private fun getShowPlayerControls(showPlayerControls: MutableState<Boolean>): Boolean {
    return showPlayerControls.value
}

private fun setShowPlayerControls(showPlayerControls: MutableState<Boolean>, z: Boolean) {
    showPlayerControls.value = z
}

private fun getControlsInteractionCount(controlsInteractionCount: MutableState<Int>): Int {
    return controlsInteractionCount.value
}

private fun setControlsInteractionCount(controlsInteractionCount: MutableState<Int>, i: Int) {
    controlsInteractionCount.value = i
}

private fun getFavChannelsTrigger(favChannelsTrigger: MutableState<Int>): Int {
    return favChannelsTrigger.value
}

private fun setFavChannelsTrigger(favChannelsTrigger: MutableState<Int>, i: Int) {
    favChannelsTrigger.value = i
}

private fun getCurrentPlaylistIdx(currentPlaylistIdx: MutableState<Int>): Int {
    return currentPlaylistIdx.value
}

private fun setCurrentPlaylistIdx(currentPlaylistIdx: MutableState<Int>, i: Int) {
    currentPlaylistIdx.value = i
}

private fun getShowZappingInfo(showZappingInfo: MutableState<Boolean>): Boolean {
    return showZappingInfo.value
}

private fun setShowZappingInfo(showZappingInfo: MutableState<Boolean>, z: Boolean) {
    showZappingInfo.value = z
}

/**
 * This routine is the single place that switches every player state cell to the channel ch in one
 * pass.
 */
private fun playChannel(playlist: List<Movie>?, prefManager: PreferencesManager, currentPlaylistIdx: MutableState<Int>, currentUrl: MutableState<String>, currentSource: MutableState<String>, currentDisplayTitle: MutableState<String>, currentIsIframe: MutableState<Boolean>, currentIsM3u8: MutableState<Boolean>, currentHeaders: MutableState<Map<String, String>?>, statusMessage: MutableState<String?>, adWatched: MutableState<Boolean>, ch: Movie) {
    val rawUrl = ch.playUrl
    // An empty playUrl returns before any state cell is touched, so the player stays on the
    // current channel.
    if (rawUrl.isEmpty()) return
    // The resolved URL, not rawUrl, drives playback, and the iframe flag comes from the same
    // resolution step.
    val (resolved, resolvedIframe) = resolveStreamUrl(rawUrl)
    if (playlist != null) {
        // indexOf compares by equality and takes the first match, so duplicate entries always map
        // to the earlier one. A channel not found (-1) or a null playlist leaves the previous
        // playlist index unchanged.
        val idx = playlist.indexOf(ch)
        if (idx >= 0) setCurrentPlaylistIdx(currentPlaylistIdx, idx)
    }
    setCurrentUrl(currentUrl, resolved)
    setCurrentSource(currentSource, ch.source)
    setCurrentDisplayTitle(currentDisplayTitle, ch.title)
    setCurrentIsIframe(currentIsIframe, resolvedIframe)
    // This is a plain substring test on the resolved URL, so a match anywhere counts, including
    // the query string: "x?f=a.m3u8" gives true.
    setCurrentIsM3u8(currentIsM3u8, resolved.contains(".m3u8"))
    // The headers are reset to null so that headers from the previous channel are not carried over
    // to this one.
    setCurrentHeaders(currentHeaders, null)
    setStatusMessage(statusMessage, null)
    // Tuning through this routine always sets adWatched to true.
    setAdWatched(adWatched, true)
    // The raw playUrl is stored, not the resolved one. It is written last, and only when the early
    // return did not fire, so an empty URL never overwrites the saved value.
    prefManager.lastLiveTvUrl = rawUrl
}
