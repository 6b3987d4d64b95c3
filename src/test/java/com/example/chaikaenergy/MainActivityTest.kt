/*
 * Runs the real MainActivity under a Compose test rule and checks the tab bar, the page each site
 * tab loads, how the WebViewClient routes links, the error screen, back navigation, and
 * siteTabFor's mapping from a URL to a tab index. shownWebView reads the WebView currently shown
 * from the window's view tree on the UI thread. The shadow's webViewClient lets the tests call
 * client callbacks as if the page had fired them.
 */
package com.example.chaikaenergy

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceResponse
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun shownWebView() = rule.runOnIdle { rule.activity.window.decorView.webView()!! }

    @Test
    fun showsFourTabs() {
        for (tab in listOf("Главная", "Прайс", "Калькулятор", "ИИ-Расчёт")) rule.onNodeWithText(tab).assertIsDisplayed()
        rule.onNodeWithText("Главная").assertIsSelected()
    }

    @Test
    fun priceTabLoadsPricePage() {
        rule.onNodeWithText("Прайс").performClick()
        assertEquals("https://vendor-site.example/price.html", shadowOf(shownWebView()).lastLoadedUrl)
    }

    @Test
    fun linksRouteToSiteTabsOrOutside() {
        val home = shownWebView()
        val client = shadowOf(home).webViewClient
        rule.runOnIdle {
            // A link to another site tab is taken over by the app (true). The app switches to that
            // tab, which then loads the page.
            assertEquals(true, client.shouldOverrideUrlLoading(home, mainFrameRequest("https://vendor-site.example/calculator.html")))
        }
        rule.onNodeWithText("Калькулятор").assertIsSelected()
        assertEquals("https://vendor-site.example/calculator.html", shadowOf(shownWebView()).lastLoadedUrl)

        rule.runOnIdle {
            // A page of the site that has no tab stays inside the WebView (false).
            assertEquals(false, client.shouldOverrideUrlLoading(home, mainFrameRequest("https://vendor-site.example/about.html")))
            // A foreign host is also taken over, by handing it to the ACTION_VIEW intent checked
            // below.
            assertEquals(true, client.shouldOverrideUrlLoading(home, mainFrameRequest("https://other.example/page")))
        }
        val started = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://other.example/page", started.dataString)
    }

    @Test
    fun mainFrameErrorShowsRetryThatReloads() {
        val web = shownWebView()
        rule.runOnIdle {
            // A 500 on the main frame replaces the page with the error text and a retry button.
            shadowOf(web).webViewClient.onReceivedHttpError(
                web, mainFrameRequest("https://vendor-site.example/index.html"),
                WebResourceResponse("text/html", "utf-8", 500, "Server Error", emptyMap(), null),
            )
        }
        rule.onNodeWithText("Не удалось загрузить страницу").assertIsDisplayed()
        rule.onNodeWithText("Повторить").performClick()
        rule.onNodeWithText("Не удалось загрузить страницу").assertDoesNotExist()
        // Retry hides the error and reloads the WebView exactly once.
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun backWalksWebHistoryThenReturnsHome() {
        rule.onNodeWithText("Прайс").performClick()
        val web = shownWebView()
        val client = shadowOf(web).webViewClient
        rule.runOnIdle {
            shadowOf(web).pushEntryToHistory("https://vendor-site.example/price.html")
            shadowOf(web).pushEntryToHistory("https://vendor-site.example/price.html#panels")
            // Reporting the history change to the client is what lets the back handler learn that
            // the WebView can go back.
            client.doUpdateVisitedHistory(web, web.url, false)
        }
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // The first back press steps back inside the WebView and stays on the price tab.
        assertEquals(1, shadowOf(web).goBackInvocations)
        rule.onNodeWithText("Прайс").assertIsSelected()
        rule.runOnIdle { client.doUpdateVisitedHistory(web, web.url, false) }
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Главная").assertIsSelected()
        // After the next history update, the second back press switches to the home tab without
        // calling goBack again, so the count stays at 1.
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun siteTabForRules() {
        // A subdomain and a trailing slash after the file name still map to the price tab, index
        // 1. The site root over plain http maps to home, index 0.
        assertEquals(1, siteTabFor(Uri.parse("https://shop.vendor-site.example/a/price.html/")))
        assertEquals(0, siteTabFor(Uri.parse("http://vendor-site.example/")))
        // Each of these gives null: a host that only ends with the site's name, a site page with
        // no tab, and a non-web scheme.
        assertNull(siteTabFor(Uri.parse("https://evilvendor-site.example/price.html")))
        assertNull(siteTabFor(Uri.parse("https://vendor-site.example/about.html")))
        assertNull(siteTabFor(Uri.parse("mailto:info@vendor-site.example")))
    }
}
