/*
 * Holds shared Compose styling values in one singleton object: a color palette, a display font
 * family and a rounded card shape, each read directly as a property.
 */
package com.example.chaikaenergy

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.dp

// Shared color, type and shape tokens.
object Site {
    /**
     * Each color is a 0xAARRGGBB long, and the leading FF alpha makes every one fully opaque.
     */
    val bg = Color(0xFF293333)
    val bgSoft = Color(0xFF3E4A46)
    val heroEnd = Color(0xFF20402C)
    val page = Color(0xFFF7F8F5)
    val card = Color.White
    val text = Color(0xFF1C2624)
    val textSoft = Color(0xFF5F6B64)
    val line = Color(0xFFE6E9E3)
    val accent = Color(0xFFFFD429)
    val accentDark = Color(0xFFBF9F1F)
    val accentText = Color(0xFF8A6A00)
    val onAccent = Color(0xFF1A1204)
    val green = Color(0xFF337A2B)
    val greenLight = Color(0xFFA5CF67)
    val greenBg = Color(0xFFEEF8E4)
    val coral = Color(0xFFFF3057)
    val coralDark = Color(0xFFC41F42)
    val chip = Color(0xFFF6F8FB)
    val resultBg = Color(0xFFFDF6E3)
    val resultBorder = Color(0xFFF0DD8F)
    val noteBg = Color(0xFFFFF8EC)
    val warnBg = Color(0xFFFDEEEA)
    val warnBorder = Color(0xFFF2B3B0)
    val warnText = Color(0xFF7A2116)

    /**
     * Typed as GenericFontFamily, so only a generic family such as Serif fits here.
     */
    val display: GenericFontFamily = FontFamily.Serif
    /**
     * All four corners use the same 14 dp radius.
     */
    val cardShape = RoundedCornerShape(14.dp)
}
