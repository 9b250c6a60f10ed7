/*
 * A smoke run that drives the launched app through the compose rule. It prints every text on
 * screen at two points, using a breadth-first walk of the unmerged semantics tree.
 */
package com.bratenex

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start command (README): launches the app as a phone against the server that bratenex.api.url
 * names, prints what the screen shows after the splash, then opens "Filmler" and prints its list.
 * Left out of `mvn test`; run with `mvn test -Dtest=AppLaunch`.
 */
@RunWith(AndroidJUnit4::class)
class AppLaunch {
    @get:Rule val compose = createEmptyComposeRule()

    private fun printScreen(heading: String) {
        // generateSequence yields one list per depth, starting from the root and ending at the
        // first level with no children (ifEmpty gives null). Flattened, that is every node
        // breadth-first; only nodes with Text are kept, and their parts are joined by spaces.
        val texts = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }.flatten()
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }.toList()
        }
        println("== $heading ==\n" + texts.joinToString("\n"))
    }

    @Test
    fun launch() {
        launchApp(touchscreen = true)
        compose.waitForText("Filmler")
        printScreen("Home")
        if (compose.hasText("TAMAM")) compose.onAllNodesWithText("TAMAM").onFirst().performClick() // the announcement
        compose.onAllNodesWithText("Filmler").onFirst().performClick()
        compose.waitUntil(20_000) { !compose.hasText("Yükleniyor") && compose.onAllNodesWithText("Filmler").fetchSemanticsNodes().size == 1 }
        // One extra second lets late content arrive before the idle wait and the print.
        Thread.sleep(1000)
        compose.waitForIdle()
        printScreen("Filmler")
    }
}
