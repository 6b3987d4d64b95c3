/*
 * Shows a four-tab Compose screen with a bottom navigation bar: three tabs show site pages in
 * WebViews, and the fourth, whose url is null, shows AiCalcScreen. MainScreen creates one
 * WebHolder per web tab on first visit and keeps them in a plain remembered map keyed by tab
 * index. Switching tabs only swaps which holder is displayed, and all holders are destroyed when
 * MainScreen leaves composition. Each holder's callback calls openSiteTab, which selects a tab and
 * creates its holder at the given URL if needed. siteTabFor maps a site Uri to a tab index, and
 * openExternally passes other links to another app.
 */
package com.example.chaikaenergy

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so the same instance survives configuration changes and is
     * handed to the AI tab.
     */
    private val calcViewModel: AiCalcViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same dark style is used for both system bars, so they take the site background
        // colour that also fills the Scaffold and the navigation bar.
        val style = SystemBarStyle.dark(Site.bg.toArgb())
        enableEdgeToEdge(
            statusBarStyle = style,
            navigationBarStyle = style,
        )
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Site.accent,
                    onPrimary = Site.onAccent,
                    secondary = Site.green,
                    background = Site.page,
                    surface = Color.White,
                    onSurface = Site.text,
                ),
            ) {
                MainScreen(calcViewModel)
            }
        }
    }
}

/**
 * The list index is the tab identity everywhere: it is the selected value, the key in the holders
 * map and the number siteTabFor returns (0, 1, 2). Reordering entries therefore also requires
 * updating siteTabFor.
 */
private val tabs = listOf(
    Tab("Главная", Icons.Default.Home, "https://vendor-site.example/index.html"),
    Tab("Прайс", Icons.AutoMirrored.Filled.List, "https://vendor-site.example/price.html"),
    Tab("Калькулятор", Icons.Default.Calculate, "https://vendor-site.example/calculator.html"),
    Tab("ИИ-Расчёт", Icons.Default.AutoAwesome, null),
)

@Composable
fun MainScreen(vm: AiCalcViewModel) {
    val context = LocalContext.current
    // Saveable, so the chosen tab survives recreation; the holders map below does not, so holders
    // are rebuilt lazily afterwards.
    val selected = rememberSaveable { mutableIntStateOf(0) }
    // A plain map, not Compose state, so adding to it triggers no recomposition. openSiteTab
    // relies on setting selected afterwards to refresh the screen.
    val holders = remember { mutableMapOf<Int, WebHolder>() }
    // Keeps the AI screen's saveable state under the key "ai" while another tab removes it from
    // composition.
    val saveableStateHolder = rememberSaveableStateHolder()
    // Hoisted here so the AI tab's scroll position outlives its removal when another tab is shown.
    val scrollState = rememberScrollState()

    // WebView хранятся в remember (не в SaveableState), поэтому при
    // смене вкладки мы их НЕ уничтожаем — только прячем/показываем.
    // Уничтожаются явно, когда компонент уходит из композиции.
    DisposableEffect(Unit) {
        onDispose {
            holders.values.forEach { it.destroy() }
            // Clearing after destroy ensures that no later getOrPut can return a destroyed holder.
            holders.clear()
        }
    }

    // Null on the AI tab. Otherwise the holder is reused or created on first visit, for example,
    // selecting tab 1 first creates a holder for the price URL with index 1.
    val activeHolder: WebHolder? = tabs[selected.intValue].url?.let { url ->
        holders.getOrPut(selected.intValue) {
            WebHolder(
                context,
                url,
                selected.intValue,
                { index, uri -> openSiteTab(holders, context, selected, index, uri) },
            )
        }
    }

    // With both handlers enabled, the later one takes precedence, so Back first walks the page
    // history and only then returns to tab 0. On tab 0 with no history, Back falls through to the
    // default behaviour.
    BackHandler(enabled = selected.intValue != 0) { selected.intValue = 0 }
    BackHandler(enabled = activeHolder?.canGoBack == true) {
        activeHolder?.webView?.goBack()
    }

    Scaffold(
        containerColor = Site.bg,
        bottomBar = {
            NavigationBar(containerColor = Site.bg) {
                // Clicking only changes the index; the matching holder is created on the next
                // composition.
                tabs.forEachIndexed { index, tab ->
                    NavigationBarItem(
                        selected = selected.intValue == index,
                        onClick = { selected.intValue = index },
                        icon = { Icon(tab.icon, contentDescription = tab.title) },
                        label = { Text(tab.title, fontSize = 11.sp, maxLines = 1) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Site.onAccent,
                            selectedTextColor = Site.accent,
                            indicatorColor = Site.accent,
                            unselectedIconColor = Color(0xFFB9C4BF),
                            unselectedTextColor = Color(0xFFB9C4BF),
                        ),
                    )
                }
            }
        },
    ) { inner ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .consumeWindowInsets(inner)
                .background(Site.page),
        ) {
            // Keying by tab gives each tab a fresh AndroidView, whose factory runs once per
            // instance. Without it, switching between web tabs would keep showing the first tab's
            // WebView.
            activeHolder?.let { holder ->
                key(selected.intValue) { WebTab(holder) }
            } ?: run {
                saveableStateHolder.SaveableStateProvider("ai") {
                    AiCalcScreen(vm, scrollState)
                }
            }
        }
    }
}

/** Переход с сайта во внутреннюю вкладку (index/price/calculator); null —
 *  обработать как внешнюю ссылку. */
internal fun siteTabFor(uri: Uri): Int? {
    // Scheme and host are compared in lower case; non-http(s) links and other hosts return null.
    val scheme = uri.scheme?.lowercase()
    val host = uri.host?.lowercase().orEmpty()
    if (scheme != "http" && scheme != "https") return null
    // The endsWith check accepts subdomains but requires the dot, so a host that merely ends with
    // the same letters is rejected.
    if (host != "vendor-site.example" && !host.endsWith(".vendor-site.example")) return null
    // Only the last path segment counts: "/shop/price.html/" trims to "/shop/price.html", which
    // gives "price.html" and tab 1. An empty or missing path gives 0, and "/catalog/" gives null.
    return when (uri.path?.trimEnd('/')?.substringAfterLast('/')?.lowercase()) {
        null, "", "index.html", "index.htm" -> 0
        "price.html" -> 1
        "calculator.html" -> 2
        else -> null
    }
}

internal fun openExternally(context: Context, uri: Uri): Boolean {
    val scheme = uri.scheme?.lowercase()
    val host = uri.host?.lowercase().orEmpty()
    // Uses the same scheme and host rule as siteTabFor.
    val isInternal = (scheme == "http" || scheme == "https") &&
        (host == "vendor-site.example" || host.endsWith(".vendor-site.example"))
    if (!isInternal) {
        // Any exception from startActivity, such as no app handling the Uri, is swallowed, and the
        // link still counts as handled.
        runCatching {
            // NEW_TASK allows starting from a Context that is not an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        return true
    }
    return false
}

/** Переключить вкладку, при необходимости создав её WebView. */
private fun openSiteTab(
    holders: MutableMap<Int, WebHolder>,
    context: Context,
    selected: MutableIntState,
    index: Int,
    uri: Uri,
) {
    // A new holder opens the exact linked URL rather than the tab's default page. An existing
    // holder is reloaded only when the link has a fragment or query, so a plain link keeps that
    // tab's current page and history.
    val existing = holders[index]
    if (existing == null) {
        // The new holder's callback recurses into openSiteTab with the same map and state.
        holders[index] = WebHolder(context, uri.toString(), index) { i, u ->
            openSiteTab(holders, context, selected, i, u)
        }
    } else if (uri.fragment != null || uri.query != null) {
        existing.webView.loadUrl(uri.toString())
    }
    // Changing selected triggers recomposition, and MainScreen's getOrPut then finds the holder
    // stored above.
    selected.intValue = index
}

@Composable
private fun WebTab(holder: WebHolder) {
    Box(modifier = Modifier.fillMaxSize()) {
        // The same WebView instance moves between AndroidView hosts, and a View may have only one
        // parent. The factory detaches it from the old host, and onRelease detaches it without
        // destroying it.
        AndroidView(
            factory = { _ ->
                // Если WebView ещё прикреплён к предыдущему хосту
                (holder.webView.parent as? ViewGroup)?.removeView(holder.webView)
                holder.webView
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { view ->
                (view.parent as? ViewGroup)?.removeView(view)
            },
        )
        // Shown only for progress strictly between 0 and 100; for example, 45 becomes 0.45.
        if (holder.progress in 1..99 && !holder.failed) {
            LinearProgressIndicator(
                progress = { holder.progress / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = Site.accent,
                trackColor = Color.Transparent,
            )
        }
        if (holder.failed) {
            // Drawn over the WebView with an opaque background, hiding the failed page.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Site.page)
                    .padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Не удалось загрузить страницу",
                    color = Site.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    "Проверьте подключение к интернету и повторите попытку.",
                    color = Site.textSoft,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 8.dp, bottom = 20.dp),
                    textAlign = TextAlign.Center,
                )
                // failed is cleared before reload so the overlay disappears at once; whether it
                // returns depends on the reload's outcome.
                SiteButton("Повторить", onClick = {
                    holder.failed = false
                    holder.webView.reload()
                })
            }
        }
    }
}
