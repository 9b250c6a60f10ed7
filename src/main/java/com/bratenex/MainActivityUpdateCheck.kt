/*
 * Runs a startup sequence that checks for an app update, fetches an announcement, then pings the
 * stats endpoint, writing results into Compose state the UI watches. The steps run one after
 * another in the caller's coroutine, since invoke suspends. The announcement and ping steps each
 * sit in their own try block, so a failure fetching the announcement still lets the ping run.
 */
package com.bratenex

import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.MutableState
import com.bratenex.data.NetworkModule
import com.bratenex.data.PreferencesManager
import com.bratenex.data.UpdateInfo
import com.bratenex.utils.UpdateManager

class MainActivityUpdateCheck(
    private val updateManager: UpdateManager,
    private val prefManager: PreferencesManager,
    private val context: Context,
    private val updateInfo: MutableState<UpdateInfo?>,
    private val showUpdateDialog: MutableState<Boolean>,
    private val announcementInfo: MutableState<Map<String, Any>?>,
    private val showAnnouncementDialog: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val info = updateManager.checkUpdate()
        if (info != null) {
            updateInfo.value = info
            showUpdateDialog.value = true
        }
        try {
            val resp = NetworkModule.apiService.getAnnouncementFromUrl("api.php?action=get_announcement&api_key=YOUR_API_KEY")
            if (resp.status == "success" && resp.data != null) {
                // A null message becomes an empty string, which fails isNotBlank, so no dialog
                // appears; if the stored last-viewed text is "Hi" and the server sends "Hi", the
                // dialog also stays hidden.
                val msg = resp.data["message"]?.toString() ?: ""
                val lastMsg = prefManager.getLastViewedAnnouncement()
                if (msg.isNotBlank() && msg != lastMsg) {
                    announcementInfo.value = resp.data
                    showAnnouncementDialog.value = true
                }
            }
        } catch (e: Exception) {}
        try {
            // The device's ANDROID_ID goes into the ping query so the server can tell devices
            // apart.
            val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            NetworkModule.apiService.getUserStatsFromUrl("stats.php?action=ping&api_key=YOUR_API_KEY&device_id=$deviceId")
        } catch (e: Exception) {}
    }
}
