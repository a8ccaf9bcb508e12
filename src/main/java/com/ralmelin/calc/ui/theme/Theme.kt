package com.ralmelin.calc.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The blue of R.color.electric_blue, used for accents, operators and the ripple.
 */
val electricBlue = Color(0xFF38BDF8)

/**
 * The graphite of R.color.brand_graphite, behind every screen.
 */
private val brandGraphite = Color(0xFF12161C)

private val graphiteColorScheme = darkColorScheme(
    primary = electricBlue,
    onPrimary = brandGraphite,
    background = brandGraphite,
    surface = brandGraphite,
    surfaceVariant = Color(0xFF222A38),
    onSurfaceVariant = Color(0xFF94A3B8)
)

/**
 * The app's dark Material theme in graphite and electric blue.
 */
@Composable
fun CalcTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = graphiteColorScheme, content = content)
}
