/*
 * Checks MathEngine.evaluate and MathEngine.formatResult against expected strings. The result
 * helper turns a success into its formatted text and an error into "error: " plus its message, so
 * each case is a single string comparison. By default it evaluates in degrees with precision -1
 * and the thousands separator on. The expressions use the display symbols "×", "÷" and "−", not
 * ASCII operators.
 */
package com.ralmelin.calc.engine

import org.junit.Assert.assertEquals
import org.junit.Test

class MathEngineTest {

    private fun result(expression: String, unit: AngleUnit = AngleUnit.DEG, precision: Int = -1, separator: Boolean = true) =
        when (val result = MathEngine.evaluate(expression, unit, precision, separator)) {
            is EvaluationResult.Success -> result.formatted
            is EvaluationResult.Error -> "error: ${result.message}"
        }

    @Test
    fun precedenceAndAssociativity() {
        assertEquals("14", result("2 + 3 × 4"))
        assertEquals("20", result("(2 + 3) × 4"))
        // Subtraction is left-associative: (8 − 3) − 2 = 3, where right-grouping would give 7.
        assertEquals("3", result("8 − 3 − 2"))
        // Power is right-associative: 3^2 = 9, then 2^9 = 512; grouping to the left would give 8^2
        // = 64.
        assertEquals("512", result("2^3^2"))
    }

    @Test
    fun unaryMinusBindsTighterThanPower() {
        // The minus applies to 2 before the power, giving (−2)^2 = 4, not −4.
        assertEquals("4", result("−2^2"))
        assertEquals("0.125", result("2^−3"))
    }

    @Test
    fun percentDividesTheValueBeforeIt() {
        // The percent turns 10 into 0.1 whatever comes before the "+", so 50 + 0.1 = 50.1.
        assertEquals("50.1", result("50 + 10%"))
        assertEquals("20", result("200 × 10%"))
    }

    @Test
    fun implicitMultiplication() {
        assertEquals("14", result("2(3 + 4)"))
        assertEquals("1", result("2sin(30)"))
        // 2π is 6.28318530717…, which is rounded to ten decimals when the precision is -1.
        assertEquals("6.2831853072", result("2π"))
    }

    @Test
    fun functionsFollowTheAngleUnit() {
        assertEquals("1", result("sin(90)"))
        // In radians, 90 is read as 90 rad, and its sine is about 0.894.
        assertEquals("0.8939966636", result("sin(90)", AngleUnit.RAD))
        assertEquals("0", result("cos(90)"))
        assertEquals("90", result("asin(1)"))
        assertEquals("1.5707963268", result("asin(1)", AngleUnit.RAD))
        assertEquals("45", result("atan(1)"))
        assertEquals("3", result("log(1000)"))
        assertEquals("1", result("ln(e)"))
        assertEquals("4", result("sqrt(16)"))
        assertEquals("-3", result("cbrt(−27)"))
        assertEquals("7", result("abs(−7)"))
    }

    @Test
    fun factorialAndDomainErrors() {
        assertEquals("120", result("5!"))
        assertEquals("12", result("2 × 3!"))
        assertEquals("1", result("0!"))
        assertEquals("error: Factorial requires non-negative integer <= 100", result("2.5!"))
        assertEquals("error: Domain error", result("tan(90)"))
        assertEquals("error: Domain error: asin in [-1, 1]", result("asin(2)"))
        assertEquals("error: Domain error: ln(x) for x > 0", result("ln(0)"))
        assertEquals("error: Domain error: sqrt(x) for x >= 0", result("sqrt(−4)"))
        // A negative base with a fractional exponent has no real result.
        assertEquals("error: Domain error", result("(−8)^0.5"))
        assertEquals("error: Overflow", result("10^400"))
    }

    @Test
    fun syntaxErrorsAndDivisionByZero() {
        assertEquals("error: Cannot divide by zero", result("5 ÷ 0"))
        assertEquals("error: Incomplete expression", result("5 + "))
        assertEquals("error: Mismatched parentheses", result("2 + 3)"))
        assertEquals("error: Unknown function: foo", result("foo(2)"))
        assertEquals("error: Empty expression", result("   "))
    }

    @Test
    fun openParenthesesAreClosedAtTheEnd() {
        assertEquals("5", result("(2 + 3"))
        // Both open parentheses are closed at the end, so sqrt(256) = 16 and sqrt(16) = 4.
        assertEquals("4", result("sqrt(sqrt(256"))
    }

    @Test
    fun formattingByPrecisionSeparatorAndSize() {
        assertEquals("1,234,567", MathEngine.formatResult(1234567.0))
        assertEquals("1234567", MathEngine.formatResult(1234567.0, thousandsSeparator = false))
        assertEquals("1,234.50", MathEngine.formatResult(1234.5, 2))
        assertEquals("1234.50", MathEngine.formatResult(1234.5, 2, false))
        assertEquals("0.3333333333", MathEngine.formatResult(1.0 / 3))
        // With 0 decimals, 2.5 rounds up to 3; half-even rounding would give 2.
        assertEquals("3", MathEngine.formatResult(2.5, 0))
        assertEquals("7.00", MathEngine.formatResult(7.0, 2))
        // A value this large switches to exponent notation even when a precision is given.
        assertEquals("1.5E13", MathEngine.formatResult(1.5e13, 2))
        assertEquals("1.5E-8", MathEngine.formatResult(1.5e-8))
    }
}
