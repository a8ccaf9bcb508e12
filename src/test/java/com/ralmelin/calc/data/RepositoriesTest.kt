/*
 * Checks HistoryRepository and SettingsRepository by writing through one instance and reading back
 * through a new one, as after a restart. Each history repository runs on a scope whose parent is
 * the shared job, so settle can join every write and load it launched before a value is read.
 * Settings are read straight from settingsFlow.first(). Stored settings are cleared before each
 * test because the DataStore outlives a single test.
 */
package com.ralmelin.calc.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.ralmelin.calc.clearStoredSettings
import com.ralmelin.calc.engine.AngleUnit
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * History and settings written by one repository and read back by a new one, as after a restart.
 */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A SupervisorJob keeps one failing child from cancelling the others, and its children list is
     * what settle joins.
     */
    private val job = SupervisorJob()

    /** Waits for every write and load that the repositories launched. */
    private fun settle() = runBlocking { job.children.toList().joinAll() }

    /**
     * Settling after construction lets the initial file load finish, so history.value holds what
     * is on disk.
     */
    private fun newHistory() = HistoryRepository(context, CoroutineScope(job + Dispatchers.IO)).also { settle() }

    /**
     * addEntry returns before its work is done, so each add waits for it before the next step
     * reads the list.
     */
    private fun HistoryRepository.add(expression: String, result: String) {
        addEntry(expression, result)
        settle()
    }

    @Before
    fun setUp() {
        clearStoredSettings()
    }

    @Test
    fun historyKeepsNewestFirstSkipsRepeatsAndPersists() {
        val history = newHistory()
        history.add("1 + 1", "2")
        history.add("2 × 3", "6")
        history.add("2 × 3", "6")
        history.add("1 + 1", "2")
        // The second "2 × 3" repeats the newest entry and is dropped, but the last "1 + 1" differs
        // from the newest ("2 × 3") and is kept, so only a repeat of the newest entry is skipped.
        assertEquals(listOf("1 + 1", "2 × 3", "1 + 1"), history.history.value.map { it.expression })

        val newest = history.history.value[0]
        history.toggleFavorite(newest.id)
        settle()
        // Index 1 is "2 × 3", so the reload below expects the two "1 + 1" entries.
        history.deleteEntry(history.history.value[1].id)
        settle()

        val reloaded = newHistory().history.value
        // Comparing to a copy of newest shows id, expression and result survive the reload along
        // with the favorite flag.
        assertEquals(listOf(newest.copy(isFavorite = true)), reloaded.take(1))
        assertEquals(listOf("1 + 1", "1 + 1"), reloaded.map { it.expression })
        assertEquals(false, reloaded[1].isFavorite)

        newHistory().apply { clearAll() }
        settle()
        assertEquals(emptyList<HistoryItem>(), newHistory().history.value)
    }

    @Test
    fun historyKeepsTheNewest200() {
        val history = newHistory()
        // Adds "0 + 0" through "200 + 0"; with 201 entries the oldest, "0 + 0", is dropped.
        repeat(201) { history.add("$it + 0", "$it") }
        val reloaded = newHistory().history.value
        assertEquals(200, reloaded.size)
        assertEquals("200 + 0", reloaded.first().expression)
        assertEquals("1 + 0", reloaded.last().expression)
    }

    @Test
    fun malformedHistoryFileGivesAnEmptyList() {
        val history = newHistory()
        history.add("1 + 1", "2")
        // The file is overwritten after the add, so the next load meets text that is not valid
        // JSON.
        File(context.filesDir, "calc_history.json").writeText("{not json")
        assertTrue(newHistory().history.value.isEmpty())
    }

    @Test
    fun settingsFallBackToDefaultsAndKeepWhatIsSet() = runBlocking {
        assertEquals(CalcSettings(), SettingsRepository(context).settingsFlow.first())

        SettingsRepository(context).apply {
            setScientificMode(true)
            setAngleUnit(AngleUnit.RAD)
            setHapticFeedback(false)
            setThousandsSeparator(false)
            setDecimalPrecision(3)
        }
        assertEquals(CalcSettings(true, AngleUnit.RAD, false, false, 3), SettingsRepository(context).settingsFlow.first())

        // A stored value that maps to no unit makes the angle unit fall back to DEG.
        context.dataStore.edit { it[stringPreferencesKey("angle_unit")] = "GRAD" }
        assertEquals(AngleUnit.DEG, SettingsRepository(context).settingsFlow.first().angleUnit)
    }
}
