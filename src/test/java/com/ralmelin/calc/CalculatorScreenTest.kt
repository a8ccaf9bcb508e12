package com.ralmelin.calc

import android.content.ClipboardManager
import android.content.Context
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The calculator's jobs, run through MainActivity as a user taps.
 */
@RunWith(RobolectricTestRunner::class)
class CalculatorScreenTest : AppTest() {
    private fun assertShown(vararg texts: String) = texts.forEach { composeRule.onNode(shown(it)).assertIsDisplayed() }

    @Test
    fun startsFromTheSplashThemeOnTheCalculator() {
        scenario.onActivity { activity ->
            val info = activity.packageManager.getActivityInfo(activity.componentName, 0)
            assertEquals(R.style.Theme_App_Starting, info.theme)
            // installSplashScreen hands over to Theme.App, whose background is graphite.
            val background = TypedValue()
            activity.theme.resolveAttribute(android.R.attr.windowBackground, background, true)
            assertEquals(activity.getColor(R.color.brand_graphite), background.data)
        }
        assertShown("Indic Calc")
        listOf("AC", "7", "0", "÷", "=").forEach { composeRule.onNodeWithText(it).assertIsDisplayed() }
        listOf("Calculation history", "Settings", "Scientific mode").forEach {
            composeRule.onNodeWithContentDescription(it).assertIsDisplayed()
        }
    }

    @Test
    fun typingShowsALivePreviewAndASecondOperatorReplacesTheFirst() {
        composeRule.tap("1", "2", "+", "3")
        assertShown("12 + 3", "15")
        composeRule.tap("−", "×", "3")
        assertShown("12 + 3 × 3", "21")
    }

    @Test
    fun equalsShowsTheResultStoresItAndKeepsAFailedExpression() {
        composeRule.tap("1", "2", "+", "3", "=")
        assertShown("15")
        composeRule.onNode(hasContentDescription("Calculation history") and hasText("1")).assertIsDisplayed()
        composeRule.tap("5", "÷", "0", "=")
        assertShown("5 ÷ 0", "Cannot divide by zero")
    }

    @Test
    fun parenthesesPercentAndSign() {
        composeRule.tap("( )", "2", "+", "3", "( )", "%")
        assertShown("(2 + 3)%", "0.05")
        composeRule.tap("±")
        assertShown("−((2 + 3)%)", "-0.05")
    }

    @Test
    fun backspaceAndClear() {
        composeRule.tap("1", "2", "+", "4")
        composeRule.onNodeWithContentDescription("Backspace").performClick()
        assertShown("12 + ")
        composeRule.onNodeWithContentDescription("Backspace").performClick()
        assertShown("12")
        composeRule.tap("AC")
        composeRule.onNode(shown("12")).assertDoesNotExist()
    }

    @Test
    fun scientificFunctions() {
        composeRule.onNodeWithContentDescription("Scientific mode").performClick()
        composeRule.waitFor(hasText("sin"))
        composeRule.tap("sin", "9", "0", "=")
        assertShown("1")
        composeRule.tap("5", "x!", "+", "√", "8", "1", "=")
        assertShown("129")
        composeRule.tap("π", "xʸ", "2", "−", "abs", "e", "=")
        assertShown("7.1513225726")
    }

    @Test
    fun modeToggleShowsTheFunctionKeysAndTheUnitToggleChangesThePreview() {
        composeRule.onNodeWithContentDescription("Scientific mode").performClick()
        composeRule.waitFor(hasText("sin"))
        composeRule.tap("sin", "9", "0")
        assertShown("sin(90", "1")
        composeRule.tap("DEG")
        composeRule.waitFor(shown("0.8939966636"))
        composeRule.onNodeWithText("RAD").assertIsDisplayed()
        composeRule.onNodeWithContentDescription("Scientific mode").performClick()
        composeRule.waitFor(hasText("sin"), present = false)
    }

    @Test
    fun copyPutsTheExpressionOnTheClipboardWithADismissibleSnackbar() {
        composeRule.tap("1", "2", "+", "3")
        composeRule.onNodeWithContentDescription("Copy expression").performClick()
        val clipboard = ApplicationProvider.getApplicationContext<Context>()
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("12 + 3", clipboard.primaryClip!!.getItemAt(0).text)
        composeRule.onNodeWithText("Copied \"12 + 3\" to clipboard").assertIsDisplayed()
        composeRule.onNodeWithContentDescription("Dismiss").performClick()
        composeRule.onNodeWithText("Copied \"12 + 3\" to clipboard").assertDoesNotExist()
    }

    private fun setHaptic(on: Boolean) {
        composeRule.onNodeWithContentDescription("Settings").performClick()
        composeRule.tap("Haptic feedback")
        composeRule.waitFor(hasText("Haptic feedback") and if (on) isOn() else isOff())
        composeRule.onNodeWithContentDescription("Back to calculator").performClick()
    }

    @Test
    fun keysTapHapticallyOnlyWhenTheSettingIsOn() {
        lateinit var composeView: View
        scenario.onActivity {
            val content = it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            composeView = content.getChildAt(0)
        }
        setHaptic(false)
        composeRule.tap("5")
        assertEquals(-1, shadowOf(composeView).lastHapticFeedbackPerformed())

        setHaptic(true)
        composeRule.tap("5")
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(composeView).lastHapticFeedbackPerformed())
    }
}
