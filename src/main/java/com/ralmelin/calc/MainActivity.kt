/*
 * Starts the calculator's activity and draws its whole interface from one shared view model. The
 * activity shows the splash screen, then hands the view model to CalcApp. CalcApp reads three
 * state flows from the view model and picks one of three screens by the active screen in the UI
 * state. Each user action on a screen is passed back as a view model call, so which screen shows
 * is decided by the view model's state.
 */
package com.ralmelin.calc

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.ralmelin.calc.ui.AppScreen
import com.ralmelin.calc.ui.CalcViewModel
import com.ralmelin.calc.ui.screens.CalculatorScreen
import com.ralmelin.calc.ui.screens.HistoryScreen
import com.ralmelin.calc.ui.screens.SettingsScreen
import com.ralmelin.calc.ui.theme.CalcTheme

/**
 * The launcher activity: the splash screen of Theme.App.Starting, then CalcApp.
 */
class MainActivity : ComponentActivity() {

    /**
     * Created lazily and kept across configuration changes such as rotation, so the entered
     * expression and current screen survive a recreated activity.
     */
    private val viewModel: CalcViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate, so that it can swap
        // the starting theme before any content is drawn.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContent {
            CalcTheme {
                CalcApp(viewModel)
            }
        }
    }
}

@Composable
fun CalcApp(viewModel: CalcViewModel) {
    // Each collectAsState turns a state flow into Compose state, so any new value recomposes
    // CalcApp and the screen that reads it.
    val uiState by viewModel.uiState.collectAsState()
    val settings by viewModel.settings.collectAsState()
    val historyList by viewModel.historyList.collectAsState()

    // Predictive Back / Back Handler
    BackHandler(enabled = uiState.activeScreen != AppScreen.CALCULATOR) {
        // Only enabled off the calculator screen. On the calculator the system back action passes
        // through to its default behaviour.
        viewModel.onBackPress()
    }

    // Screen Transitions with AnimatedContent
    AnimatedContent(
        targetState = uiState.activeScreen,
        transitionSpec = {
            fadeIn() togetherWith fadeOut()
        },
        label = "ScreenTransition"
    ) { targetScreen ->
        when (targetScreen) {
            // The branch follows targetScreen, not uiState.activeScreen, so during the fade the
            // outgoing screen keeps drawing its own content.
            AppScreen.CALCULATOR -> {
                // This screen gets only the history size, not the list. Each callback forwards its
                // argument unchanged to the matching view model method.
                CalculatorScreen(
                    uiState = uiState,
                    settings = settings,
                    historyCount = historyList.size,
                    onNumber = { viewModel.onNumber(it) },
                    onDecimal = { viewModel.onDecimal() },
                    onOperator = { viewModel.onOperator(it) },
                    onSmartParenthesis = { viewModel.onSmartParenthesis() },
                    onPercentage = { viewModel.onPercentage() },
                    onAction = { viewModel.onFunction(it) },
                    onToggleSign = { viewModel.onToggleSign() },
                    onBackspace = { viewModel.onBackspace() },
                    onClear = { viewModel.onClear() },
                    onEquals = { viewModel.onEquals() },
                    onNavigateHistory = { viewModel.navigateTo(AppScreen.HISTORY) },
                    onNavigateSettings = { viewModel.navigateTo(AppScreen.SETTINGS) },
                    onToggleScientific = { viewModel.toggleScientificMode() },
                    onToggleAngleUnit = { viewModel.toggleAngleUnit() },
                    onCopyResult = { viewModel.copyToClipboard(it) },
                    onSnackbarDismiss = { viewModel.clearSnackbar() }
                )
            }
            AppScreen.HISTORY -> {
                // Its back button navigates straight to the calculator instead of going through
                // onBackPress, unlike the system back action.
                HistoryScreen(
                    historyList = historyList,
                    onBack = { viewModel.navigateTo(AppScreen.CALCULATOR) },
                    onLoadItem = { item, isExpr -> viewModel.loadFromHistory(item, isExpr) },
                    onDeleteItem = { viewModel.deleteHistoryItem(it) },
                    onToggleFavorite = { viewModel.toggleHistoryFavorite(it) },
                    onClearAll = { viewModel.clearAllHistory() },
                    onCopy = { viewModel.copyToClipboard(it) }
                )
            }
            AppScreen.SETTINGS -> {
                // Each setter forwards the chosen value to the view model. The screen then shows
                // the new value when the settings flow emits it again.
                SettingsScreen(
                    settings = settings,
                    onBack = { viewModel.navigateTo(AppScreen.CALCULATOR) },
                    onSetScientific = { viewModel.setScientificMode(it) },
                    onSetAngleUnit = { viewModel.setAngleUnit(it) },
                    onSetHaptic = { viewModel.setHapticFeedback(it) },
                    onSetSeparator = { viewModel.setThousandsSeparator(it) },
                    onSetPrecision = { viewModel.setDecimalPrecision(it) }
                )
            }
        }
    }
}
