package com.ralmelin.calc

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralmelin.calc.data.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule

/**
 * The preferences DataStore is one per process and keeps its values in memory, so each Robolectric
 * test starts by clearing what an earlier test stored.
 */
fun clearStoredSettings() = runBlocking {
    ApplicationProvider.getApplicationContext<Context>().dataStore.edit { it.clear() }
}

/**
 * Starts the app with the default settings before each test, as a user launches it, and closes it
 * after.
 */
abstract class AppTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    protected lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun launchApp() {
        clearStoredSettings()
        // AndroidViewModelFactory keeps the first Application in a static, while Robolectric makes a
        // new one, with its own files, for each test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun closeApp() = scenario.close()
}

/** Taps each key or control whose label is given, in order; the history badge is no label. */
fun ComposeTestRule.tap(vararg labels: String) = labels.forEach { label ->
    onNode(hasText(label) and hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription))
        .performClick()
}

/** Text shown on the screen, not a key's label. */
fun shown(text: String): SemanticsMatcher = hasText(text) and !hasClickAction()

/** Waits for a settings write or a history load that runs off the main thread. */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
    waitUntil(5_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }
