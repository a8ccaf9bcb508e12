/*
 * Twelve token kinds, NUMBER through UNARY_MINUS, used as the type of Token.
 */
package com.ralmelin.calc.engine

enum class TokenType {
    NUMBER, PLUS, MINUS, MULTIPLY, DIVIDE, POWER,
    PERCENT, LPAREN, RPAREN, FUNCTION, CONSTANT, UNARY_MINUS
}
