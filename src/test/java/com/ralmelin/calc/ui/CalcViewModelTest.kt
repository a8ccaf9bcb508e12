/*
 * Drives CalcViewModel through the same handlers the keys call, then reads the expression and
 * preview from uiState. The type helper maps short ASCII key names to handlers, while the
 * expression shows the display forms "−", "×" and "÷". Each test starts from a new view model with
 * cleared settings.
 */
package com.ralmelin.calc.ui

import androidx.test.core.app.ApplicationProvider
import com.ralmelin.calc.clearStoredSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The input rules that the calculator's keys rest on.
 */
@RunWith(RobolectricTestRunner::class)
class CalcViewModelTest {

    private lateinit var viewModel: CalcViewModel

    private val expression get() = viewModel.uiState.value.expression

    /**
     * A key starting with a digit goes to onNumber. Any name not listed here, such as "asin", "pi"
     * or "fact", goes to onFunction.
     */
    private fun type(vararg keys: String) = keys.forEach { key ->
        when (key) {
            "." -> viewModel.onDecimal()
            "+", "-", "*", "/", "^" -> viewModel.onOperator(key)
            "()" -> viewModel.onSmartParenthesis()
            "%" -> viewModel.onPercentage()
            "±" -> viewModel.onToggleSign()
            "<" -> viewModel.onBackspace()
            "=" -> viewModel.onEquals()
            else -> if (key[0].isDigit()) viewModel.onNumber(key) else viewModel.onFunction(key)
        }
    }

    @Before
    fun setUp() {
        clearStoredSettings()
        viewModel = CalcViewModel(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun operatorsReplaceEachOtherAndOnlyMinusStarts() {
        // An operator on an empty expression is ignored.
        type("+")
        assertEquals("", expression)
        // Here "-" starts a negative number, and then "*" replaces the "+" instead of adding a
        // second operator.
        type("-", "5", "+", "*")
        assertEquals("−5 × ", expression)
        type("^", "2")
        assertEquals("−5^2", expression)
        // The preview treats the leading minus as part of the base: (−5)^2 = 25.
        assertEquals("25", viewModel.uiState.value.previewResult)
    }

    @Test
    fun oneDecimalPointPerNumber() {
        // A "." with no digits before it becomes "0.". The second "." in 0.5 is ignored, and a new
        // number after "+" again starts as "0.".
        type(".", "5", ".", "+", ".")
        assertEquals("0.5 + 0.", expression)
    }

    @Test
    fun smartParenthesisOpensClosesAndMultiplies() {
        type("()", "2", "+", "3", "()")
        assertEquals("(2 + 3)", expression)
        // After ")" the key inserts "× (" before the 4, then closes the open parenthesis.
        type("()", "4", "()")
        assertEquals("(2 + 3) × (4)", expression)
        type("+", "()")
        assertEquals("(2 + 3) × (4) + (", expression)
    }

    @Test
    fun backspaceRemovesOperatorsAndFunctionsAsOneUnit() {
        type("1", "2", "+", "asin", "<")
        assertEquals("12 + ", expression)
        type("<")
        assertEquals("12", expression)
        // After "12", each function adds " × name(". A single backspace removes "ln(" or "sin(",
        // and a further one removes " × ", so three presses end at "12".
        type("ln", "<", "sin", "<", "<")
        assertEquals("12", expression)
    }

    @Test
    fun functionsAndConstantsAfterANumberMultiply() {
        type("2", "pi")
        assertEquals("2 × π", expression)
        // "fact" appends "!" to the closed group instead of opening a call.
        type("+", "3", "sqrt", "4", "()", "fact")
        assertEquals("2 × π + 3 × sqrt(4)!", expression)
    }

    @Test
    fun signToggleNegatesANumberOrWrapsAnExpression() {
        type("5", "±")
        assertEquals("−5", expression)
        type("±")
        assertEquals("5", expression)
        // A sign toggle on an expression with an operator wraps the whole expression; the preview
        // uses the formatter's ASCII "-".
        type("+", "3", "±")
        assertEquals("−(5 + 3)", expression)
        assertEquals("-8", viewModel.uiState.value.previewResult)
    }

    @Test
    fun aDigitAfterAResultStartsAfreshAndAnOperatorContinues() {
        // "=" replaces the expression with its result and marks it evaluated.
        type("2", "+", "3", "=")
        assertEquals("5", expression)
        assertTrue(viewModel.uiState.value.isEvaluated)
        type("*", "2")
        assertEquals("5 × 2", expression)
        // A digit right after a result discards it instead of appending to "10".
        type("=", "7")
        assertEquals("7", expression)
    }

    @Test
    fun aFailedEvaluationKeepsTheExpressionAndTheNextKeyClearsTheError() {
        type("5", "/", "0", "=")
        assertEquals("5 ÷ 0", expression)
        assertEquals("Cannot divide by zero", viewModel.uiState.value.error)
        // Backspace removes the "0", leaving "5 ÷ ". After "2" there is no error, and the preview
        // is 5 ÷ 2 = 2.5.
        type("<", "2")
        assertEquals(null, viewModel.uiState.value.error)
        assertEquals("2.5", viewModel.uiState.value.previewResult)
    }
}
