package com.ralmelin.calc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.calc.data.CalcSettings
import com.ralmelin.calc.ui.CalcUiState
import com.ralmelin.calc.ui.components.CalcButton
import com.ralmelin.calc.ui.components.CalcButtonType
import com.ralmelin.calc.ui.theme.electricBlue

/**
 * One keypad key: its label, its style and what a tap does.
 */
private class Key(val label: String, val type: CalcButtonType, val onClick: () -> Unit)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalculatorScreen(
    uiState: CalcUiState,
    settings: CalcSettings,
    historyCount: Int,
    onNumber: (String) -> Unit,
    onDecimal: () -> Unit,
    onOperator: (String) -> Unit,
    onSmartParenthesis: () -> Unit,
    onPercentage: () -> Unit,
    onAction: (String) -> Unit,
    onToggleSign: () -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    onEquals: () -> Unit,
    onNavigateHistory: () -> Unit,
    onNavigateSettings: () -> Unit,
    onToggleScientific: () -> Unit,
    onToggleAngleUnit: () -> Unit,
    onCopyResult: (String) -> Unit,
    onSnackbarDismiss: () -> Unit
) {
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar returns when the message times out or is dismissed; only then is it cleared.
    LaunchedEffect(uiState.snackbarMessage) {
        val message = uiState.snackbarMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message, withDismissAction = true)
        onSnackbarDismiss()
    }

    val number = { digit: String -> Key(digit, CalcButtonType.NUMBER) { onNumber(digit) } }
    val operator = { label: String, op: String -> Key(label, CalcButtonType.OPERATOR) { onOperator(op) } }
    val function = { label: String, name: String -> Key(label, CalcButtonType.FUNCTION) { onAction(name) } }
    val scientificRows = listOf(
        listOf(function("sin", "sin"), function("cos", "cos"), function("tan", "tan"), function("asin", "asin"), function("acos", "acos")),
        listOf(function("atan", "atan"), function("ln", "ln"), function("log", "log"), function("√", "sqrt"), function("∛", "cbrt")),
        listOf(function("abs", "abs"), function("x!", "fact"), function("π", "pi"), function("e", "e"),
            Key("xʸ", CalcButtonType.FUNCTION) { onOperator("^") })
    )
    val basicRows = listOf(
        listOf(Key("AC", CalcButtonType.ACTION, onClear), Key("( )", CalcButtonType.ACTION, onSmartParenthesis),
            Key("%", CalcButtonType.ACTION, onPercentage), operator("÷", "/")),
        listOf(number("7"), number("8"), number("9"), operator("×", "*")),
        listOf(number("4"), number("5"), number("6"), operator("−", "-")),
        listOf(number("1"), number("2"), number("3"), operator("+", "+")),
        listOf(Key("±", CalcButtonType.ACTION, onToggleSign), number("0"), Key(".", CalcButtonType.NUMBER, onDecimal),
            Key("=", CalcButtonType.EQUALS, onEquals))
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = appTitleContent,
                actions = {
                    IconToggleButton(checked = settings.isScientific, onCheckedChange = { onToggleScientific() }) {
                        Icon(
                            imageVector = Icons.Default.Functions,
                            contentDescription = "Scientific mode",
                            tint = if (settings.isScientific) electricBlue else MaterialTheme.colorScheme.onSurface
                        )
                    }
                    TextButton(onClick = onToggleAngleUnit) {
                        Text(text = settings.angleUnit.name, color = electricBlue)
                    }
                    IconButton(onClick = onNavigateHistory) {
                        BadgedBox(
                            badge = { if (historyCount > 0) Badge { Text(text = historyCount.toString()) } },
                            content = historyIconContent
                        )
                    }
                    IconButton(onClick = onNavigateSettings, content = settingsIconContent)
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = uiState.expression,
                    style = MaterialTheme.typography.headlineLarge,
                    textAlign = TextAlign.End,
                    maxLines = 3
                )
                if (uiState.previewResult.isNotEmpty()) {
                    Text(
                        text = uiState.previewResult,
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                uiState.error?.let { error ->
                    Text(text = error, color = MaterialTheme.colorScheme.error)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    IconButton(
                        onClick = { onCopyResult(uiState.expression) },
                        enabled = uiState.expression.isNotEmpty(),
                        content = copyExpressionIconContent
                    )
                    IconButton(onClick = onBackspace, content = backspaceIconContent)
                }
            }
            if (settings.isScientific) {
                scientificRows.forEach { KeyRow(it, settings.hapticFeedback, 16.sp, 40.dp) }
            }
            basicRows.forEach { KeyRow(it, settings.hapticFeedback, 22.sp, 54.dp) }
        }
    }
}

@Composable
private fun KeyRow(keys: List<Key>, hapticEnabled: Boolean, fontSize: TextUnit, minHeight: Dp) {
    Row(modifier = Modifier.fillMaxWidth()) {
        keys.forEach { key ->
            CalcButton(
                text = key.label,
                type = key.type,
                modifier = Modifier.weight(1f),
                fontSize = fontSize,
                hapticEnabled = hapticEnabled,
                minHeight = minHeight,
                onClick = key.onClick
            )
        }
    }
}
