/*
 * Builds the photo step of the calculator. For each of two roles, panels and inverter with
 * batteries, a card lets the user take or pick a photo, shows it with an editable four-corner
 * zone, and offers an AI analysis whose result is listed under the card. Photos, zones, busy
 * state, messages and analyses live in AiCalcViewModel: the cards read them and write back through
 * setPhoto, removePhoto, analyze and the zone setters. Zone corners are fractions from 0 to 1 of
 * the image box, so the drag code divides touch pixels by the box size and the drawing helpers
 * multiply by the canvas size. The overlays place rectangles given in unit (u, v) space into the
 * quad by bilinear interpolation, so the panel and equipment sketches follow a skewed frame.
 */
package com.example.chaikaenergy

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

// Drags the zone corner nearest to the first touch while the pointer stays pressed.
private suspend fun AwaitPointerEventScope.dragZonePoint(
    currentZone: State<Quad>,
    currentChange: State<(Quad) -> Unit>,
) {
    // Converts a fractional corner into pixels of the pointer area; for example, Pt(0.5, 0.25) in
    // a 400×300 box gives (200, 75).
    fun Pt.toOffset(w: Float, h: Float) = Offset(x * w, y * h)
    // With requireUnconsumed = false, a gesture starts even when another handler has already
    // consumed the press.
    val down = awaitFirstDown(requireUnconsumed = false)
    // size is the pointer-input area, which here is the Canvas itself, and it is read once per
    // gesture.
    val w = size.width.toFloat()
    val h = size.height.toFloat()
    // The zone is read through State because the pointerInput(Unit) block is never restarted, so a
    // captured Quad would go stale.
    val handles = currentZone.value.points()
    val grabPx = 34.dp.toPx()
    // Picks the corner index with the smallest straight-line distance to the first touch; the
    // elvis return happens only if the corner list is empty.
    val nearest = handles.indices.minByOrNull { i ->
        hypot(handles[i].toOffset(w, h).x - down.position.x, handles[i].toOffset(w, h).y - down.position.y)
    } ?: return
    val distance = hypot(
        handles[nearest].toOffset(w, h).x - down.position.x,
        handles[nearest].toOffset(w, h).y - down.position.y,
    )
    // Presses farther than 34 dp from every corner are left unconsumed and start no drag; at
    // density 2 that limit is 68 px.
    if (distance > grabPx) return
    // Consuming the press marks the gesture as taken for any handler that checks consumption.
    down.consume()
    // Keeps the handle at the same distance from the finger as when it was grabbed.
    val grabOffsetX = handles[nearest].toOffset(w, h).x - down.position.x
    val grabOffsetY = handles[nearest].toOffset(w, h).y - down.position.y

    // The loop ends only when the tracked pointer is released or no longer appears in an event.
    while (true) {
        val event = awaitPointerEvent()
        // Only the pointer that started the gesture moves the corner; other fingers are ignored.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (!change.pressed) return
        if (change.positionChanged()) {
            // The new corner is the finger position plus the grab offset, divided by the box size
            // and clamped to 0..1 so it stays on the photo; for example, a finger at x 390 with
            // offset +20 in a 400 px box gives 410/400, which is clamped to 1.0.
            val next = Pt(
                ((change.position.x + grabOffsetX) / w).coerceIn(0f, 1f),
                ((change.position.y + grabOffsetY) / h).coerceIn(0f, 1f),
            )
            // Each move replaces one corner of the latest zone and hands the result to the latest
            // callback; the stored zone comes back through recomposition into currentZone.
            currentChange.value(currentZone.value.withPoint(nearest, next))
            change.consume()
        }
    }
}

/**
 * Fill and outline colours of the panel cells drawn by drawPanelsOnZone.
 */
private val PanelFill = Color(0xCC0D254C)
private val PanelEdge = Color(0xFFE0E6EE)

/** Группа 06 — ИИ-примерка по фото и редактируемые зоны на снимках. */
@Composable
fun PhotoGroup(model: AiCalcViewModel, state: CalcState) {
    GroupCard(
        "06",
        "ИИ-примерка по фото",
        Site.green,
        Color.White,
    ) {
        NoteBox(
            "Добавьте фото места для панелей и места для инвертора с аккумуляторами. " +
                "ИИ изучит снимок, найдёт подходящую зону и подскажет риски. Зону можно " +
                "поправить самому, перетащив угловые точки: схема панелей и оборудования " +
                "рисуется прямо на фото."
        )
        // When hasKey is false, only this warning appears; the analysis button in PhotoCard is
        // disabled by the same flag.
        if (!OpenRouterService.hasKey) {
            Spacer(Modifier.height(10.dp))
            WarnBox(
                "Ключ OpenRouter не задан — ИИ-функции отключены, остальной расчёт работает. " +
                    "Добавьте OPENROUTER_API_KEY в local.properties и пересоберите приложение."
            )
        }
        Spacer(Modifier.height(12.dp))
        // While aiBusy is true, a status row with a cancel button is shown; a null aiStatus shows
        // as empty text.
        if (model.aiBusy) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Site.green,
                    strokeWidth = 2.5.dp,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    model.aiStatus ?: "",
                    color = Site.text,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                )
                SiteButton("Отмена", onClick = { model.cancelAi() }, kind = ButtonKind.MINI)
            }
            Spacer(Modifier.height(10.dp))
        }
        // aiMessage is shown as a warning when isError is true, otherwise as a note.
        model.aiMessage?.let {
            if (it.isError) WarnBox(it.text) else NoteBox(it.text)
            Spacer(Modifier.height(10.dp))
        }

        // Both cards share model and state, but each gets its own photo, zone, zone setter and
        // analysis.
        PhotoCard(
            model = model,
            state = state,
            role = PhotoRole.PANELS,
            title = "Фото места для панелей",
            hint = "Крыша, участок или стена, где будут стоять панели. Снимайте так, " +
                "чтобы вся площадка была в кадре.",
            photo = model.panelsPhoto,
            zone = model.panelsZone,
            onZoneChange = { model.panelsZone = it },
            analysis = model.panelsAnalysis,
        )

        Spacer(Modifier.height(18.dp))

        PhotoCard(
            model = model,
            state = state,
            role = PhotoRole.INVERTER,
            title = "Фото места для инвертора и АКБ",
            hint = "Стена или угол помещения, где будут висеть инвертор и стоять аккумуляторы.",
            photo = model.inverterPhoto,
            zone = model.inverterZone,
            onZoneChange = { model.inverterZone = it },
            analysis = model.inverterAnalysis,
        )
    }
}

@Composable
private fun PhotoCard(
    model: AiCalcViewModel,
    state: CalcState,
    role: PhotoRole,
    title: String,
    hint: String,
    photo: LoadedPhoto?,
    zone: Quad,
    onZoneChange: (Quad) -> Unit,
    analysis: PhotoAnalysis?,
) {
    val context = LocalContext.current
    // rememberSaveable keeps the URI of the pending camera file across activity recreation while
    // the camera app is open, since the result callback needs it.
    val cameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }

    // The picker returns null on cancel, and only a non-null URI sets the photo.
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) model.setPhoto(role, uri) }

    // TakePicture writes into the URI passed at launch and returns only a success flag, so the URI
    // is read back from cameraUri.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        if (ok) cameraUri.value?.let { model.setPhoto(role, it) }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, color = Site.text, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            fontFamily = Site.display)
        Text(hint, color = Site.textSoft, fontSize = 12.sp, lineHeight = 17.sp)

        // Without a photo the card shows a 4:3 placeholder with camera and gallery buttons; with
        // one it shows the zone editor and its controls.
        if (photo == null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(4f / 3f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Site.chip)
                    .border(1.5.dp, Site.line, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Default.AddAPhoto,
                        contentDescription = null,
                        tint = Site.green,
                        modifier = Modifier.size(42.dp),
                    )
                    Spacer(Modifier.height(6.dp))
                    Text("Добавьте фото", color = Site.textSoft, fontSize = 14.sp)
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SiteButton(
                    "Снять", { openCamera(context, cameraLauncher, cameraUri) },
                    modifier = Modifier.weight(1f),
                    content = cameraIcon,
                )
                SiteButton(
                    "Из галереи", { openGallery(galleryLauncher) },
                    modifier = Modifier.weight(1f), kind = ButtonKind.OUTLINE,
                    content = galleryIcon,
                )
            }
        } else {
            ZoneEditor(
                photo = photo,
                zone = zone,
                onZoneChange = onZoneChange,
                overlay = remember<DrawScope.(Quad) -> Unit>(
                    role, state.panelsCount, state.gridRows, state.gridCols, state.batteriesCount
                ) {
                    { q ->
                        if (role == PhotoRole.PANELS) {
                            drawPanelsOnZone(q, state.gridRows, state.gridCols, state.panelsCount)
                        } else {
                            drawEquipmentOnZone(q, state.batteriesCount)
                        }
                    }
                },
                role = role,
                state = state,
            )
            Text(
                if (role == PhotoRole.PANELS)
                    "Потяните за жёлтые точки, чтобы совместить рамку с нужной поверхностью. " +
                        "Схема показывает ${state.panelsCount} панелей."
                else
                    "Потяните за жёлтые точки, чтобы обозначить место для оборудования.",
                color = Site.textSoft, fontSize = 11.5.sp, lineHeight = 16.sp,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SiteButton(
                    "Снять заново", { openCamera(context, cameraLauncher, cameraUri) },
                    modifier = Modifier.weight(1f), kind = ButtonKind.MINI,
                )
                SiteButton(
                    "Другое фото", { openGallery(galleryLauncher) },
                    modifier = Modifier.weight(1f), kind = ButtonKind.MINI,
                )
                SiteButton("Убрать", onClick = { model.removePhoto(role) }, kind = ButtonKind.MINI)
            }
            // Analysis can start only when no AI request is running and a key is present.
            SiteButton(
                "ИИ-анализ фото", { model.analyze(role) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !model.aiBusy && OpenRouterService.hasKey,
                content = autoAwesomeIcon,
            )
        }

        // The last analysis is shown whenever it is non-null, whether or not a photo is loaded.
        analysis?.let { AnalysisCard(it) }
    }
}

private fun openCamera(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    state: MutableState<Uri?>,
) {
    // The camera file is created first, then wrapped in a content URI whose authority must match a
    // FileProvider declared for the app package.
    val file = ImageUtils.newCameraFile(context)
    val uri = FileProvider.getUriForFile(
        context, "${context.packageName}.fileprovider", file
    )
    // The URI is stored before launch so that the result callback can pass it to setPhoto.
    state.value = uri
    launcher.launch(uri)
}

private fun openGallery(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    // Restricts the system picker to images only.
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

@Composable
private fun AnalysisCard(analysis: PhotoAnalysis) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Site.greenBg)
            .border(1.dp, Site.greenLight, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // suitable is three-valued: null gives a neutral heading instead of a verdict.
        val verdict = when (analysis.suitable) {
            true -> "Место подходит"
            false -> "Место требует внимания"
            null -> "Заключение ИИ"
        }
        Text(
            buildString {
                append(verdict)
                // The surface is appended after a separator only when it is not blank, giving for
                // example "Место подходит · " followed by the surface text.
                if (analysis.surface.isNotBlank()) append(" · ").append(analysis.surface)
            },
            color = Site.green, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
        )
        if (analysis.summary.isNotBlank()) {
            Text(analysis.summary, color = Site.text, fontSize = 13.sp, lineHeight = 18.sp)
        }
        if (analysis.obstacles.isNotEmpty()) {
            Text("Препятствия:", color = Site.text, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            analysis.obstacles.forEach { x ->
                Text("• $x", color = Site.text, fontSize = 12.5.sp, lineHeight = 17.sp)
            }
        }
        if (analysis.recommendations.isNotEmpty()) {
            Text("Рекомендации:", color = Site.text, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            analysis.recommendations.forEach { x ->
                Text("• $x", color = Site.text, fontSize = 12.5.sp, lineHeight = 17.sp)
            }
        }
        Text(
            "Анализ выполнила модель ${OpenRouterService.shortName(analysis.modelUsed)}. " +
                "Это подсказка, а не проектное решение.",
            color = Site.textSoft, fontSize = 10.5.sp,
        )
    }
}

@Composable
private fun ZoneEditor(
    photo: LoadedPhoto,
    zone: Quad,
    onZoneChange: (Quad) -> Unit,
    overlay: DrawScope.(Quad) -> Unit,
    role: PhotoRole,
    state: CalcState,
) {
    // Wrapping zone and callback in updated state lets the long-lived pointer coroutine see
    // current values without restarting, because a restart would cancel a drag in progress.
    val zoneNow = rememberUpdatedState(zone)
    val onZoneChangeNow = rememberUpdatedState(onZoneChange)
    val tm = rememberTextMeasurer()

    // The box takes photo.aspect as its width-to-height ratio and the image fills it with
    // FillBounds, so the same fractional coordinates point to the same spot on the photo and on
    // the canvas.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(photo.aspect)
            .clip(RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            bitmap = photo.image,
            contentDescription = "Фото объекта",
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.fillMaxSize(),
        )
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // awaitEachGesture runs dragZonePoint again for every new press after the
                    // previous one ends.
                    awaitEachGesture { dragZonePoint(zoneNow, onZoneChangeNow) }
                },
        ) {
            // Draw order puts the overlay under the frame and its handles, with the inverter label
            // on top of both.
            overlay(this, zone)
            drawZoneFrame(zone)
            if (role == PhotoRole.INVERTER) {
                drawLabel(tm, zone, state)
            }
        }
    }
}

/** Подмена одной вершины четырёхугольника. */
private fun Quad.withPoint(i: Int, p: Pt): Quad = when (i) {
    // Indices 0, 1 and 2 replace tl, tr and br; any other index replaces bl.
    0 -> copy(tl = p)
    1 -> copy(tr = p)
    2 -> copy(br = p)
    else -> copy(bl = p)
}

private fun DrawScope.drawZoneFrame(q: Quad) {
    val w = size.width
    val h = size.height
    // The outline runs tl → tr → br → bl and closes back to tl, so it is drawn as one closed shape
    // even when corners cross.
    val path = Path().apply {
        moveTo(q.tl.x * w, q.tl.y * h)
        lineTo(q.tr.x * w, q.tr.y * h)
        lineTo(q.br.x * w, q.br.y * h)
        lineTo(q.bl.x * w, q.bl.y * h)
        close()
    }
    // лёгкая заливка зоны
    drawPath(path, Color(0x22FFD429))
    // контур
    drawPath(
        path,
        Site.accent,
        style = Stroke(
            width = 3.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(18f, 10f)),
        ),
    )
    // угловые точки
    q.points().forEach { p ->
        val c = Offset(p.x * w, p.y * h)
        // Each handle is three concentric circles with radii of 11, 8 and 2.5 dp.
        drawCircle(Color.White, 11.dp.toPx(), c)
        drawCircle(Site.accent, 8.dp.toPx(), c)
        drawCircle(Site.onAccent, 2.5.dp.toPx(), c)
    }
}

private fun DrawScope.drawLabel(tm: TextMeasurer, q: Quad, c: CalcState) {
    val w = size.width
    val h = size.height
    // The battery count appears in the label only when it is positive.
    val text = if (c.batteriesCount > 0)
        "Инвертор + АКБ ×${c.batteriesCount}" else "Инвертор"
    val layout = tm.measure(
        text,
        style = TextStyle(color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold),
    )
    // The label is anchored to the leftmost of the two left corners and sits 6 px above the higher
    // of the two top corners.
    val leftX = min(q.tl.x, q.bl.x) * w
    val topY = min(q.tl.y, q.tr.y) * h - layout.size.height - 6f
    // Horizontal clamping keeps the label and its 8 px padding inside the canvas; max(0, …) keeps
    // the range valid when the label is wider than the canvas, since coerceIn rejects a maximum
    // below the minimum.
    val x = leftX.coerceIn(0f, max(0f, w - layout.size.width - 8f))
    // When the zone is near the top edge, the label is pushed down to y = 2 and overlaps the zone
    // instead of leaving the canvas.
    val y = topY.coerceAtLeast(2f)
    // The backing rectangle extends 4 px past the text on each side and 2 px above and below it.
    drawRect(
        Color(0xCC293333),
        topLeft = Offset(x - 4f, y - 2f),
        size = Size(layout.size.width + 8f, layout.size.height + 4f),
    )
    drawText(layout, topLeft = Offset(x, y))
}

/** Точка внутри четырёхугольника по нормированным координатам (u — слева направо, v — сверху вниз). */
private fun Quad.at(u: Float, v: Float, w: Float, h: Float): Offset {
    // Bilinear blend: it first interpolates by u along the top edge and along the bottom edge,
    // then by v between those two points; u = v = 0 gives tl, and u = v = 0.5 gives the average of
    // all four corners.
    val x = (1 - v) * ((1 - u) * tl.x + u * tr.x) + v * ((1 - u) * bl.x + u * br.x)
    val y = (1 - v) * ((1 - u) * tl.y + u * tr.y) + v * ((1 - u) * bl.y + u * br.y)
    return Offset(x * w, y * h)
}

/**
 * Maps the corners of the unit rectangle (u0, v0)–(u1, v1) into the quad and joins them with
 * straight lines.
 */
private fun DrawScope.cellPath(q: Quad, u0: Float, v0: Float, u1: Float, v1: Float): Path {
    return Path().apply {
        val w = size.width
        val h = size.height
        val a = q.at(u0, v0, w, h)
        moveTo(a.x, a.y)
        val b = q.at(u1, v0, w, h)
        lineTo(b.x, b.y)
        val c = q.at(u1, v1, w, h)
        lineTo(c.x, c.y)
        val d = q.at(u0, v1, w, h)
        lineTo(d.x, d.y)
        close()
    }
}

/** Схема панелей: не больше [count] прямоугольников в сетке [rows]×[cols]. */
fun DrawScope.drawPanelsOnZone(q: Quad, rows: Int, cols: Int, count: Int) {
    // A non-positive row count, column count or panel count draws nothing.
    if (rows <= 0 || cols <= 0 || count <= 0) return
    var drawn = 0
    // Cells are filled row by row and drawing stops after count cells, so a count below rows×cols
    // leaves the last cells empty, and a count above it is capped at rows×cols.
    for (r in 0 until rows) {
        for (c in 0 until cols) {
            if (drawn >= count) return
            drawn++
            val inset = 0.06f
            // Each side is inset by 6% of a cell width; with cols = 4 and c = 1, u0 = 0.25 + 0.015
            // = 0.265 and u1 = 0.5 − 0.015 = 0.485.
            val u0 = c / cols.toFloat() + inset / cols
            val u1 = (c + 1) / cols.toFloat() - inset / cols
            val v0 = r / rows.toFloat() + inset / rows
            val v1 = (r + 1) / rows.toFloat() - inset / rows
            val path = cellPath(q, u0, v0, u1, v1)
            drawPath(path, PanelFill)
            // ячейки на панели
            for (k in 1..2) {
                // Two divider lines sit at one third and two thirds of the cell width and run the
                // full cell height from v0 to v1.
                val uk = u0 + (u1 - u0) * k / 3f
                val a = q.at(uk, v0, size.width, size.height)
                val b = q.at(uk, v1, size.width, size.height)
                drawLine(Color(0x5590CAF9), a, b, strokeWidth = 1.2.dp.toPx())
            }
            // The edge is stroked last so that it lies over the fill and the dividers.
            drawPath(path, PanelEdge, style = Stroke(1.6.dp.toPx()))
        }
    }
}

/** Зона под инвертор + стоящие аккумуляторы. */
fun DrawScope.drawEquipmentOnZone(q: Quad, batteries: Int) {
    // корпус инвертора (верхняя левая часть)
    val invRect = cellPath(q, 0.04f, 0.10f, 0.42f, 0.62f)
    // The inverter body covers a fixed unit region in the upper left of the zone, so it scales and
    // skews with the frame.
    drawPath(invRect, Color(0xEEF1F3F2))
    drawPath(invRect, Site.textSoft, style = Stroke(2.dp.toPx()))
    // дисплей инвертора
    val disp = cellPath(q, 0.12f, 0.16f, 0.34f, 0.26f)
    drawPath(disp, Site.bg)

    // аккумуляторы стоим в столбик справа от инвертора
    val shown = batteries.coerceIn(0, 6)
    // At most six batteries are drawn; a negative count is treated as zero.
    if (shown > 0) {
        val colW = 0.44f
        for (k in 0 until shown) {
            // Each slot is 0.8/6 ≈ 0.133 of the zone height, stacked upward from v = 0.96; k = 0
            // spans 0.827–0.96, and k = 5 reaches up to v = 0.16.
            val v1 = 0.96f - k * (0.8f / 6)
            val v0 = v1 - 0.8f / 6
            // Batteries fill a column from u = 0.52 to 0.96, and the 0.012 offset leaves a small
            // gap above each one.
            val bat = cellPath(q, 0.52f, v0 + 0.012f, 0.52f + colW, v1)
            drawPath(bat, Color(0xE61C2624))
            drawPath(bat, Color(0xFF90CAF9), style = Stroke(1.4.dp.toPx()))
        }
    }
}
