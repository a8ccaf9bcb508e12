/*
 * Holds fixed pieces of settings-screen UI as composable lambdas, so callers can pass them as slot
 * content: the title, the back icon, the angle-mode labels and check marks, and the about-card
 * body. Each value is a read-only val set once when the object initializes, and the bodies take no
 * arguments, so they need no state from the caller. Colors and typography come from MaterialTheme
 * each time a lambda composes, so a theme change shows up without new lambdas. The about-card body
 * has a ColumnScope receiver, so it can only be invoked where a ColumnScope is in scope.
 */
package com.ralmelin.calc.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralmelin.calc.ui.theme.electricBlue

// Shared composable lambdas used by the settings screen.
internal object ComposableSingletonsSettingsScreen {
  /**
   * Each lambda is created once and reused on every call; these bodies read no outside
   * parameters.
   */
  internal val settingsTitleContent: @Composable () -> Unit =
    @Composable { Text(
        text = "Settings",
        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
    ) }
  /**
   * Unlike the check icons, this icon has a content description, so accessibility services can
   * announce it; its tint is read from the theme each time it composes.
   */
  internal val backIconContent: @Composable () -> Unit =
    @Composable { Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back to calculator",
        tint = MaterialTheme.colorScheme.onSurface
    ) }
  /**
   * These option labels hold no selected flag, so the place where they are used decides which mode
   * shows as chosen.
   */
  internal val degreesLabelContent: @Composable () -> Unit =
    @Composable { Text(text = "Degrees (DEG)") }
  /**
   * A null content description marks the check as decorative, so accessibility services skip it.
   * The radians check below is identical but kept as its own value.
   */
  internal val degreesCheckIconContent: @Composable () -> Unit =
    @Composable { Icon(
        imageVector = Icons.Default.Check,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    ) }
  internal val radiansLabelContent: @Composable () -> Unit =
    @Composable { Text(text = "Radians (RAD)") }
  internal val radiansCheckIconContent: @Composable () -> Unit =
    @Composable { Icon(
        imageVector = Icons.Default.Check,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    ) }
  /**
   * The receiver scope is never used directly; the inner Column sets the layout and the 16dp inner
   * padding.
   */
  internal val aboutCardContent: @Composable ColumnScope.() -> Unit =
    @Composable {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Clip comes before background, so the fill is painted inside the 12dp rounded
                // corners; swapped, the fill would show square corners.
                Box(
                    modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center
                ) {
                    // A 28dp icon centered in the 48dp box leaves 10dp on every side.
                    Icon(
                        imageVector = Icons.Default.Calculate,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = electricBlue
                    )
                }
                // Sets a 16dp gap between the icon badge and the title text.
                Spacer(modifier = Modifier.width(16.dp))
                Column {
                    Text(
                        text = "Indic Calc",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    // Uses onSurfaceVariant and bodySmall so this line reads with less emphasis
                    // than the bold title above it.
                    Text(
                        text = "Version 1.0.0 (API 37)",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Spacers set the vertical rhythm between the header row and the description texts.
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = "An App From Example Studio",
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = electricBlue,
                    fontWeight = FontWeight.Bold
                )
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "A high-performance graphite & electric blue calculator with explicit expression parsing, operator precedence, parentheses, and full offline privacy. No ads, no analytics, no network permissions.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The 14dp vertical padding gives the space above and below the line, and the 0.2
            // alpha softens the outline color.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 14.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f)
            )
            // spacedBy places an 8dp gap between the icon and the text without a Spacer.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon and the text below use the same color literal, written twice, so a
                // change to one must be copied to the other to keep them matching.
                Icon(
                    imageVector = Icons.Default.Security,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFF34D399)
                )
                Text(
                    text = "100% Offline • Private & Zero Telemetry",
                    color = Color(0xFF34D399),
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium)
                )
            }
        }
    }
}
