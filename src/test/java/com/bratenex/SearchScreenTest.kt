/*
 * Drives the search screen against the local test API. Each test registers canned JSON answers on
 * api, shows the screen (through home or directly in MainActivity) and types a query. It then
 * checks what is drawn, which search requests reached the server, what DataCache keeps and which
 * navigation callbacks fired. page builds the answers, search submits a query and searchRequests
 * picks out search traffic, while calls stands in for real navigation.
 */
package com.bratenex

import androidx.activity.compose.setContent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bratenex.data.DataCache
import com.bratenex.data.NetworkModule
import com.bratenex.ui.SearchScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SearchScreenTest {
    @get:Rule val api = ApiTestServer()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Each navigation callback appends its route name followed by its arguments in order, so one
     * assertEquals checks both the arguments and the order of the calls.
     */
    private val calls = mutableListOf<List<Any?>>()

    /**
     * page("A", "B") gives
     * {"status":"ok","data":[{"title":"A","url":"u/A"},{"title":"B","url":"u/B"}]}. page() gives
     * an empty data list, the answer the tests use to end paging.
     */
    private fun page(vararg titles: String) =
        titles.joinToString(",", "{\"status\":\"ok\",\"data\":[", "]}") { "{\"title\":\"$it\",\"url\":\"u/$it\"}" }

    /** SearchScreen on a phone, hosted in MainActivity, recording where its cards lead. */
    private fun showSearch() {
        // Replaces MainActivity's content with SearchScreen alone, so back does nothing and card
        // taps only land in calls.
        launchApp(touchscreen = true).onActivity {
            it.setContent {
                SearchScreen(
                    onBack = {},
                    onNavigateToPlayer = { url, source, isIframe, headers, isM3u8, title -> calls += listOf("player", url, source, isIframe, headers, isM3u8, title) },
                    onNavigateToEpisodes = { url, source, title -> calls += listOf("episodes", url, source, title) }
                )
            }
        }
    }

    private fun search(query: String) {
        compose.onNode(hasSetTextAction()).performTextInput(query)
        compose.onNodeWithText("Ara").performClick()
    }

    /**
     * Counts only search requests, so other requests made by the app don't change the counts;
     * path!! assumes every recorded request has a path.
     */
    private fun searchRequests() = api.requests.filter { it.path!!.contains("action=search") }

    @Test
    fun searchFromHomeShowsResultsAndKeepsThemOnReturn() {
        // The trailing & keeps "page=1&" from also matching page=10. The action=search entry
        // answers any further search with an empty page.
        api.on("query=matrix&page=1&", page("Matrix"))
        api.on("action=search", page())
        launchApp(touchscreen = true)
        compose.waitForText("Filmler")
        compose.onNodeWithText("🔍").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("matrix")
        // Submits through the keyboard action rather than the Ara button, so this path is covered
        // as well.
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitForText("Matrix")
        assertEquals("matrix", DataCache.lastSearchQuery)
        compose.onNodeWithText("❮").performClick()
        compose.waitForText("Filmler")
        compose.onNodeWithText("🔍").performClick()
        compose.waitForText("Matrix")
    }

    @Test
    fun lastCardLoadsNextPagesAppendingOnlyNewItemsUntilAnEmptyPage() {
        api.on("page=1&", page("A", "B"))
        api.on("page=2&", page("B", "C"))
        api.on("page=3&", page())
        showSearch()
        search("x")
        // Page 1 gives A and B, and page 2 adds only C because B repeats; the empty page 3 ends
        // paging. Waiting for the third request and then for idle lets all three answers land
        // before anything is checked.
        compose.waitUntil(10_000) { searchRequests().size == 3 }
        compose.waitForIdle()
        compose.onNodeWithText("C").assertExists()
        compose.onNodeWithText("B").assertExists() // once: onNodeWithText fails on two
        assertEquals(listOf("A", "B", "C"), DataCache.lastSearchResults.map { it.title })
        // Still three after idle means no fourth page was asked for once an empty page came back.
        assertEquals(3, searchRequests().size)
    }

    @Test
    fun clearEmptiesScreenAndCache() {
        api.on("page=1&", page("A"))
        api.on("action=search", page())
        showSearch()
        search("x")
        // Item A has no featured flag, so its card shows Diziye Git, which signals that the
        // results have been drawn.
        compose.waitForText("Diziye Git")
        compose.onNodeWithText("Temizle").performClick()
        compose.waitForText("Aramak istediğiniz kelimeyi yazın.")
        assertEquals("", DataCache.lastSearchQuery)
        assertTrue(DataCache.lastSearchResults.isEmpty())
    }

    @Test
    fun blankQuerySendsNothing() {
        showSearch()
        search("   ")
        compose.waitForIdle()
        compose.onNodeWithText("Sonuç bulunamadı.").assertExists()
        assertTrue(searchRequests().isEmpty())
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun dpadCentreSearchesAndAFailedFirstPageShowsItsError() {
        // Every search fails, so the very first page fails and its HTTP status has to reach the
        // screen.
        api.on("action=search", "oops", code = 500)
        showSearch()
        compose.onNode(hasSetTextAction()).performTextInput("x")
        compose.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.DirectionCenter) }
        compose.waitForText("HTTP 500")
    }

    @Test
    fun featuredItemOpensPlayerAndSeriesOpensEpisodesWithTitleInTitleSlot() {
        api.on("page=1&", "{\"data\":[{\"title\":\"Inception 2010 - Bilim Kurgu Full İzle\",\"url\":\"//h/f\",\"featured\":true}," +
            "{\"title\":\"Dark\",\"url\":\"//h/s\",\"image\":\"p.jpg\"}]}")
        api.on("action=search", page())
        showSearch()
        search("x")
        compose.waitForText("Filme Git")
        compose.onNodeWithText("Filme Git").performClick()
        compose.onNodeWithText("Diziye Git").performClick()
        // The featured item goes to the player: its //h/f url gains https:, the missing source
        // becomes BİLİNMİYOR, and it opens as an iframe with NetworkModule.authHeaders, not as
        // m3u8. Its title drops the year and Full İzle and puts the genre in brackets. The series
        // goes to the episodes screen with its image in the second slot.
        assertEquals(listOf(
            listOf("player", "https://h/f", "BİLİNMİYOR", true, NetworkModule.authHeaders, false, "Inception (Bilim Kurgu)"),
            listOf("episodes", "https://h/s", "p.jpg", "Dark")
        ), calls)
    }
}
