package com.ralmelin.calc

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.pressBack
import androidx.test.espresso.Espresso.pressBackUnconditionally
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The history and settings screens and system back, run through MainActivity as a user taps.
 */
@RunWith(RobolectricTestRunner::class)
class HistoryAndSettingsTest : AppTest() {
    private fun openHistory() = composeRule.onNodeWithContentDescription("Calculation history").performClick()

    private fun openSettings() = composeRule.onNodeWithContentDescription("Settings").performClick()

    private fun back() = composeRule.onNodeWithContentDescription("Back to calculator").performClick()

    /** Closes the activity and starts a new one, which reads what the last one stored. */
    private fun restart() {
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun historyListsLoadsFavouritesDeletesClearsAndSurvivesARestart() {
        composeRule.tap("1", "+", "1", "=", "2", "×", "3", "=")
        openHistory()
        val newest = composeRule.onNodeWithText("2 × 3").fetchSemanticsNode().boundsInRoot.top
        assertTrue(newest < composeRule.onNodeWithText("1 + 1").fetchSemanticsNode().boundsInRoot.top)
        composeRule.onAllNodesWithContentDescription("Favorite")[0].performClick()
        composeRule.onAllNodesWithContentDescription("Favorite")[0].assertIsOn()

        restart()
        openHistory()
        composeRule.waitFor(hasText("2 × 3"))
        composeRule.onAllNodesWithContentDescription("Favorite")[0].assertIsOn()
        composeRule.onAllNodesWithContentDescription("Favorite")[1].assertIsOff()

        composeRule.tap("1 + 1")
        composeRule.onNode(shown("1 + 1")).assertIsDisplayed()
        composeRule.onNode(shown("2")).assertIsDisplayed()
        openHistory()
        composeRule.tap("6")
        composeRule.tap("5")
        composeRule.onNode(shown("5")).assertIsDisplayed()

        openHistory()
        composeRule.onAllNodesWithContentDescription("Copy result")[1].performClick()
        val clipboard = ApplicationProvider.getApplicationContext<Context>()
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("2", clipboard.primaryClip!!.getItemAt(0).text)
        composeRule.onAllNodesWithContentDescription("Delete")[0].performClick()
        composeRule.onNodeWithText("2 × 3").assertDoesNotExist()
        composeRule.onNodeWithContentDescription("Clear history").performClick()
        composeRule.onNodeWithText("No calculations yet").assertIsDisplayed()

        restart()
        openHistory()
        composeRule.onNodeWithText("No calculations yet").assertIsDisplayed()
    }

    @Test
    fun eachSettingChangesTheCalculatorAndSurvivesARestart() {
        composeRule.tap("1", "2", "3", "4", "+", "1", "=")
        composeRule.onNode(shown("1,235")).assertIsDisplayed()

        openSettings()
        composeRule.onNodeWithText("An App From Example Studio").performScrollTo().assertIsDisplayed()
        composeRule.tap("Scientific mode", "Thousands separator", "Radians (RAD)", "2")
        composeRule.waitFor(hasText("2") and isSelected())
        composeRule.waitFor(hasText("Thousands separator") and isOff())
        composeRule.waitFor(hasText("Scientific mode") and isOn())
        back()
        composeRule.onNodeWithText("RAD").assertIsDisplayed()
        composeRule.tap("1", "2", "3", "4", "+", "1", "=")
        composeRule.onNode(shown("1235.00")).assertIsDisplayed()
        composeRule.tap("1", "÷", "3", "=")
        composeRule.onNode(shown("0.33")).assertIsDisplayed()
        composeRule.tap("sin", "9", "0", "=")
        composeRule.onNode(shown("0.89")).assertIsDisplayed()

        restart()
        composeRule.waitFor(hasText("sin"))
        openSettings()
        composeRule.onNodeWithText("Scientific mode").assertIsOn()
        composeRule.onNodeWithText("Thousands separator").assertIsOff()
        composeRule.onNodeWithText("Haptic feedback").assertIsOn()
        composeRule.onNodeWithText("Radians (RAD)").assertIsSelected()
        composeRule.onNode(hasText("2") and isSelected()).assertIsDisplayed()
    }

    @Test
    fun systemBackReturnsToTheCalculatorAndThenLeaves() {
        openHistory()
        composeRule.onNodeWithText("History").assertIsDisplayed()
        pressBack()
        composeRule.onNodeWithText("Indic Calc").assertIsDisplayed()
        openSettings()
        composeRule.onNodeWithText("Settings").assertIsDisplayed()
        pressBack()
        composeRule.onNodeWithText("Indic Calc").assertIsDisplayed()
        pressBackUnconditionally()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
