/*
 * Keeps the calculator's settings in the app's preferences DataStore and exposes them as a stream
 * of CalcSettings. Reads go through settingsFlow, which turns each stored snapshot into settings
 * and fills in defaults for missing keys. Each setter writes one key in its own edit transaction,
 * and the flow then emits a fresh snapshot. No call order is required.
 */
package com.ralmelin.calc.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.ralmelin.calc.engine.AngleUnit
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The app's one preferences DataStore (files/datastore/settings.preferences_pb).
 */
internal val Context.dataStore by preferencesDataStore(name = "settings")

class SettingsRepository(private val context: Context) {

    // The string names are what is stored on disk, so renaming one makes previously saved values
    // read as missing.
    private object PreferencesKeys {
        val KEY_SCIENTIFIC_MODE = booleanPreferencesKey("scientific_mode")
        val KEY_ANGLE_UNIT = stringPreferencesKey("angle_unit")
        val KEY_HAPTIC = booleanPreferencesKey("haptic_feedback")
        val KEY_THOUSANDS = booleanPreferencesKey("thousands_separator")
        val KEY_PRECISION = intPreferencesKey("decimal_precision")
    }

    val settingsFlow: Flow<CalcSettings> = context.dataStore.data
        .catch { exception ->
            if (exception is IOException) {
                // A read IOException is replaced by empty preferences, so every field takes its
                // default; any other exception still reaches the collector.
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { preferences ->
            val scientific = preferences[PreferencesKeys.KEY_SCIENTIFIC_MODE] ?: false
            val unitString = preferences[PreferencesKeys.KEY_ANGLE_UNIT] ?: AngleUnit.DEG.name
            // valueOf throws for a stored name with no matching constant, for example "GRAD", so
            // such a value falls back to DEG instead of ending the flow.
            val angleUnit = try {
                AngleUnit.valueOf(unitString)
            } catch (e: Exception) {
                AngleUnit.DEG
            }
            val haptic = preferences[PreferencesKeys.KEY_HAPTIC] ?: true
            val thousands = preferences[PreferencesKeys.KEY_THOUSANDS] ?: true
            // When no precision has been saved this yields -1; setDecimalPrecision stores whatever
            // Int it receives.
            val decimalPrecision = preferences[PreferencesKeys.KEY_PRECISION] ?: -1

            CalcSettings(
                isScientific = scientific,
                angleUnit = angleUnit,
                hapticFeedback = haptic,
                thousandsSeparator = thousands,
                decimalPrecision = decimalPrecision
            )
        }

    suspend fun setScientificMode(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.KEY_SCIENTIFIC_MODE] = enabled
        }
    }

    // The enum name is stored so valueOf in settingsFlow can read it back; renaming a constant
    // sends older saved values to the DEG fallback.
    suspend fun setAngleUnit(unit: AngleUnit) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.KEY_ANGLE_UNIT] = unit.name
        }
    }

    suspend fun setHapticFeedback(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.KEY_HAPTIC] = enabled
        }
    }

    suspend fun setThousandsSeparator(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.KEY_THOUSANDS] = enabled
        }
    }

    suspend fun setDecimalPrecision(precision: Int) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.KEY_PRECISION] = precision
        }
    }
}
