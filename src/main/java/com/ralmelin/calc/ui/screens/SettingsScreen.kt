package com.ralmelin.calc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.ralmelin.calc.data.CalcSettings
import com.ralmelin.calc.engine.AngleUnit
import com.ralmelin.calc.ui.theme.electricBlue

/**
 * Auto (-1), then the fixed decimal places that MathEngine.formatResult honours.
 */
private val precisionChoices = listOf(-1) + (0..10)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    settings: CalcSettings,
    onBack: () -> Unit,
    onSetScientific: (Boolean) -> Unit,
    onSetAngleUnit: (AngleUnit) -> Unit,
    onSetHaptic: (Boolean) -> Unit,
    onSetSeparator: (Boolean) -> Unit,
    onSetPrecision: (Int) -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsSettingsScreen.settingsTitleContent,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsSettingsScreen.backIconContent) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SwitchRow("Scientific mode", settings.isScientific, onSetScientific)
            SwitchRow("Haptic feedback", settings.hapticFeedback, onSetHaptic)
            SwitchRow("Thousands separator", settings.thousandsSeparator, onSetSeparator)

            SectionTitle("Angle unit")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val isDeg = settings.angleUnit == AngleUnit.DEG
                FilterChip(
                    selected = isDeg,
                    onClick = { onSetAngleUnit(AngleUnit.DEG) },
                    label = ComposableSingletonsSettingsScreen.degreesLabelContent,
                    leadingIcon = if (isDeg) ComposableSingletonsSettingsScreen.degreesCheckIconContent else null
                )
                FilterChip(
                    selected = !isDeg,
                    onClick = { onSetAngleUnit(AngleUnit.RAD) },
                    label = ComposableSingletonsSettingsScreen.radiansLabelContent,
                    leadingIcon = if (!isDeg) ComposableSingletonsSettingsScreen.radiansCheckIconContent else null
                )
            }

            SectionTitle("Decimal precision")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                precisionChoices.forEach { places ->
                    FilterChip(
                        selected = settings.decimalPrecision == places,
                        onClick = { onSetPrecision(places) },
                        label = { Text(text = if (places == -1) "Auto" else places.toString()) }
                    )
                }
            }

            Card(modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsSettingsScreen.aboutCardContent)
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text = text, style = MaterialTheme.typography.titleSmall, color = electricBlue)
}

/**
 * The whole row toggles, so its label is what a screen reader announces with the switch state.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}
