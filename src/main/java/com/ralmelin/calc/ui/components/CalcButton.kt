/*
 * Draws one styled, clickable calculator key in Compose. The button type picks a background
 * colour, text colour, font weight and shadow depth. The modifier chain sets the minimum size,
 * inset, rounded clip, ripple and accessibility role. A tap first tries a keyboard-tap haptic,
 * when enabled, and then calls the caller's onClick. The label is a single centred line of text.
 */
package com.ralmelin.calc.ui.components

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.calc.ui.theme.electricBlue

/**
 * contentDesc replaces the spoken label only when it is non-null. minHeight sets both the outer
 * minimum and the label box's minimum height.
 */
@Composable
fun CalcButton(
    text: String,
    type: CalcButtonType,
    modifier: Modifier = Modifier,
    contentDesc: String? = null,
    fontSize: TextUnit = 22.sp,
    hapticEnabled: Boolean = true,
    minHeight: Dp = 54.dp,
    onClick: () -> Unit
) {
    val view = LocalView.current
    // The interaction source is remembered so the ripple state survives recomposition instead of
    // being recreated on each frame.
    val interactionSource = remember { MutableInteractionSource() }

    // The when is used as an expression, so it must cover every CalcButtonType value, and adding a
    // new constant forces a new style branch here.
    val (bgColor, textColor, fontWeight) = when (type) {
        CalcButtonType.NUMBER -> Triple(
            Color(0xFF222A38),
            Color(0xFFF1F5F9),
            FontWeight.Medium
        )
        CalcButtonType.OPERATOR -> Triple(
            Color(0xFF142436),
            electricBlue,
            FontWeight.SemiBold
        )
        CalcButtonType.ACTION -> Triple(
            Color(0xFF232B3A),
            Color(0xFF93C5FD),
            FontWeight.Medium
        )
        CalcButtonType.EQUALS -> Triple(
            Color(0xFF0284C7),
            Color.White,
            FontWeight.Bold
        )
        CalcButtonType.FUNCTION -> Triple(
            Color(0xFF19202C),
            Color(0xFFBAE6FD),
            FontWeight.Normal
        )
    }

    // Only EQUALS gets the deeper 4.dp shadow. All other types use 1.dp.
    val elevation = if (type == CalcButtonType.EQUALS) 4.dp else 1.dp

    // The order matters: clip comes before clickable, so the ripple stays inside the rounded
    // corners, and padding comes before clip, so the 2.dp gap around the key is not clickable.
    Surface(
        modifier = modifier
            .defaultMinSize(minWidth = 48.dp, minHeight = minHeight)
            .padding(2.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(color = electricBlue.copy(alpha = 0.3f)),
                onClick = {
                    if (hapticEnabled) {
                        // Haptic feedback is best-effort; a failure must not block the click
                        try { view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) } catch (_: Exception) {}
                    }
                    onClick()
                }
            )
            .semantics {
                role = Role.Button
                // With no description given, the text shown in the label is what accessibility
                // services read.
                if (contentDesc != null) contentDescription = contentDesc
            },
        shape = RoundedCornerShape(16.dp),
        color = bgColor,
        shadowElevation = elevation
    ) {
        // The box fills the surface's width so the label centres across the whole key.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = minHeight),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                color = textColor,
                fontSize = fontSize,
                fontWeight = fontWeight,
                maxLines = 1
            )
        }
    }
}
