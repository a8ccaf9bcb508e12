/*
 * Turns calculator key presses into an expression string, shows a live preview of its value, and
 * holds the evaluated result, all in one `CalcUiState` flow. Each key handler reads the current
 * state, builds the next expression and passes it to `updateExpression`. That method clears any
 * error, records whether the text is a finished result, and calls `recalculatePreview` to run
 * `MathEngine.evaluate` with the current settings. `onEquals` evaluates in full, records a history
 * entry and replaces the expression with the formatted result, setting `isEvaluated` so the next
 * digit starts fresh. Settings changes are written inside coroutines, and the preview is then
 * recomputed with the new value passed in explicitly.
 */
package com.ralmelin.calc.ui

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralmelin.calc.data.CalcSettings
import com.ralmelin.calc.data.HistoryItem
import com.ralmelin.calc.data.HistoryRepository
import com.ralmelin.calc.data.SettingsRepository
import com.ralmelin.calc.engine.AngleUnit
import com.ralmelin.calc.engine.EvaluationResult
import com.ralmelin.calc.engine.MathEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CalcViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Receives `viewModelScope`, so any coroutines it launches in that scope are cancelled when
     * this ViewModel is cleared.
     */
    private val historyRepository = HistoryRepository(application, viewModelScope)
    private val settingsRepository = SettingsRepository(application)

    val historyList: StateFlow<List<HistoryItem>> = historyRepository.history

    /**
     * Eager sharing starts collecting at once, so `settings.value` can be read synchronously by
     * `onEquals` and `recalculatePreview` even before the UI subscribes. Until the first stored
     * value arrives it holds the defaults of `CalcSettings()`.
     */
    val settings = settingsRepository.settingsFlow.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        CalcSettings()
    )

    /**
     * Every handler replaces this value with a `copy`, so fields a handler does not name, such as
     * `activeScreen` or `snackbarMessage`, carry over unchanged.
     */
    private val _uiState = MutableStateFlow(CalcUiState())
    val uiState = _uiState.asStateFlow()

    fun navigateTo(screen: AppScreen) {
        _uiState.value = _uiState.value.copy(activeScreen = screen)
    }

    // Returns true if the event was handled / intercepted, false if the
    // system back press should be passed to the OS (i.e. exit the app).
    fun onBackPress(): Boolean {
        if (_uiState.value.activeScreen != AppScreen.CALCULATOR) {
            _uiState.value = _uiState.value.copy(activeScreen = AppScreen.CALCULATOR)
            return true // Intercept: returning to the Calculator root screen.
        }
        return false // Let the OS handle the press and exit / minimize the app.
    }

    fun onNumber(digit: String) {
        val state = _uiState.value
        // After a result is shown, a digit replaces it rather than extending it: a result "12"
        // followed by "3" gives "3", not "123".
        val newExpr = if (state.isEvaluated) {
            digit
        } else {
            state.expression + digit
        }
        updateExpression(newExpr, false)
    }

    fun onDecimal() {
        val state = _uiState.value
        var currentExpr = if (state.isEvaluated) "" else state.expression

        // Check if last number already contains a decimal point
        val lastNumStart = currentExpr.indexOfLast { !it.isDigit() && it != '.' }.let { if (it == -1) 0 else it + 1 }
        val lastNum = currentExpr.substring(lastNumStart)
        if (lastNum.contains('.')) return // Prevent double decimal

        // A point with no digits before it gets a leading zero: "12 + " becomes "12 + 0.".
        currentExpr = if (lastNum.isEmpty()) "${currentExpr}0." else "${currentExpr}."
        updateExpression(currentExpr, false)
    }

    fun onOperator(op: String) {
        val state = _uiState.value
        val currentExpr = state.expression
        // Binary operators are stored with the Unicode minus, times and divide signs and padded
        // with spaces, while "^" is not padded. `onBackspace` relies on this three-character
        // padded form.
        val displayOp = when (op) {
            "+" -> " + "
            "-" -> " − "
            "*" -> " × "
            "/" -> " ÷ "
            "^" -> "^"
            else -> op
        }

        // On an empty expression only minus is accepted, as an unpadded leading sign.
        // `isEvaluated` is not checked here, so an operator after a result continues from that
        // result.
        if (currentExpr.isEmpty()) {
            if (op == "-") {
                updateExpression("−", false)
            }
            return
        }

        // Replace the last operator if the user presses another operator right after it
        val trimmed = currentExpr.trimEnd()
        // Compares after trimming the padding, so "5 + " followed by "*" trims to "5 +", drops the
        // "+" to leave "5", and becomes "5 × ".
        val isLastOperator = trimmed.endsWith("+") || trimmed.endsWith("−") ||
                trimmed.endsWith("×") || trimmed.endsWith("÷") || trimmed.endsWith("^")

        val newExpr = if (isLastOperator) {
            // Remove the last character/symbol and add new operator
            val withoutLast = trimmed.dropLast(1).trimEnd()
            "$withoutLast$displayOp"
        } else {
            "$currentExpr$displayOp"
        }
        updateExpression(newExpr, false)
    }

    fun onSmartParenthesis() {
        val state = _uiState.value
        val currentExpr = if (state.isEvaluated) "" else state.expression
        val openCount = currentExpr.count { it == '(' }
        val closeCount = currentExpr.count { it == ')' }

        val lastChar = currentExpr.lastOrNull()

        // Closes only when there are unclosed "(" and the last character is a digit, ")" or "%";
        // every other case opens. Because padded operators leave a trailing space, that case falls
        // to `else` and opens. For example, "3 × (4" closes to "3 × (4)", and pressing again gives
        // "3 × (4) × (".
        val shouldOpen = when {
            lastChar == null -> true
            lastChar == '(' || lastChar == '+' || lastChar == '−' || lastChar == '×' || lastChar == '÷' || lastChar == '^' -> true
            openCount > closeCount && (lastChar.isDigit() || lastChar == ')' || lastChar == '%') -> false
            lastChar.isDigit() || lastChar == ')' || lastChar == '%' -> true
            else -> true
        }

        val toAppend = if (shouldOpen) {
            // Opening right after a value inserts an implicit multiplication.
            if (lastChar != null && (lastChar.isDigit() || lastChar == ')' || lastChar == '%')) {
                " × ("
            } else {
                "("
            }
        } else {
            ")"
        }

        updateExpression(currentExpr + toAppend, false)
    }

    fun onPercentage() {
        val state = _uiState.value
        if (state.expression.isNotEmpty()) {
            val last = state.expression.last()
            // A percent sign is appended only after a digit or ")". Passing `false` turns a shown
            // result back into editable input.
            if (last.isDigit() || last == ')') {
                updateExpression("${state.expression}%", false)
            }
        }
    }

    fun onFunction(funcName: String) {
        val state = _uiState.value
        // Factorial applies to a shown result, like an operator; other functions start afresh.
        val currentExpr = if (state.isEvaluated && funcName != "fact") "" else state.expression

        // Names not listed fall back to the name followed by "(".
        val functionText = when (funcName) {
            "sin" -> "sin("
            "cos" -> "cos("
            "tan" -> "tan("
            "asin" -> "asin("
            "acos" -> "acos("
            "atan" -> "atan("
            "sqrt" -> "sqrt("
            "cbrt" -> "cbrt("
            "ln" -> "ln("
            "log" -> "log("
            "abs" -> "abs("
            "fact" -> "!"
            "pi" -> "π"
            "e" -> "e"
            else -> "${funcName}("
        }

        // Inserts " × " when the expression ends in a digit or ")" and the function is not the
        // factorial. For example, "2" with sin gives "2 × sin(" and "2" with pi gives "2 × π",
        // while "5" with fact gives "5!".
        val newExpr = if (currentExpr.isNotEmpty() && (currentExpr.last().isDigit() || currentExpr.last() == ')') && (funcName == "pi" || funcName == "e" || !functionText.endsWith("!"))) {
             // Implicit multiplication when function is immediately after a number or closing parenthesis
             "$currentExpr × $functionText"
        } else {
             "$currentExpr$functionText"
        }

        updateExpression(newExpr, false)
    }

    fun onToggleSign() {
        val state = _uiState.value
        val currentExpr = state.expression.trim()
        if (currentExpr.isEmpty()) {
            updateExpression("−", false)
            return
        }

        // Check if current expression is a single numeric term
        val isSingleTerm = (currentExpr.startsWith("−") || currentExpr.startsWith("-")) &&
                           currentExpr.substring(1).all { it.isDigit() || it == '.' } ||
                           currentExpr.all { it.isDigit() || it == '.' }

        if (isSingleTerm) {
            if ((currentExpr.startsWith("−") || currentExpr.startsWith("-"))) {
                // Already negative, toggle to positive
                val positive = currentExpr.substring(1)
                updateExpression(positive, false)
            } else {
                // Positive to negative
                updateExpression("−$currentExpr", false)
            }
        } else {
            // General complex expression: wrap in negative parentheses
            updateExpression("−($currentExpr)", false)
        }
    }

    fun onBackspace() {
        val state = _uiState.value
        // On a shown result, backspace clears the whole result instead of one character.
        if (state.isEvaluated) {
            updateExpression("", false)
            return
        }

        val current = state.expression
        if (current.isNotEmpty()) {
            // Handle multi-char symbols like " + " or functions "sin("
            val newExpr = when {
                current.endsWith(" + ") || current.endsWith(" − ") || current.endsWith(" × ") || current.endsWith(" ÷ ") -> {
                    current.dropLast(3)
                }
                // Five-character names are tested before four-character ones because "asin(" also
                // ends with "sin(". Testing in the other order would leave a stray "a".
                current.endsWith("sqrt(") || current.endsWith("cbrt(") || current.endsWith("asin(") ||
                current.endsWith("acos(") || current.endsWith("atan(") -> {
                    current.dropLast(5)
                }
                current.endsWith("sin(") || current.endsWith("cos(") || current.endsWith("tan(") ||
                current.endsWith("log(") || current.endsWith("abs(") -> {
                    current.dropLast(4)
                }
                current.endsWith("ln(") -> {
                    current.dropLast(3)
                }
                else -> {
                    // Everything else goes one character at a time, including "^", "!", "π", "("
                    // and the unpadded leading minus.
                    current.dropLast(1)
                }
            }
            updateExpression(newExpr, false)
        }
    }

    fun onClear() {
        // Leaves `activeScreen` and `snackbarMessage` unchanged.
        _uiState.value = _uiState.value.copy(
            expression = "",
            previewResult = "",
            error = null,
            isEvaluated = false
        )
    }

    fun onEquals() {
        val state = _uiState.value
        val expr = state.expression.trim()
        if (expr.isEmpty()) return

        // Evaluation reads the stored settings rather than any override. On an error the
        // expression is kept and only `error` is set.
        val sets = settings.value
        val result = MathEngine.evaluate(
            expr,
            sets.angleUnit,
            sets.decimalPrecision,
            sets.thousandsSeparator
        )

        when (result) {
            is EvaluationResult.Success -> {
                // History keeps the trimmed input with its formatted result. The expression is
                // then replaced by that result, and `isEvaluated` makes the next digit, decimal,
                // parenthesis or non-factorial function start afresh.
                historyRepository.addEntry(expr, result.formatted)
                _uiState.value = state.copy(
                    expression = result.formatted,
                    previewResult = "",
                    error = null,
                    isEvaluated = true
                )
            }
            is EvaluationResult.Error -> {
                _uiState.value = state.copy(error = result.message)
            }
        }
    }

    fun loadFromHistory(item: HistoryItem, loadExpression: Boolean) {
        val nextExpr = if (loadExpression) item.expression else item.result
        // A loaded result is marked as evaluated, so typing replaces it; a loaded expression stays
        // editable.
        updateExpression(nextExpr, !loadExpression)
        navigateTo(AppScreen.CALCULATOR)
    }

    fun deleteHistoryItem(id: String) {
        historyRepository.deleteEntry(id)
    }

    fun clearAllHistory() {
        historyRepository.clearAll()
    }

    fun toggleHistoryFavorite(id: String) {
        historyRepository.toggleFavorite(id)
    }

    fun copyToClipboard(text: String, label: String = "Calculation") {
        val clipboard = getApplication<Application>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
        // The message stays in state until `clearSnackbar` resets it.
        _uiState.value = _uiState.value.copy(snackbarMessage = "Copied \"$text\" to clipboard")
    }

    fun clearSnackbar() {
        _uiState.value = _uiState.value.copy(snackbarMessage = null)
    }

    fun setScientificMode(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setScientificMode(enabled)
        }
    }

    fun toggleScientificMode() {
        viewModelScope.launch {
            // Reads the current value when the coroutine runs and writes its inverse.
            val current = settings.value.isScientific
            settingsRepository.setScientificMode(!current)
        }
    }

    fun setAngleUnit(unit: AngleUnit) {
        viewModelScope.launch {
            settingsRepository.setAngleUnit(unit)
            val current = _uiState.value.expression
            // Re-evaluates the preview of the current expression under the new unit.
            recalculatePreview(current, unit)
        }
    }

    fun toggleAngleUnit() {
        val current = settings.value.angleUnit
        // Any unit other than `DEG` switches to `DEG`.
        val nextUnit = if (current == AngleUnit.DEG) AngleUnit.RAD else AngleUnit.DEG
        setAngleUnit(nextUnit)
    }

    fun setHapticFeedback(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setHapticFeedback(enabled)
        }
    }

    fun setThousandsSeparator(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setThousandsSeparator(enabled)
            val current = _uiState.value.expression
            // Passed explicitly, like the angle unit, since settings.value may still hold the old one.
            recalculatePreview(current, overrideSeparator = enabled)
        }
    }

    fun setDecimalPrecision(precision: Int) {
        viewModelScope.launch {
            settingsRepository.setDecimalPrecision(precision)
            val current = _uiState.value.expression
            // Passed explicitly, like the angle unit, since settings.value may still hold the old one.
            recalculatePreview(current, overridePrecision = precision)
        }
    }

    /**
     * Every edit path goes through here: it clears any earlier error and immediately recomputes
     * the preview.
     */
    private fun updateExpression(newExpr: String, isEvaluated: Boolean) {
        _uiState.value = _uiState.value.copy(
            expression = newExpr,
            error = null,
            isEvaluated = isEvaluated
        )
        recalculatePreview(newExpr)
    }

    private fun recalculatePreview(
        expr: String,
        overrideAngleUnit: AngleUnit? = null,
        overridePrecision: Int? = null,
        overrideSeparator: Boolean? = null
    ) {
        val trimmed = expr.trim()
        // An empty or blank expression clears both the preview and the error.
        if (trimmed.isEmpty()) {
            _uiState.value = _uiState.value.copy(previewResult = "", error = null)
            return
        }

        val sets = settings.value
        // Each override, when given, takes precedence over the matching field of `settings.value`.
        val angle = overrideAngleUnit ?: sets.angleUnit
        val result = MathEngine.evaluate(
            trimmed,
            angle,
            overridePrecision ?: sets.decimalPrecision,
            overrideSeparator ?: sets.thousandsSeparator
        )

        when (result) {
            is EvaluationResult.Success -> {
                // Only update preview if expression is not just a simple static value
                val numericStr = trimmed.replace(",", "")
                // Hides the preview when the input is already a plain number once commas are
                // removed. "1,234" parses as 1234 and shows no preview, while "2 + 3" shows "5".
                val isStaticRaw = numericStr.toDoubleOrNull() != null
                _uiState.value = _uiState.value.copy(
                    previewResult = if (isStaticRaw) "" else result.formatted,
                    error = null
                )
            }
            is EvaluationResult.Error -> {
                // On error in preview, we simply don't show a preview instead of throwing.
                _uiState.value = _uiState.value.copy(
                    previewResult = ""
                )
            }
        }
    }
}
