/*
 * Shared Compose building blocks for the calculator screen's look: section cards, note and warning
 * boxes, one Button that renders three kinds, a −/+ stepper and a dashed divider. Colours and
 * shapes all come from Site, so every widget follows the same palette. setExtra is the one place
 * that writes the extra price items into the view model's map.
 */
package com.example.chaikaenergy

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Общие элементы интерфейса в стиле сайта.

private val BoxShape = RoundedCornerShape(10.dp)

/** Карточка раздела: номер на цветной плашке, заголовок и содержимое. */
@Composable
fun GroupCard(
    index: String,
    title: String,
    badge: Color,
    onBadge: Color,
    content: @Composable ColumnScope.() -> Unit,
) {
    // clip comes before background, so the card fill follows the rounded card shape, and the
    // border uses the same shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Site.cardShape)
            .background(Site.card)
            .border(1.dp, Site.line, Site.cardShape)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                index,
                color = onBadge,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .background(badge, RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
            Spacer(Modifier.width(10.dp))
            Text(
                title,
                color = Site.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Site.display,
            )
        }
        // This fixed gap sits between the header and the content.
        Spacer(Modifier.height(12.dp))
        // No spacing is added here; callers place their own spacers.
        content()
    }
}

/** Пояснение на светлом фоне. */
@Composable
fun NoteBox(text: String) = InfoBox(text, Site.noteBg, null, Site.text)

/** Предупреждение или ошибка. */
@Composable
fun WarnBox(text: String) = InfoBox(text, Site.warnBg, Site.warnBorder, Site.warnText)

/**
 * When border is null, then(Modifier) adds nothing, which is how the note box skips the outline.
 */
@Composable
private fun InfoBox(text: String, bg: Color, border: Color?, color: Color) {
    Text(
        text,
        color = color,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        modifier = Modifier
            .fillMaxWidth()
            .background(bg, BoxShape)
            .then(if (border != null) Modifier.border(1.dp, border, BoxShape) else Modifier)
            .padding(12.dp),
    )
}

enum class ButtonKind { PRIMARY, OUTLINE, MINI }

/**
 * Кнопка сайта; content — иконка перед текстом. An OutlinedButton is a Button with no elevation
 * and a border, so one Button covers all three kinds.
 */
@Composable
fun SiteButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: ButtonKind = ButtonKind.PRIMARY,
    enabled: Boolean = true,
    content: (@Composable () -> Unit)? = null,
) {
    // MINI changes the corner radius, padding and font size, not only the colours.
    val mini = kind == ButtonKind.MINI
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(if (mini) 8.dp else 12.dp),
        colors = when (kind) {
            // The positional arguments are container, content, disabled container and disabled
            // content colours.
            ButtonKind.PRIMARY -> ButtonDefaults.buttonColors(Site.accent, Site.onAccent, Site.line, Site.textSoft)
            ButtonKind.OUTLINE -> ButtonDefaults.buttonColors(Color.Transparent, Site.text, Color.Transparent, Site.textSoft)
            ButtonKind.MINI -> ButtonDefaults.buttonColors(Site.chip, Site.text, Site.chip, Site.textSoft)
        },
        elevation = null,
        border = when (kind) {
            ButtonKind.PRIMARY -> null
            // The outline turns grey when the button is disabled, matching the disabled text
            // colour.
            ButtonKind.OUTLINE -> BorderStroke(1.5.dp, if (enabled) Site.green else Site.line)
            ButtonKind.MINI -> BorderStroke(1.dp, Site.line)
        },
        contentPadding = if (mini) PaddingValues(horizontal = 10.dp, vertical = 4.dp) else ButtonDefaults.ContentPadding,
    ) {
        // The 8dp gap appears only when there is an icon, so text-only buttons stay centred.
        if (content != null) {
            content()
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text,
            fontSize = if (mini) 12.sp else 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/** Счётчик «− значение +». */
@Composable
fun Stepper(value: Int, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        StepButton("−", onMinus)
        // The minimum width keeps short values from moving the + button as the number changes.
        Text(
            "$value",
            color = Site.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(min = 28.dp),
        )
        StepButton("+", onPlus)
    }
}

// Plain Text inside the clickable box, so tests can find the button by "−" or "+".
@Composable
private fun StepButton(text: String, onClick: () -> Unit) {
    // clickable comes after clip, so the press ripple stays inside the rounded corners.
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Site.chip)
            .border(1.dp, Site.line, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Site.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/** Пунктирный разделитель во всю ширину. */
@Composable
fun DashedDivider() {
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(1.dp),
    ) {
        // The line is drawn through the middle of the 1dp-high canvas.
        val y = size.height / 2f
        // The dash pattern is 8 px drawn and 6 px gap in raw pixels, so its spacing does not scale
        // with screen density.
        drawLine(
            color = Site.line,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f)),
        )
    }
}

/** Количество доп. позиции прайса; 0 и меньше убирает её из сметы. */
fun setExtra(vm: AiCalcViewModel, id: String, qty: Int) {
    // Keyed by price item id. A quantity of 0 or below deletes the key rather than storing a zero,
    // so the estimate never gets a zero-quantity line.
    if (qty <= 0) {
        vm.extras.remove(id)
    } else {
        vm.extras[id] = qty
    }
}
