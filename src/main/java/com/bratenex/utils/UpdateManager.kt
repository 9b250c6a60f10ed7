/*
 * Checks a server for a newer build and installs it. checkUpdate compares the server's version
 * code with the installed one. downloadAndInstall streams the file into the app cache, reports
 * progress, and then starts the system installer through a FileProvider URI.
 */
package com.bratenex.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import com.bratenex.data.NetworkModule
import com.bratenex.data.UpdateInfo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

class UpdateManager(private val context: Context) {

    /** The server's latest version when it is newer than the installed one; otherwise, or on failure, null. */
    suspend fun checkUpdate(): UpdateInfo? = try {
        val info = NetworkModule.apiService.checkUpdate("api.php?action=check_update&api_key=YOUR_API_KEY")
        // The comparison is strictly greater: a server code of 12 against an installed 12 gives
        // null, while 13 gives the info.
        if (info.versionCode > installedVersionCode()) info else null
    } catch (e: Exception) {
        null
    }

    private fun installedVersionCode(): Long {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // From API 28 the long version code is read; older devices expose only the int
        // versionCode, which is widened here.
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= 28) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
    }

    /** Downloads the update reporting 0–100, then hands the file to the package installer; a failed download reports -1. */
    suspend fun downloadAndInstall(url: String, onProgress: (Int) -> Unit) {
        // The file name never changes, so each download overwrites the previous file in cacheDir.
        val file = File(context.cacheDir, "update.apk")
        try {
            withContext(Dispatchers.IO) {
                // execute blocks until the response arrives, which is why this runs on the IO
                // dispatcher; use closes the response even when reading throws.
                NetworkModule.okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code}")
                    val body = response.body ?: throw java.io.IOException("Boş yanıt")
                    val total = body.contentLength()
                    var done = 0L
                    // Starting at -1 makes the first chunk always report, even at 0%. When the
                    // length is unknown (contentLength -1), every report is 0 until the final 100.
                    var reported = -1
                    body.byteStream().use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                done += read
                                // For a total of 10,000,000 bytes, 8,192 bytes read gives 0 and
                                // 102,400 gives 1. Reporting only on change limits the hops to the
                                // main thread to at most 101.
                                val percent = if (total > 0) (done * 100 / total).toInt() else 0
                                if (percent != reported) {
                                    reported = percent
                                    withContext(Dispatchers.Main) { onProgress(percent) }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            onProgress(-1)
            return
        }
        onProgress(100)
        // getUriForFile throws unless a FileProvider with this authority covers the cache
        // directory. It runs after the try, so that failure reaches the caller.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        // NEW_TASK lets a non-Activity context start the installer, and the read grant lets the
        // installer open the content URI.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }
}
