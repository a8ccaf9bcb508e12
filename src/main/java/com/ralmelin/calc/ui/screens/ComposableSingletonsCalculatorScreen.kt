/*
 * Holds reusable composable lambdas for the calculator screen's fixed pieces: a bold app title and
 * icons for history, settings, copying the expression and backspace. Each is a top-level value
 * defined once, so callers pass the same lambda instance instead of building a new one on every
 * recomposition. Colors and typography are read from MaterialTheme when the lambda runs, so they
 * follow whatever theme wraps the caller.
 */
package com.ralmelin.calc.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val appTitleContent: @Composable () -> Unit = @Composable {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Indic Calc",
            style = MaterialTheme.typography.titleMedium.copy(
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp
            )
        )
    }
}

/**
 * The BoxScope receiver means this lambda only fits a slot that supplies BoxScope content, unlike
 * the other lambdas here, which take no receiver.
 */
internal val historyIconContent: @Composable BoxScope.() -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.History,
        contentDescription = "Calculation history",
        tint = MaterialTheme.colorScheme.onSurface
    )
}

internal val settingsIconContent: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = "Settings",
        tint = MaterialTheme.colorScheme.onSurface
    )
}

internal val copyExpressionIconContent: @Composable () -> Unit = @Composable {
    // The 20 dp size and onSurfaceVariant tint are shared with the backspace icon below, making
    // these two smaller and more muted than the history and settings icons. Change both together
    // to keep them alike.
    Icon(
        imageVector = Icons.Default.ContentCopy,
        contentDescription = "Copy expression",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

internal val backspaceIconContent: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Backspace,
        contentDescription = "Backspace",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
