/*
 * Lists the style categories that CalcButton switches on.
 */
package com.ralmelin.calc.ui.components

enum class CalcButtonType { NUMBER, OPERATOR, ACTION, EQUALS, FUNCTION }
