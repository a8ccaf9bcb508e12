package com.ralmelin.calc.data

import com.ralmelin.calc.engine.AngleUnit

/**
 * The defaults are the values SettingsRepository falls back to when nothing is stored; a
 * decimalPrecision of -1 means automatic.
 */
data class CalcSettings(
    val isScientific: Boolean = false,
    val angleUnit: AngleUnit = AngleUnit.DEG,
    val hapticFeedback: Boolean = true,
    val thousandsSeparator: Boolean = true,
    val decimalPrecision: Int = -1
)
