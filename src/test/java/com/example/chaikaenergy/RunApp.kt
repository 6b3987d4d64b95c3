/*
 * Opens each of the four tabs in turn and prints the semantics tree it shows, plus the WebView's
 * last loaded URL when one is shown.
 */
package com.example.chaikaenergy

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs the real MainActivity under Robolectric, opens each tab and prints what it shows
 * (the Compose semantics tree). Left out of `mvn test`; run with `mvn -B -q test -Dtest=RunApp`.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        for (tab in listOf("Главная", "Прайс", "Калькулятор", "ИИ-Расчёт")) {
            rule.onNodeWithText(tab).performClick()
            // The AI tab is printed only after its price list has loaded, so the dump shows the
            // loaded screen. The wait is limited to 10 s.
            if (tab == "ИИ-Расчёт") rule.waitUntil(10_000) { ViewModelProvider(rule.activity)[AiCalcViewModel::class.java].priceLoad != null }
            rule.waitForIdle()
            println("=== $tab\n" + rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
            // runOnIdle yields null when no WebView is shown, and then nothing is printed.
            rule.runOnIdle { rule.activity.window.decorView.webView() }?.let { println("WebView: " + shadowOf(it).lastLoadedUrl) }
        }
    }
}
