/*
 * Holds the helpers that every test file uses: launchApp with its record of scenarios, the webView
 * lookup and two text checks on ComposeTestRule. It also tests the app's start-up. These tests
 * cover the splash, the choice between TV and phone layout, the update dialog and its download,
 * the announcement dialog with the stats ping, and the exit confirmation. Server answers are
 * registered before launchApp, because the app requests them while it starts. Robolectric shadows
 * supply the touchscreen feature and capture the installer intent.
 */
package com.bratenex

import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import com.bratenex.data.PreferencesManager
import com.bratenex.utils.UpdateManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The activities launchApp started; ApiTestServer closes them after each test, so no player outlives it. */
val launchedScenarios = mutableListOf<ActivityScenario<MainActivity>>()

/** Starts the app as MainActivity, as a TV (no touchscreen) or as a phone. */
fun launchApp(touchscreen: Boolean): ActivityScenario<MainActivity> {
    // The shared test Application, whose package manager is a Robolectric shadow.
    val app = ApplicationProvider.getApplicationContext<Application>()
    // The touchscreen feature decides which layout opens: without it the TV home with its chevron
    // rows shows, with it the phone home.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, touchscreen)
    // Recording the scenario lets ApiTestServer close it after the test.
    return ActivityScenario.launch(MainActivity::class.java).also { launchedScenarios += it }
}

/** The WebView the activity shows, if any. */
fun ActivityScenario<MainActivity>.webView(): WebView? {
    // Depth-first search: a WebView returns itself, a ViewGroup returns the first match among its
    // children in order, and any other view gives null.
    fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    var found: WebView? = null
    // onActivity runs the block on the main thread before returning, so found is set by the time
    // it is read.
    onActivity { found = find(it.window.decorView) }
    return found
}

/**
 * With substring = true, partial text also counts; the wait times out after ten seconds by
 * default.
 */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * Checks at once without waiting, so a false result can mean the text has not appeared yet.
 */
fun androidx.compose.ui.test.junit4.ComposeTestRule.hasText(text: String) =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val api = ApiTestServer()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun tvStartShowsSplashThenTvHome() {
        launchApp(touchscreen = false)
        // Freezing the Compose clock keeps the splash on screen while BRATENEX is checked; the
        // clock then runs again so the home can load.
        compose.mainClock.autoAdvance = false
        assertTrue(compose.hasText("BRATENEX"))
        compose.mainClock.autoAdvance = true
        compose.waitForText("Filmler")
        assertTrue(compose.hasText("❯")) // the TV menu rows' chevron
    }

    @Test
    fun phoneStartShowsHome() {
        launchApp(touchscreen = true)
        compose.waitForText("Filmler")
        // The phone layout has no chevron rows.
        assertTrue(!compose.hasText("❯"))
    }

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    // Only version_code and is_force vary; the version name is always 2.0, so every dialog shows
    // the same "Yeni Sürüm: 2.0" text.
    private fun update(versionCode: Int, isForce: Boolean = false) =
        """{"version_code":$versionCode,"version_name":"2.0","update_url":"${api.url("/files/update.apk")}","update_message":"Yeni özellikler","is_force":$isForce}"""

    @Test
    fun newerVersionDownloadsAndStartsInstaller() {
        // Version code 2 counts as newer. In updateCheckIsNullUnlessNewer code 1 gives null, so
        // the app's own code is below 2.
        api.on("action=check_update", update(2))
        // A 50,000-byte body serves as the downloaded package.
        api.on("/files/update.apk", "x".repeat(50_000))
        launchApp(touchscreen = true)
        compose.waitForText("Yeni Sürüm: 2.0")
        compose.onNodeWithText("GÜNCELLE").performClick()
        // Idling the main looper runs the work the download posts, until an activity start has
        // been recorded.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The dialog stays and shows the download at 100 percent.
        compose.waitForText("İndiriliyor: %100")
    }

    @Test
    fun failedDownloadLeavesTheDialogToTryAgain() {
        api.on("action=check_update", update(2))
        launchApp(touchscreen = true)
        compose.waitForText("Yeni Sürüm: 2.0")
        repeat(2) { attempt ->
            compose.onNodeWithText("GÜNCELLE").performClick()
            // On attempt 0 this waits for at least one package request and on attempt 1 for at
            // least two, proving that a second tap starts a new download.
            compose.waitUntil(10_000) { api.requests.count { it.path == "/files/update.apk" } > attempt }
            compose.waitForIdle()
        }
        assertFalse(compose.hasText("İndiriliyor"))
        // A failed download starts no installer.
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun forcedUpdateCannotBeDismissed() {
        api.on("action=check_update", update(2, isForce = true))
        launchApp(touchscreen = true)
        compose.waitForText("Yeni Sürüm: 2.0")
        // A forced update offers no Sonra (later) button.
        assertFalse(compose.hasText("Sonra"))
        // Back does not close the forced dialog.
        Espresso.pressBack()
        assertTrue(compose.hasText("Yeni Sürüm: 2.0"))
    }

    @Test
    fun updateCheckIsNullUnlessNewer() = runBlocking {
        val manager = UpdateManager(app)
        api.on("action=check_update", update(1))
        assertNull(manager.checkUpdate())
        // A server error gives null, not an exception.
        api.on("action=check_update", "oops", code = 500)
        assertNull(manager.checkUpdate())
        api.on("action=check_update", update(2))
        assertEquals(2, manager.checkUpdate()?.versionCode)
    }

    private val announcement = """{"status":"success","data":{"title":"Duyuru","message":"Bu akşam yeni filmler"}}"""

    @Test
    fun announcementShowsOnceAndPingIsSent() {
        api.on("action=get_announcement", announcement)
        launchApp(touchscreen = true)
        compose.waitForText("Bu akşam yeni filmler")
        compose.onNodeWithText("TAMAM").performClick()
        assertFalse(compose.hasText("Bu akşam yeni filmler"))
        // The announcement's message text is stored as the last one viewed; this stored value is
        // what suppresses it on the next start.
        assertEquals("Bu akşam yeni filmler", PreferencesManager(app).getLastViewedAnnouncement())
        // The stats ping is sent on start, alongside the announcement.
        compose.waitUntil(5_000) { api.requests.any { it.path!!.startsWith("/stats.php?action=ping") } }
    }

    @Test
    fun viewedAnnouncementDoesNotShowAgain() {
        // The stored text equals the message, so the same announcement counts as seen.
        PreferencesManager(app).saveLastViewedAnnouncement("Bu akşam yeni filmler")
        api.on("action=get_announcement", announcement)
        launchApp(touchscreen = true)
        // Waiting for the stats request ensures start-up has run before the dialog's absence is
        // checked.
        compose.waitUntil(10_000) { api.requests.any { it.path!!.startsWith("/stats.php") } }
        compose.waitForText("Filmler")
        assertFalse(compose.hasText("Bu akşam yeni filmler"))
    }

    @Test
    fun backOnHomeAsksBeforeExit() {
        val scenario = launchApp(touchscreen = true)
        compose.waitForText("Filmler")
        Espresso.pressBack()
        compose.waitForText("Uygulamayı Kapat")
        compose.onNodeWithText("Hayır").performClick()
        assertFalse(compose.hasText("Uygulamayı Kapat"))
        Espresso.pressBack()
        compose.onNodeWithText("Evet").performClick()
        // Confirming with Evet finishes the activity.
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
