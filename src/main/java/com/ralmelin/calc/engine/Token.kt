/*
 * Immutable token record where precedence defaults to 0 and isRightAssociative to false.
 */
package com.ralmelin.calc.engine

data class Token(
    val type: TokenType,
    val value: String,
    val precedence: Int = 0,
    val isRightAssociative: Boolean = false
)
