/*
 * Spins the wheel from the home screen's suggestion button, answering the search it triggers from
 * the test API. The tests check that a found film is asked for with its url and source and then
 * played, and that an empty result leaves the wheel on screen with a message.
 */
package com.bratenex

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WheelOfFortuneTest {
    @get:Rule val api = ApiTestServer()
    @get:Rule val compose = createEmptyComposeRule()

    private fun spin() {
        launchApp(touchscreen = true)
        compose.waitForText("FİLM/DİZİ ÖNER")
        compose.onNodeWithText("FİLM/DİZİ ÖNER").performClick()
        compose.waitForText("Şans Çarkı")
        compose.onNodeWithText("Çevir").performClick()
    }

    // Whichever sector the wheel lands on (a category, or "Sana Özel" with no history), it searches.
    @Test
    fun spinPlaysTheFoundFilm() {
        api.on("action=search", """{"status":"success","data":[{"title":"Çark Filmi","url":"film/cark","source":"S"}]}""")
        // The stream url points back at the test server, so a request for /w/cark.mp4 shows the
        // player really loaded it.
        api.on("action=play", """{"status":"success","data":{"stream_url":"${api.url("/w/cark.mp4")}"}}""", delayMillis = 1000)
        spin()
        compose.waitUntil(20_000) { api.requests.any { it.path == "/w/cark.mp4" } }
        // The film's url film/cark is sent URL-encoded as film%2Fcark, together with its source S.
        assertTrue(api.requests.any { (it.path ?: "").contains("action=play&url=film%2Fcark&source=S") })
        compose.waitForText("◀ Geri")
        compose.onNodeWithText("Çark Filmi").assertExists()
    }

    @Test
    fun spinThatFindsNothingSaysSo() {
        api.on("action=search", """{"status":"success","data":[]}""")
        spin()
        compose.waitForText("bulunamadı 😔", 20_000)
        // Çevir still being present means the wheel stays open for another spin.
        compose.onNodeWithText("Çevir").assertExists()
    }
}
