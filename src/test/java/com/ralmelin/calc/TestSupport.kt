package com.ralmelin.calc

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.ralmelin.calc.data.dataStore
import kotlinx.coroutines.runBlocking

/**
 * The preferences DataStore is one per process and keeps its values in memory, so each Robolectric
 * test starts by clearing what an earlier test stored.
 */
fun clearStoredSettings() = runBlocking {
    ApplicationProvider.getApplicationContext<Context>().dataStore.edit { it.clear() }
}
