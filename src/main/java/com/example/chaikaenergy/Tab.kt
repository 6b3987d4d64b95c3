package com.example.chaikaenergy

import androidx.compose.ui.graphics.vector.ImageVector

/** Вкладка нижней панели; url == null — встроенный ИИ-калькулятор. */
data class Tab(val title: String, val icon: ImageVector, val url: String?)
