/*
 * Drives the home screen in its phone and TV layouts through MainActivity. Each test taps an
 * entry, then checks either for text on the next screen or for a matching request recorded by the
 * ApiTestServer rule. grid and scrollAndClick reach entries that sit below the visible part of the
 * lazy grid or list. Tests that need several starting points close the scenario and launch again,
 * so each check starts from a fresh home screen.
 */
package com.bratenex

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bratenex.data.PreferencesManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    @get:Rule val api = ApiTestServer()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Polls the recorded requests for up to ten seconds until one path contains part, reading a
     * null path as empty. If none does, waitUntil throws and the test fails.
     */
    private fun requested(part: String) = compose.waitUntil(10_000) { api.requests.any { (it.path ?: "").contains(part) } }

    /** The home's grid (phone) or menu list (TV): the first lazy list on screen, before the drawer's. */
    private fun grid() = compose.onAllNodes(hasScrollToIndexAction()).onFirst()

    /** Scrolls the home's grid or list to the node with this text and taps it. */
    private fun scrollAndClick(text: String) {
        // Lazy items off screen are not composed, so the grid is scrolled first; without this,
        // onNodeWithText would find nothing for an entry lower down.
        grid().performScrollToNode(hasText(text))
        // onNodeWithText needs exactly one match, so the text must be unique among the nodes on
        // screen after the scroll.
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun phoneSectionButtonsOpenTheirLists() {
        launchApp(touchscreen = true)
        compose.waitForText("FİLMLER")
        // performScrollToNode fails when no child matches, so these two scrolls also assert that
        // both section buttons exist in the grid.
        grid().performScrollToNode(hasText("CANLI YAYIN"))
        grid().performScrollToNode(hasText("DİZİLER"))
        scrollAndClick("Netflix")
        // The tapped entry's label reaches the server as the q parameter.
        requested("q=Netflix")
    }

    @Test
    fun phoneMaclarOpensLiveMatches() {
        launchApp(touchscreen = true)
        compose.waitForText("FİLMLER")
        scrollAndClick("Maçlar")
        compose.waitForText("Canlı Maçlar")
        requested("action=live_matches")
    }

    @Test
    fun phoneTopBarOpensDrawerWithProfileAndSearch() {
        PreferencesManager(ApplicationProvider.getApplicationContext<Application>()).saveProfile("ilker", "Demir", "ilker@example.com")
        val scenario = launchApp(touchscreen = true)
        compose.waitForText("FİLMLER")
        // The drawer entries are already in the semantics tree but not displayed while the drawer
        // is closed.
        compose.onNodeWithText("İzleme Geçmişi").assertIsNotDisplayed()
        compose.onNodeWithText("☰").performClick()
        // Lets the drawer's opening finish before its entries are checked as displayed.
        compose.waitForIdle()
        compose.onNodeWithText("İzleme Geçmişi").assertIsDisplayed()
        // Locale.ROOT: "i" gives "I", not the Turkish dotted capital.
        compose.onNodeWithText("I").assertIsDisplayed()
        compose.onNodeWithText("ilker Demir").assertIsDisplayed()
        compose.onNodeWithText("ilker@example.com").assertIsDisplayed()
        // Tapping the profile name opens the settings screen, recognised by its auto-start option.
        compose.onNodeWithText("ilker Demir").performClick()
        compose.waitForText("Açılışta Canlı TV'yi başlat")
        // Closing and relaunching makes the search button be tapped from a fresh home screen
        // rather than from settings.
        scenario.close()
        launchApp(touchscreen = true)
        compose.waitForText("FİLMLER")
        compose.onNodeWithText("🔍").performClick()
        compose.waitForText("Aramak istediğiniz kelimeyi yazın.")
    }

    @Test
    fun tvHeaderActionAndMenuRows() {
        // This is a var because each check relaunches the app and replaces the scenario.
        var scenario = launchApp(touchscreen = false)
        compose.waitForText("Filmler")
        compose.onNodeWithText("BRATENEX").assertIsDisplayed()
        compose.onNodeWithText("Filmler").performClick()
        // The TV films row asks the server for category=film.
        requested("category=film")
        scenario.close()
        scenario = launchApp(touchscreen = false)
        compose.waitForText("Filmler")
        // The suggestion row is further down the menu list, so it is reached by scrolling; tapping
        // it opens the wheel screen.
        scrollAndClick("FİLM/DİZİ ÖNER")
        compose.waitForText("Şans Çarkı")
        scenario.close()
        launchApp(touchscreen = false)
        compose.waitForText("Filmler")
        compose.onNodeWithText("Arama").performClick()
        compose.waitForText("Aramak istediğiniz kelimeyi yazın.")
    }
}
