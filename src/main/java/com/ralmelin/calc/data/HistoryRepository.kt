package com.ralmelin.calc.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File

/**
 * Persists history as a single JSON file in the app's private directory.
 * Exposed as a state flow. Max capacity enforced.
 */
class HistoryRepository(
    private val context: Context,
    private val scope: CoroutineScope
) {
    private val historyFile = File(context.filesDir, "calc_history.json")

    private val _history = MutableStateFlow<List<HistoryItem>>(emptyList())
    val history: StateFlow<List<HistoryItem>> = _history.asStateFlow()

    private val loading: Job
    // Writes run one at a time, in the order the changes were made.
    private val writeDispatcher = Dispatchers.IO.limitedParallelism(1)

    init {
        // Loading runs asynchronously, so history stays empty until the file has been read. Every
        // change waits for it, so it neither saves a list without the stored entries nor is
        // overwritten by the load.
        loading = scope.launch { loadFromDisk() }
    }

    private suspend fun loadFromDisk() = withContext(Dispatchers.IO) {
        try {
            if (historyFile.exists()) {
                val json = historyFile.readText()
                val items = HistoryItem.listFromJson(json)
                // Sorted newest first, so first() in addEntry is the latest entry for the
                // duplicate check.
                _history.value = items.sortedByDescending { it.timestamp }
            }
        } catch (e: Exception) {
            // A missing file leaves the list as is, while an unreadable or malformed file gives an
            // empty list.
            _history.value = emptyList()
        }
    }

    private suspend fun saveToDisk(items: List<HistoryItem>) = withContext(writeDispatcher) {
        try {
            val json = HistoryItem.listToJson(items)
            historyFile.writeText(json)
        } catch (e: Exception) {
            // Silent fail — write errors are ignored
        }
    }

    fun addEntry(expression: String, result: String) {
        scope.launch {
            loading.join()
            val current = _history.value.toMutableList()

            // Avoid consecutive duplicates
            if (current.isNotEmpty() &&
                current.first().expression == expression &&
                current.first().result == result
            ) return@launch

            val newItem = HistoryItem(
                expression = expression,
                result = result,
                timestamp = System.currentTimeMillis()
            )
            // Prepending keeps the list newest first without sorting again.
            val updated = listOf(newItem) + current
            // Keeps only the newest 200 entries, so a 201st entry drops the oldest one.
            val trimmed = updated.take(200)
            _history.value = trimmed
            saveToDisk(trimmed)
        }
    }

    fun deleteEntry(id: String) {
        scope.launch {
            loading.join()
            // An unknown id leaves the list unchanged, but the file is still rewritten.
            val updated = _history.value.filterNot { it.id == id }
            _history.value = updated
            saveToDisk(updated)
        }
    }

    fun toggleFavorite(id: String) {
        scope.launch {
            loading.join()
            val updated = _history.value.map {
                if (it.id == id) it.copy(isFavorite = !it.isFavorite) else it
            }
            _history.value = updated
            saveToDisk(updated)
        }
    }

    fun clearAll() {
        scope.launch {
            loading.join()
            _history.value = emptyList()
            saveToDisk(emptyList())
        }
    }
}
