/*
 * Builds prompts that ask a model for a fixed JSON reply, then turns the model's text back into a
 * PhotoAnalysis. analysis joins a task for the photo's role with the shared schema and zone rules.
 * parseAnalysis runs extractJsonObject first, then parseZone (through point) and stringList for
 * each field. It returns null when nothing useful survives. Zone corners are scaled to 0–1
 * fractions before they reach Quad.fromPoints.
 */
package com.example.chaikaenergy

import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/*
 * Разбор ответов ИИ: извлечение JSON, нормализация зоны на фото, заготовки вида ответа.
 */

private const val JSON_SCHEMA =
    "{\"suitable\": true или false, \"surface\": \"тип поверхности по-русски\", " +
        "\"summary\": \"1–3 предложения по-русски\", " +
        "\"obstacles\": [\"...\"], " +
        "\"zone\": {\"tl\":[x,y], \"tr\":[x,y], \"br\":[x,y], \"bl\":[x,y]}, " +
        "\"recommendations\": [\"...\"]}"

/**
 * Gives the model the corner order and the 0–1 frame that parseZone expects, but parseZone also
 * accepts 0–100 percentages.
 */
private const val ZONE_RULES =
    "Координаты zone — доли ширины и высоты фото от 0 до 1 (x — вправо, y — вниз): " +
        "tl — верхний левый угол зоны, tr — верхний правый, br — нижний правый, bl — нижний левый. " +
        "Если подходящего места на фото нет, поставь suitable=false и zone=null."

/** Промпты анализа фото: данные расчёта, задача и формат ответа. */
internal object AiPrompts {
    /**
     * PANELS reads the site, array and panel fields of ctx; INVERTER reads the inverter, battery
     * and distance fields.
     */
    fun analysis(role: PhotoRole, ctx: AiContext): String {
        val task = when (role) {
            PhotoRole.PANELS ->
                "Ты инженер по солнечным электростанциям. На фото — место для солнечных панелей. " +
                    "Здание: ${fmt(ctx.buildingLenM)}×${fmt(ctx.buildingWidM)} м, высота ${fmt(ctx.buildingHeightM)} м. " +
                    "Площадка под панели: ${fmt(ctx.areaLenM)}×${fmt(ctx.areaWidM)} м, монтаж: ${ctx.mount.label.lowercase()}. " +
                    "Панелей: ${ctx.panelCount} (${ctx.rows} ряд. × ${ctx.cols}, ${ctx.orientation.label}), " +
                    "модель ${ctx.panelName}, ${ctx.panelPowerW} Вт, ${ctx.panelLenMm}×${ctx.panelWidMm} мм; " +
                    "массив ${fmt(ctx.arrayKw)} кВт. " +
                    "Найди на фото зону, где разместить панели. Перечисли препятствия (трубы, антенны, окна, " +
                    "деревья) и риски затенения, дай рекомендации."
            PhotoRole.INVERTER ->
                "Ты инженер по солнечным электростанциям. На фото — помещение для инвертора и аккумуляторов. " +
                    "Инвертор: ${ctx.inverterName ?: "не выбран"}. " +
                    "Аккумуляторов: ${ctx.batteryCount}, модель ${ctx.batteryName}. " +
                    "Расстояние до панелей: ${ctx.distanceM} м. " +
                    "Найди на стене зону для инвертора и аккумуляторов. Перечисли риски (влага, нагрев, " +
                    "вентиляция, доступ для обслуживания) и дай рекомендации."
        }
        // Both roles end with the same reply format, so parseAnalysis handles either answer.
        return "$task\n\nОтветь только JSON-объектом вида:\n$JSON_SCHEMA\n$ZONE_RULES"
    }
}

/** Достаёт JSON-объект из ответа: текст от первой '{' до последней '}'. */
internal fun extractJsonObject(raw: String): JSONObject? {
    // Убираем блоки <think>…</think> и markdown-ограждения.
    val s = raw.replace(Regex("(?s)<think>.*?</think>"), "").replace("```json", "").replace("```", "").trim()
    // The first '{' and the last '}' bound the object, so text around it is dropped while nested
    // braces stay inside.
    val start = s.indexOf('{')
    val end = s.lastIndexOf('}')
    if (start < 0 || end <= start) return null
    // Malformed JSON between the braces gives null instead of an exception.
    return try { JSONObject(s.substring(start, end + 1)) } catch (e: JSONException) { null }
}

private fun stringList(obj: JSONObject, key: String): List<String> {
    // A missing key gives an empty list. A plain string is split on newlines and semicolons, so
    // "a; b\nc" becomes [a, b, c].
    val arr = obj.opt(key) ?: return emptyList()
    return when (arr) {
        is JSONArray -> (0 until arr.length()).mapNotNull { i ->
            arr.optString(i).trim().takeIf { it.isNotEmpty() }
        }
        is String -> arr.split('\n', ';').map { it.trim() }.filter { it.isNotEmpty() }
        else -> emptyList()
    }
}

/**
 * Accepts a corner either as an array [x, y] or as an object {x, y}; the object form is tried only
 * if the array form fails.
 */
private fun point(obj: JSONObject, key: String): Pt? {
    obj.optJSONArray(key)?.let { a ->
        if (a.length() >= 2) {
            val x = a.optDouble(0, Double.NaN); val y = a.optDouble(1, Double.NaN)
            if (!x.isNaN() && !y.isNaN()) return Pt(x.toFloat(), y.toFloat())
        }
    }
    obj.optJSONObject(key)?.let { o ->
        val x = o.optDouble("x", Double.NaN); val y = o.optDouble("y", Double.NaN)
        if (!x.isNaN() && !y.isNaN()) return Pt(x.toFloat(), y.toFloat())
    }
    return null
}

/**
 * Координаты в долях 0–1 или в процентах 0–100 приводятся к 0–1. Не смогли распарсить или
 * четырёхугольник слишком мал → null.
 */
internal fun parseZone(obj: JSONObject?): Quad? {
    obj ?: return null
    // A missing corner aborts the whole zone, because the non-local return exits parseZone with
    // null.
    val pts = listOf("tl", "tr", "br", "bl").map { point(obj, it) ?: return null }
    val maxCoord = pts.fold(0f) { m, p -> maxOf(m, p.x, p.y) }
    val minCoord = pts.fold(1f) { m, p -> minOf(m, p.x, p.y) }
    // Coordinates below -0.05 or above 100.5 reject the zone.
    if (minCoord < -0.05f || maxCoord > 100.5f) return null
    // Any value above 1.5 switches the zone to percent. Corners of 10..90 become 0.1..0.9, while a
    // small overshoot such as 1.02 stays a fraction and is clamped to 1.
    val scale = if (maxCoord > 1.5f) 100f else 1f
    val norm = pts.map { Pt((it.x / scale).coerceIn(0f, 1f), (it.y / scale).coerceIn(0f, 1f)) }
    val quad = Quad.fromPoints(norm) ?: return null
    // Zones whose area() is below 0.015 are rejected as too small.
    return if (quad.area() < 0.015f) null else quad
}

/** Разбирает JSON-ответ модели; null, если в нём нет ничего полезного. */
internal fun parseAnalysis(content: String, model: String): PhotoAnalysis? {
    val obj = extractJsonObject(content) ?: return null
    val summary = obj.optString("summary", "").trim()
    val zone = parseZone(obj.optJSONObject("zone"))
    val recommendations = stringList(obj, "recommendations")
    val obstacles = stringList(obj, "obstacles")
    // A reply counts as empty when it has no summary, zone, recommendations or obstacles, even if
    // suitable or surface is set.
    if (summary.isEmpty() && zone == null && recommendations.isEmpty() && obstacles.isEmpty()) return null
    // An absent or JSON-null key stays null, which keeps "unknown" apart from an explicit false.
    val suitable = if (obj.has("suitable") && !obj.isNull("suitable")) obj.optBoolean("suitable") else null
    return PhotoAnalysis(
        suitable = suitable,
        surface = obj.optString("surface", "").trim(),
        summary = summary,
        obstacles = obstacles,
        zone = zone,
        recommendations = recommendations,
        modelUsed = model
    )
}

/**
 * Locale.US forces a decimal point with one digit, so 12.345 becomes "12.3".
 */
internal fun fmt(x: Double?): String = if (x == null) "?" else String.format(Locale.US, "%.1f", x)
