/*
 * Sealed result type: a value is either Success, holding a Double, a String and an optional
 * BigDecimal, or Error with a message.
 */
package com.ralmelin.calc.engine

import java.math.BigDecimal

sealed class EvaluationResult {
    data class Success(
        val value: Double,
        val formatted: String,
        val rawNumber: BigDecimal? = null
    ) : EvaluationResult()
    data class Error(val message: String) : EvaluationResult()
}
