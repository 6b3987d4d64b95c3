package com.example.chaikaenergy

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

class MainActivity : ComponentActivity() {

    /**
     * Scoped to the activity, so the same instance survives configuration changes and is handed to
     * MainScreen.
     */
    private val calcViewModel: AiCalcViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dark style draws light bar icons over Site.bg. One style object is shared so the
        // status and navigation bars always match.
        val style = SystemBarStyle.dark(Site.bg.toArgb())
        // Runs before setContent so the content is drawn behind the system bars.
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
