/*
 * Keeps one WebView per site tab and exposes its loading progress, failure state and back-history
 * as Compose state for the UI to observe. Every navigation goes through shouldOverrideUrlLoading.
 * External links are handed off first; links that belong to another site tab go to onSiteTab, and
 * the rest load in place. The view starts loading in the constructor, and destroy() must be the
 * last call on the holder.
 */
package com.example.chaikaenergy

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Один WebView вкладки сайта, создаётся один раз и живёт между переключениями вкладок.
 * Ссылки наружу открываются вне приложения, ссылки на другие вкладки сайта — через [onSiteTab].
 */
class WebHolder(
    context: Context,
    url: String,
    index: Int,
    onSiteTab: (Int, Uri) -> Unit,
) {
    /**
     * Holds 0–100 from onProgressChanged; it can be read outside but written only here.
     */
    var progress by mutableIntStateOf(0)
        private set
    /**
     * Unlike progress and canGoBack, this flag is publicly writable. It is also reset here
     * whenever a new page starts.
     */
    var failed by mutableStateOf(false)
    /**
     * Mirrors webView.canGoBack() after each history update, so Compose can read it without
     * touching the WebView.
     */
    var canGoBack by mutableStateOf(false)
        private set

    val webView: WebView = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // Returning true cancels loading in this WebView. External handling is checked
                // first, so such links never reach the site-tab mapping.
                if (openExternally(context, uri)) return true
                val tab = siteTabFor(uri)
                // A null tab (not a site page) or this holder's own tab falls through and loads
                // here.
                if (tab != null && tab != index) {
                    onSiteTab(tab, uri)
                    return true
                }
                return false
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                failed = false
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures set the flag; a broken image or script on a page that
                // loaded does not.
                if (request.isForMainFrame) failed = true
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                // HTTP error responses, such as 404 or 500, count as failures for the main frame
                // too.
                if (request.isForMainFrame) failed = true
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                canGoBack = view.canGoBack()
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The qualifier is required: inside WebView.apply, a plain progress would resolve
                // to the WebView's own read-only progress property.
                this@WebHolder.progress = newProgress
            }
        }
        // Loading starts as soon as the holder is built.
        loadUrl(url)
    }

    /**
     * stopLoading comes first so no callbacks arrive for a load in progress. After destroy the
     * WebView must not be used again.
     */
    fun destroy() {
        webView.stopLoading()
        webView.destroy()
    }
}
