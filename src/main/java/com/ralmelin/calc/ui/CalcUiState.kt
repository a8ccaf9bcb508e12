/*
 * Immutable UI snapshot whose fields all have defaults, so CalcUiState() has an empty expression,
 * no error and no snackbar message.
 */
package com.ralmelin.calc.ui

data class CalcUiState(
    val expression: String = "",
    val previewResult: String = "",
    val error: String? = null,
    val isEvaluated: Boolean = false,
    val activeScreen: AppScreen = AppScreen.CALCULATOR,
    val snackbarMessage: String? = null
)
