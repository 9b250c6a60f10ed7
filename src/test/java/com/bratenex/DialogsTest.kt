/*
 * Robolectric tests that open each drawer dialog on the phone Home and check its effects in three
 * places: the preferences seeded and read through prefs, the requests captured by ApiTestServer,
 * and what the compose tree and the latest toast show. Each test registers its routes first, and
 * any path without a route gets a 404.
 */
package com.bratenex

import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bratenex.data.PreferencesManager
import com.bratenex.data.WatchHistoryItem
import java.net.URLDecoder
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The drawer's dialogs on the phone Home, with the server's answers given here. */
@RunWith(AndroidJUnit4::class)
class DialogsTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val prefs = PreferencesManager(app)

    @get:Rule val server = ApiTestServer()
    @get:Rule val compose = createEmptyComposeRule()

    private fun exists(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Every wait gives up after 10 seconds and fails the test with a timeout.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000, condition)
    private fun waitFor(text: String) = until { exists(text) }
    /**
     * Scrolling is tried and any failure is ignored, since a node outside a scrollable container
     * cannot scroll; the click runs either way.
     */
    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    private fun type(label: String, value: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
    private fun body(action: String): String {
        until { server.requests.any { it.body.peek().readUtf8().contains("action=$action") } }
        return URLDecoder.decode(server.requests.last { it.body.peek().readUtf8().contains("action=$action") }.body.readUtf8(), "UTF-8")
    }

    /** Phone Home → ☰ → a drawer row (the startup checks have run by then). */
    private fun drawer(row: String) {
        // Setting ANDROID_ID to dev-1 is what lets the tests expect device_id=dev-1 in requests.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-1")
        launchApp(touchscreen = true)
        waitFor("☰")
        until { server.requests.any { it.path!!.contains("stats.php") } }
        click("☰")
        click(row)
    }

    @Test fun settingsSavesProfileAutoStartAndClearsHistory() {
        server.on("api.php", """{"status":"success"}""")
        prefs.addToHistory(WatchHistoryItem("Film A", "u"))
        drawer("Kullanıcı")
        click("İzleme geçmişini temizle")
        assertTrue(prefs.getWatchHistory().isEmpty())
        type("Ad", "Ali"); type("Soyad", "Kaya"); type("E-posta", "ali@example.com")
        // onNode needs exactly one match, so the form must hold a single toggleable node.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        click("KAYDET")
        val sent = body("register_email")
        // The decoded body is the failure message, so a miss prints what was sent.
        assertTrue(sent, sent.contains("device_id=dev-1") && sent.contains("email=ali@example.com") && sent.contains("name=Ali"))
        waitFor("Ali Kaya")
        assertTrue(prefs.isAutoStartLiveTv())
    }

    @Test fun watchHistoryListsNewestFirstAndAnEmbedEntryOpensTheWebView() {
        prefs.setPremium(true)
        // Because of the order of these calls, Demir Kapı is the newer entry, and the bounds check
        // below expects it higher on screen.
        prefs.addToHistory(WatchHistoryItem("Gece Treni", server.url("/a.mp4"), position = 90_000))
        prefs.addToHistory(WatchHistoryItem("Demir Kapı", server.url("/embed/7")))
        drawer("İzleme Geçmişi")
        fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("Demir Kapı") < top("Gece Treni"))
        click("Demir Kapı")
        // Both the drawer and the history dialog must be gone before the web view's URL is
        // checked.
        until { !exists("☰") && !exists("🎬 İzleme Geçmişi") }
        until { launchedScenarios.last().webView()?.let { shadowOf(it).lastLoadedUrl } == server.url("/embed/7") }
    }

    @Test fun watchHistoryBinClearsIt() {
        prefs.addToHistory(WatchHistoryItem("Film A", server.url("/a.mp4")))
        drawer("İzleme Geçmişi")
        compose.onNode(hasText("Film A")).assertExists()
        compose.onNode(hasContentDescription("Temizle")).performClick()
        waitFor("Henüz bir şey izlemediniz.")
        assertTrue(prefs.getWatchHistory().isEmpty())
    }

    @Test fun premiumRequestClosesOnSuccessAndStaysOpenOnFailure() {
        // The first send meets a 500 with an empty body. Replacing the route at the same key below
        // makes the second send succeed.
        server.on("api.php", "", 500)
        drawer("Premium Paketler")
        click("PREMİUM TALEBİ OLUŞTUR")
        type("Ad", "Ali"); type("Telefon", "555")
        click("TALEBİ GÖNDER")
        body("submit_request")
        compose.waitForIdle()
        waitFor("TALEBİ GÖNDER") // the spinner gave way: the attempt is over and the form is still open
        server.on("api.php", """{"status":"success"}""")
        click("TALEBİ GÖNDER")
        until { ShadowToast.getTextOfLatestToast() == "Talebiniz başarıyla iletilmiştir." }
        until { !exists("Telefon") }
    }

    @Test fun supportMessagingListsAndSends() {
        // Registered before api.php so that, by route order, it answers any path containing both
        // keys.
        server.on("get_messages", """{"status":"success","data":[{"message":"Merhaba destek"}]}""")
        server.on("api.php", """{"status":"success"}""")
        drawer("İletişim / Destek")
        click("MESAJ GÖNDER")
        waitFor("Merhaba destek")
        assertTrue(server.requests.any { it.path!!.contains("get_messages") && it.path!!.contains("device_id=dev-1") })
        type("Mesajınız", "Yardım")
        click("GÖNDER")
        assertTrue(body("send_message").contains("message=Yardım"))
    }

    @Test fun copyrightReportSendsOnlyWhenFilled() {
        server.on("api.php", """{"status":"success"}""")
        drawer("Yasal Uyarı / Telif")
        click("TELİF HAKKI BİLDİRİMİ")
        // The send button stays disabled until all three fields hold text; a name and content
        // alone are not enough.
        compose.onNodeWithText("BİLDİRİMİ GÖNDER").assertIsNotEnabled()
        type("Ad", "Ali"); type("İçerik", "Film B")
        compose.onNodeWithText("BİLDİRİMİ GÖNDER").assertIsNotEnabled()
        type("Mesaj", "Kaldırın")
        compose.onNodeWithText("BİLDİRİMİ GÖNDER").assertIsEnabled()
        click("BİLDİRİMİ GÖNDER")
        // The content and the message are sent as one text, joined by a newline.
        assertTrue(body("send_message").contains("İçerik: Film B\nMesaj: Kaldırın"))
        until { ShadowToast.getTextOfLatestToast() == "Bildiriminiz başarıyla iletilmiştir." }
        until { !exists("Mesaj") }
    }

    @Test fun announcementsServerInfoAndAbout() {
        // No route is set yet, so any request here gets a 404, and the dialog shows its empty
        // message.
        drawer("Duyurular")
        waitFor("Şu anda duyuru bulunmuyor.")
        click("Kapat")
        // Routes added mid-test apply to the next request, since the dispatcher reads them on each
        // call.
        server.on("get_announcement", """{"status":"success","data":{"title":"Duyuru","message":"Yeni kanallar"}}""")
        server.on("stats.php", """{"status":"success"}""")
        click("Duyurular") // the drawer stays open behind the dialogs
        waitFor("Yeni kanallar")
        click("Kapat")
        click("Sunucu Bilgisi")
        waitFor("Sunucu: Bağlı")
        click("Kapat")
        click("Hakkında")
        waitFor("BRATENEX 1.0")
    }
}
