package com.example.chaikaenergy

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.dp
import kotlin.math.hypot
import kotlin.ranges.coerceIn

// Drags the zone corner nearest to the first touch while the pointer stays pressed.
private suspend fun AwaitPointerEventScope.dragZonePoint(
    currentZone: State<Quad>,
    currentChange: State<(Quad) -> Unit>,
) {
    // Zone points are fractions of the size; with w = 800, x = 0.5 maps to 400 px.
    fun Pt.toOffset(w: Float, h: Float) = Offset(x * w, y * h)
    // Also accepts a touch that another handler has already consumed.
    val down = awaitFirstDown(requireUnconsumed = false)
    val w = size.width.toFloat()
    val h = size.height.toFloat()
    val handles = currentZone.value.points()
    val grabPx = 34.dp.toPx()
    val nearest = handles.indices.minByOrNull { i ->
        hypot(handles[i].toOffset(w, h).x - down.position.x, handles[i].toOffset(w, h).y - down.position.y)
    } ?: return
    val distance = hypot(
        handles[nearest].toOffset(w, h).x - down.position.x,
        handles[nearest].toOffset(w, h).y - down.position.y,
    )
    // Touches farther than 34 dp from every corner stay unconsumed for other gestures.
    if (distance > grabPx) return
    down.consume()
    // Keeps the handle at the same distance from the finger as when it was grabbed.
    val grabOffsetX = handles[nearest].toOffset(w, h).x - down.position.x
    val grabOffsetY = handles[nearest].toOffset(w, h).y - down.position.y

    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (!change.pressed) return
        if (change.positionChanged()) {
            // Clamping keeps the corner inside the area even when the finger leaves it.
            val next = Pt(
                ((change.position.x + grabOffsetX) / w).coerceIn(0f, 1f),
                ((change.position.y + grabOffsetY) / h).coerceIn(0f, 1f),
            )
            // Builds on the zone as it is now, not as it was at touch-down.
            currentChange.value(currentZone.value.withPoint(nearest, next))
            change.consume()
        }
    }
}
