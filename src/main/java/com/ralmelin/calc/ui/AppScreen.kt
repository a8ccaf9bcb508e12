/*
 * Three screen choices; CalcUiState starts with activeScreen set to CALCULATOR.
 */
package com.ralmelin.calc.ui

enum class AppScreen { CALCULATOR, HISTORY, SETTINGS }
