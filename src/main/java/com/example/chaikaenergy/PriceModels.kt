package com.example.chaikaenergy

// ---------------------- ПАРСИНГ СПЕЦИФИКАЦИЙ ИЗ ОПИСАНИЙ ----------------------

private fun toNum(s: String): Double? = s.replace(',', '.').toDoubleOrNull()

private val KNOWN_PANEL_SIZES = mapOf(
    "LR8-66HVD" to (2382 to 1134) // мм
)

fun PriceItem.panelSpec(): PanelSpec {
    // Wattage is the first 3–4 digit number before W or w, e.g. "550W" → 550; 600 when none is
    // found.
    val w = Regex("(\\d{3,4})\\s*[Ww]\\b").find(name)?.groupValues?.get(1)?.toIntOrNull() ?: 600
    // A listed model's fixed size wins over the wattage defaults, ignoring case; only then is the
    // last argument true.
    val known = KNOWN_PANEL_SIZES.entries.firstOrNull { name.contains(it.key, true) }
    return if (known != null) {
        PanelSpec(w, known.value.first, known.value.second, true)
    } else {
        // Размеры по умолчанию в зависимости от мощности панели
        val (h, wd) = when {
            // Checked from highest down, so the 600 default lands here.
            w >= 600 -> 2382 to 1134
            w >= 500 -> 2278 to 1134
            else -> 1722 to 1134
        }
        PanelSpec(w, h, wd, false)
    }
}

/**
 * Параметры инвертора из описания и названия: номинальная мощность, число фаз,
 * допуск работы не в сетевом режиме, максимальная мощность панелей и напряжение батарей.
 */
fun PriceItem.inverterSpec(): InverterSpec {
    val dl = description.lowercase()
    // Номинальная мощность для расчёта: «мощностью X кВт», иначе sun-Xk из названия
    var nominal = Regex("мощностью\\s*(\\d+(?:[.,]\\d+)?)\\s*квт").find(dl)?.groupValues?.get(1)?.let { toNum(it) }
    if (nominal == null) {
        nominal = Regex("sun-(\\d+)k", RegexOption.IGNORE_CASE).find(name)?.groupValues?.get(1)?.let { toNum(it) }
    }
    // Zero when neither pattern matches, which also makes the 1.5× fallback zero.
    val nominalKw = nominal ?: 0.0
    val phases = if (Regex("тр[её]хфазн|3-фазн").containsMatchIn(dl)) 3 else 1
    // A section mentioning "сетев" or a "сетевой (grid" description turns hybrid off.
    val hybrid = !section.lowercase().contains("сетев") && !dl.contains("сетевой (grid")
    // Вход от солнечных панелей (максимум):
    // первое «до X кВт», в окне ±60 символов вокруг которого упоминаются панели, иначе 1.5 × номинал.
    val pvMaxKw = Regex("до\\s*(\\d+(?:[.,]\\d+)?)(?:\\s*[–-]\\s*\\d+(?:[.,]\\d+)?)?\\s*квт")
        .findAll(dl).firstNotNullOfOrNull { m ->
            val ctxStart = (m.range.first - 60).coerceAtLeast(0)
            // The window is clipped to the string; ctxEnd is inclusive, hence +1. A range such as
            // "до 6–8 квт" yields 6.
            val ctxEnd = (m.range.last + 60).coerceAtMost(dl.length - 1)
            if (dl.substring(ctxStart, ctxEnd + 1).contains("панел"))
                toNum(m.groupValues[1]) else null
        } ?: nominalKw * 1.5
    // Напряжение батарей из описания («N-вольтов»)
    val battVoltFromDesc = Regex("(\\d+)-вольтов").find(dl)?.groupValues?.get(1)?.toIntOrNull()
    return InverterSpec(nominalKw, phases, hybrid, pvMaxKw, battVoltFromDesc)
}

/**
 * Параметры батареи из описания и названия.
 * Напряжение: «напряжением X В» → из названия («NN-XXXm») → 51.2.
 * Ёмкость: «запас энергии X кВт» → «X А·ч» × напряжение → из названия → 5.12.
 */
fun PriceItem.batterySpec(): BatterySpec {
    val dl = description.lowercase()
    var v = Regex("напряжением\\s*(\\d+(?:[.,]\\d+)?)\\s*в").find(dl)
        ?.groupValues?.get(1)?.let { toNum(it) }
    // Иначе напряжение из названия модели («NN-XXXm»)
    if (v == null) {
        // E.g. "51.2-100M" → 51.2.
        v = Regex("(\\d{2}(?:[.,]\\d)?)-\\d+m", RegexOption.IGNORE_CASE).find(name)
            ?.groupValues?.get(1)?.let { toNum(it) }
    }
    if (v == null) v = 51.2

    var e = Regex("запас энергии\\s*(\\d+(?:[.,]\\d+)?)\\s*квт").find(dl)?.groupValues?.get(1)?.let { toNum(it) }
    if (e == null) {
        // Ah to kWh: 100 Ah × 51.2 V / 1000 = 5.12.
        e = Regex("(\\d+(?:[.,]\\d+)?)\\s*а[·.]?ч").find(dl)?.groupValues?.get(1)?.let { toNum(it) }?.let { ah -> v * ah / 1000.0 }
    }
    if (e == null) {
        // Иначе ёмкость в А·ч из названия модели × напряжение / 1000
        e = Regex("\\d{2}(?:[.,]\\d)?-(\\d+)m", RegexOption.IGNORE_CASE).find(name)
            ?.groupValues?.get(1)?.let { toNum(it) }?.times(v)?.div(1000.0)
    }
    if (e == null) e = 5.12
    // The class comes from voltage only, e.g. 51.2 → 48, 25.6 → 24.
    val voltageClass = when { v >= 40 -> 48; v >= 20 -> 24; else -> 12 }
    return BatterySpec(e, voltageClass)
}
