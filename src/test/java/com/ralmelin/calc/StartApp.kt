package com.ralmelin.calc

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on this machine, not a test (pom.xml leaves it out of the test run): launches
 * MainActivity under Robolectric, the Android host here, and prints what the screen shows, its
 * texts and content descriptions, one line per element. Run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        composeRule.waitForIdle()
        println("== ${composeRule.activity.getString(R.string.app_name)}: what MainActivity shows")
        printNode(composeRule.onRoot().fetchSemanticsNode(), 0)
    }

    private fun printNode(node: SemanticsNode, depth: Int) {
        val role = node.config.getOrNull(SemanticsProperties.Role)
        val words = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }.filter { it.isNotEmpty() } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        var childDepth = depth
        if (words.isNotEmpty()) {
            println("  ".repeat(depth) + (role?.let { "$it: " } ?: "") + words.joinToString(" "))
            childDepth++
        }
        node.children.forEach { printNode(it, childDepth) }
    }
}
