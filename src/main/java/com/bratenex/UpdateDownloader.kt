/*
 * Starts an update download for the URL held in the shared update info. It copies each progress
 * report from the manager into a Compose state, so any composable reading that state follows the
 * download.
 */
package com.bratenex

import androidx.compose.runtime.MutableState
import com.bratenex.data.UpdateInfo
import com.bratenex.utils.UpdateManager

class UpdateDownloader(
    private val updateInfo: MutableState<UpdateInfo?>,
    private val updateManager: UpdateManager,
    private val downloadProgress: MutableState<Int>,
) {
    suspend operator fun invoke() {
        // Without update info or a URL nothing downloads and progress keeps its value.
        val url = updateInfo.value?.updateUrl ?: return
        // Each progress report overwrites the previous value, so the state holds only the latest
        // percentage.
        updateManager.downloadAndInstall(url) { progress ->
            downloadProgress.value = progress
        }
    }
}
