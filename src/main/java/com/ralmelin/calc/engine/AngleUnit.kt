/*
 * Enum with exactly two constants, DEG and RAD, and no fields or logic.
 */
package com.ralmelin.calc.engine

enum class AngleUnit { DEG, RAD }
