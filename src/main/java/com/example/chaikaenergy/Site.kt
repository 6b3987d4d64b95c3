package com.example.chaikaenergy

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.dp

// Shared color, type and shape tokens.
object Site {
    /**
     * Colors are ARGB hex literals; the leading FF makes each one fully opaque.
     */
    val Bg = Color(0xFF293333)
    val BgSoft = Color(0xFF3E4A46)
    val HeroEnd = Color(0xFF20402C)
    val Page = Color(0xFFF7F8F5)
    val Card = Color.White
    val Text = Color(0xFF1C2624)
    val TextSoft = Color(0xFF5F6B64)
    val Line = Color(0xFFE6E9E3)
    val Accent = Color(0xFFFFD429)
    val AccentDark = Color(0xFFBF9F1F)
    val AccentText = Color(0xFF8A6A00)
    val OnAccent = Color(0xFF1A1204)
    val Green = Color(0xFF337A2B)
    val GreenLight = Color(0xFFA5CF67)
    val GreenBg = Color(0xFFEEF8E4)
    val Coral = Color(0xFFFF3057)
    val CoralDark = Color(0xFFC41F42)
    val Chip = Color(0xFFF6F8FB)
    val ResultBg = Color(0xFFFDF6E3)
    val ResultBorder = Color(0xFFF0DD8F)
    val NoteBg = Color(0xFFFFF8EC)
    val WarnBg = Color(0xFFFDEEEA)
    val WarnBorder = Color(0xFFF2B3B0)
    val WarnText = Color(0xFF7A2116)

    /**
     * Serif is a generic family, so the face comes from the device rather than a bundled font.
     */
    val Display: GenericFontFamily = FontFamily.Serif
    /**
     * One shared shape keeps the 14dp corner radius the same on every card.
     */
    val CardShape = RoundedCornerShape(14.dp)
}
