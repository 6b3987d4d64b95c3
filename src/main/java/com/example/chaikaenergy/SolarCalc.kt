/*
 * Sizes a solar installation and prices it. sizing turns daily consumption into panel and battery
 * module counts, and layoutPanels fits modules onto a rectangular area in whichever orientation
 * holds more. gridFor turns a module count into display rows and columns. chooseInverter and
 * chooseBattery pick items from a price list, and buildEstimate builds labour and equipment lines
 * into three fixed groups that toSummaryText renders as text. The remaining functions handle
 * Russian-locale number formatting, parsing and word forms.
 */
package com.example.chaikaenergy

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt

// Расчёт числа панелей и АКБ, раскладка модулей, подбор инвертора и АКБ, смета.

// Отступ между модулями, метры.
private const val PANEL_GAP_M = 0.02
// Шаг между рядами наклонных модулей в долях высоты модуля (чтобы ряды не затеняли друг друга).
private const val ROW_SHADING_FACTOR = 2.2
// Угол наклона при монтаже под углом, градусы.
private const val TILT_DEG = 30.0

// Число панелей по суточному потреблению и число модулей АКБ по дням автономии;
// если входных данных не хватает, соответствующие поля остаются null.
fun sizing(i: SizingInput): Sizing {
    var panels: Int? = null
    var pvKw: Double? = null
    if (i.dailyKwh > 0.0 && i.sunHours > 0.0 && i.efficiency > 0.0 && i.panelW > 0) {
        // Daily kWh over sun hours and efficiency gives array kW, times 1000 for watts, over panel
        // watts. For example, 10 kWh, 4 h and 0.8 give 3125 W; at 450 W that is 6.94, so 7 panels
        // and pvKw 3.15.
        val n = ceilSafe(i.dailyKwh / (i.sunHours * i.efficiency) * 1000.0 / i.panelW)
        panels = n
        pvKw = n * i.panelW / 1000.0
    }
    var batteries: Int? = null
    var batteryKwh: Double? = null
    if (i.dailyKwh > 0.0 && i.autonomyDays > 0.0 && i.dod > 0.0 && i.batteryModuleKwh > 0.0) {
        // Energy for all autonomy days is divided by depth of discharge, then by module capacity.
        // For example, 10 kWh × 2 / 0.8 = 25 kWh, which is 5 modules of 5 kWh. The 1e-9 allowance
        // in ceilSafe keeps a rounding residue such as 5.0000001 from becoming 6.
        val n = ceilSafe(i.dailyKwh * i.autonomyDays / i.dod / i.batteryModuleKwh)
        batteries = n
        batteryKwh = n * i.batteryModuleKwh
    }
    return Sizing(panels, pvKw, batteries, batteryKwh)
}

// Округление вверх с допуском на погрешность вычислений, не меньше нуля.
private fun ceilSafe(x: Double): Int = ceil(x - 1e-9).toInt().coerceAtLeast(0)

/**
 * Tilted modules occupy their depth times cos 30°, so 1.0 m becomes about 0.866 m; flat mounts
 * keep the full depth.
 */
fun planDepthM(depthM: Double, mount: MountType): Double = if (mount.tilted) depthM * cos(Math.toRadians(TILT_DEG)) else depthM

// Сколько модулей влезает в прямоугольную площадь при заданной ориентации и сколько рядов нужно.
private fun layoutPanelsCalc(widM: Double, lenM: Double, areaLenM: Double, mount: MountType, areaWidM: Double, orientation : PanelOrientation) : PanelLayout {
    // In portrait the module's short side runs along the area length and its long side is the row
    // height; landscape swaps them.
    val panelWidM = if (orientation == PanelOrientation.PORTRAIT) widM else lenM
    val panelH = if (orientation == PanelOrientation.PORTRAIT) lenM else widM
    // The mount margin is removed from both ends of each dimension.
    val usedL = areaLenM - mount.marginM * 2.0
    val usedW = areaWidM - mount.marginM * 2.0
    // When the margins consume the area or a module size is not positive, no modules fit. This
    // result carries the module height in the field that otherwise holds the pitch.
    if (usedL <= 0.0 || usedW <= 0.0 || panelWidM <= 0 || panelH <= 0) return PanelLayout(0, 0 ,0, orientation, panelH)
    // Adding one gap to the usable length allows for n modules needing only n−1 gaps. For example,
    // 5.0 m with 1.134 m modules gives 5.02 / 1.154 = 4.35, so 4 per row.
    val perRow = maxOf(0, floor((usedL + PANEL_GAP_M) / (panelWidM + PANEL_GAP_M)).toInt())
    val rows: Int
    val pitch: Double
    if (!mount.tilted) {
        pitch = panelH + PANEL_GAP_M
        rows = maxOf(0, floor((usedW + PANEL_GAP_M) / pitch).toInt())
    } else {
        // Первый ряд занимает горизонтальную проекцию модуля, каждый следующий — шаг от тени.
        val projH = cos(Math.toRadians(TILT_DEG)) * panelH
        pitch = panelH * ROW_SHADING_FACTOR
        // For example, a 1.722 m module has a projection of about 1.491 m and a pitch of 3.788 m.
        // On 8 m this gives (8 − 1.491) / 3.788 = 1.72, so 1 + 1 = 2 rows.
        rows = if (usedW < projH) 0 else floor((usedW - projH) / pitch).toInt() + 1
    }
    return PanelLayout(perRow * rows, rows, perRow, orientation, pitch)
}

// Берём ориентацию, при которой влезает больше модулей.
fun layoutPanels(areaLenM: Double, areaWidM: Double, panelLenMm: Int, panelWidMm: Int, mount: MountType): PanelLayout {
    val widM = panelWidMm / 1000.0
    val lenM = panelLenMm / 1000.0
    val portrait = layoutPanelsCalc(widM, lenM, areaLenM, mount, areaWidM, PanelOrientation.PORTRAIT)
    val landscape = layoutPanelsCalc(widM, lenM, areaLenM, mount, areaWidM, PanelOrientation.LANDSCAPE)
    // On equal fit, portrait wins.
    return if (landscape.fit > portrait.fit) landscape
    else portrait
}

// Решётка для отображения модулей: строки × столбцы. Столбцов — как модулей в ряду раскладки,
// а без раскладки — близко к пропорции 1.6.
fun gridFor(count: Int, layout: PanelLayout?): Pair<Int, Int> {
    if (count <= 0) return 0 to 0
    // The layout's column count is capped at the module count. Without it, 10 modules give
    // sqrt(16) = 4 columns, and the rows come out as ceil(10 / 4) = 3.
    val cols = layout?.cols?.takeIf { it > 0 }?.let { minOf(it, count) }
        ?: maxOf(1, sqrt(count * 1.6).roundToInt()).coerceAtMost(count)
    return ceil(count.toDouble() / cols).toInt() to cols
}

// Самый дешёвый инвертор, подходящий по фазности, АКБ и мощности массива; если такого нет —
// модель с наибольшей допустимой мощностью PV и предупреждение.
fun chooseInverter(inverters: List<PriceItem>, arrayKw: Double, withBattery: Boolean, phase: Phase, batteryVoltage: Int?): InverterChoice? {
    // Each item is paired with its parsed spec once, so the filters below reuse it.
    val candidates = inverters.map { it to it.inverterSpec() }
    if (candidates.isEmpty()) return null
    val phaseFor = chooseInverterMatches(candidates, phase, withBattery, batteryVoltage, true)
    // If no inverter matches the phase count, the phase check is dropped but the battery rules
    // still apply.
    val loose = if (phaseFor.isEmpty()) chooseInverterMatches(candidates, phase, withBattery, batteryVoltage, false) else phaseFor
    val approx = if (phaseFor.isEmpty() && loose.isNotEmpty()) "В прайсе нет подходящего ${phase.label.lowercase(Locale.ROOT)} инвертора — подобран ближайший по фазности." else null
    // If even the battery rules leave nothing, every candidate is considered and no approximation
    // note is given.
    val pool = if (loose.isNotEmpty()) loose else candidates
    // The array must fit under the maximum PV input, and the rated power must be at least 60% of
    // it. A 5 kW array needs maxPvKw ≥ 5 and ratedKw ≥ 3.
    val suit = pool.filter { (_, s) -> s.maxPvKw >= arrayKw && s.ratedKw >= 0.6 * arrayKw }
    // The cheapest suitable inverter is returned with the phase note, if there is one.
    suit.minByOrNull { (item, _) -> item.price }?.let { (item, spec) -> return InverterChoice(item, spec, approx) }

    // With no suitable inverter, the one taking the most PV is returned, and the capacity warning
    // replaces the phase note.
    val biggest = pool.maxByOrNull { (_, s) -> s.maxPvKw } ?: return null
    val capacityWarning = String.format(Locale.US, "Мощность панелей (%.1f кВт) выше возможностей одного инвертора из прайса — понадобится 2 инвертора или другая модель, уточните у менеджера.", arrayKw)
    return InverterChoice(biggest.first, biggest.second, capacityWarning)
}

private fun chooseInverterMatches(
    candidates: List<Pair<PriceItem, InverterSpec>>,
    phase: Phase,
    withBattery: Boolean,
    batteryVoltage: Int?,
    checkPhase: Boolean,
): List<Pair<PriceItem, InverterSpec>> {
    return candidates.filter { (_, s) ->
        val phaseMismatch = checkPhase && s.phases != phase.phases
        // With batteries, only hybrids pass, and voltage is compared only when both the request
        // and the spec state it.
        val batteryMismatch = withBattery && (!s.hybrid || (batteryVoltage != null && s.batteryVoltage != null && s.batteryVoltage != batteryVoltage))
        !(phaseMismatch || batteryMismatch)
    }
}

// Самая дешёвая АКБ по цене за кВт·ч ёмкости.
fun chooseBattery(batteries: List<PriceItem>): PriceItem? {
    // Capacity is floored at 0.1 kWh so that a zero or missing capacity does not divide by zero. A
    // 5 kWh item at 50 000 scores 10 000 per kWh.
    return batteries.minByOrNull { item -> item.price / item.batterySpec().kwh.coerceAtLeast(0.1) }
}

// --- Смета ---
private const val LABOR_PANEL_RUB = 8200L
private const val LABOR_CONNECT_STRING_RUB = 12000L
private const val LABOR_SHIELD_RUB = 30000L
private const val LABOR_BATTERY_RUB = 10000L
private const val LABOR_CABLE_PER_M = 350L
private const val LABOR_STARTUP_RUB = 25000L

/**
 * All three groups are always returned, even when empty; toSummaryText skips the empty ones.
 */
fun buildEstimate(p: EstimateParams): Estimate {
    val labor = ArrayList<EstimateLine>()
    if (p.panels > 0) {
        labor.add(EstimateLine("Монтаж солнечных панелей", "${p.panels} шт × ${formatRub(LABOR_PANEL_RUB)}", p.panels * LABOR_PANEL_RUB))
    }
    if (p.connect) {
        labor.add(EstimateLine("Подключение панелей", "расключка стрингов до трассы", LABOR_CONNECT_STRING_RUB))
    }
    if (p.cablePanelsToInverterM > 0) {
        labor.add(
            EstimateLine(
                "Кабельная трасса панели → инвертор и АКБ",
                "${p.cablePanelsToInverterM} м × ${formatRub(LABOR_CABLE_PER_M)}, гофра",
                p.cablePanelsToInverterM * LABOR_CABLE_PER_M,
            ),
        )
    }

    val install = ArrayList<EstimateLine>()
    if (p.shield) {
        install.add(
            EstimateLine(
                "Электрощит",
                "сборка, автоматика, монтаж",
                LABOR_SHIELD_RUB,
            ),
        )
    }
    // Inverter labour is a fixed sum taken from the selected phase.
    if (p.inverterInstall) install.add(EstimateLine("Монтаж инвертора", "монтаж, ${p.phase.label.lowercase(Locale.ROOT)}", p.phase.laborRub))
    if (p.batteries > 0) install.add(EstimateLine("Монтаж аккумуляторов", "${p.batteries} шт × ${formatRub(LABOR_BATTERY_RUB)}", p.batteries * LABOR_BATTERY_RUB))
    if (p.cableToShieldM > 0) {
        install.add(
            EstimateLine(
                "Кабельная трасса инвертор → щит",
                "${p.cableToShieldM} м × ${formatRub(LABOR_CABLE_PER_M)}, гофра",
                p.cableToShieldM * LABOR_CABLE_PER_M,
            ),
        )
    }
    if (p.startUp) {
        install.add(EstimateLine("Пусконаладочные работы", "проверка, настройка, тест под нагрузкой", LABOR_STARTUP_RUB))
    }

    val equip = ArrayList<EstimateLine>()
    if (p.includeEquipment) {
        // Equipment lines need includeEquipment, a price-list item and a matching count or flag.
        // The inverter line follows inverterInstall.
        if (p.panelItem != null && p.panels > 0) equip.add(EstimateLine(p.panelItem.name, "${p.panels} шт × ${formatRub(p.panelItem.price)}", p.panels * p.panelItem.price))
        if (p.inverterItem != null && p.inverterInstall) equip.add(EstimateLine(p.inverterItem.name, "1 шт × ${formatRub(p.inverterItem.price)}", p.inverterItem.price))
        if (p.batteryItem != null && p.batteries > 0) equip.add(EstimateLine(p.batteryItem.name, "${p.batteries} шт × ${formatRub(p.batteryItem.price)}", p.batteries * p.batteryItem.price))
    }
    // Extras are added whether or not includeEquipment is set; zero or negative quantities are
    // skipped.
    for ((item, qty) in p.extras) {
        if (qty > 0) equip.add(EstimateLine(item.name, "$qty шт × ${formatRub(item.price)}", qty * item.price))
    }

    return Estimate(
        listOf(
            EstimateGroup("01", "Монтаж солнечных панелей", labor),
            EstimateGroup("02", "Инвертор, АКБ, щит", install),
            EstimateGroup("03", "Оборудование из прайс-листа", equip),
        ),
    )
}

/**
 * Digits are grouped by Russian-locale rules, and the ruble sign is appended.
 */
fun formatRub(n: Long): String = "${NumberFormat.getIntegerInstance(Locale("ru", "RU")).format(n)} ₽"

fun formatNum(x: Double, digits: Int = 2): String {
    val s = String.format(Locale("ru", "RU"), "%.${digits}f", x)
    // Trailing zeros are trimmed only after a decimal comma: 2.50 gives "2,5" and 3.00 gives "3".
    // With 0 digits, "10" stays intact.
    return if (s.contains(',')) s.trimEnd('0').trimEnd(',') else s
}

/**
 * Accepts either a comma or a dot as the decimal separator and gives null for unparsable text.
 */
fun toDoubleRu(s: String): Double? = s.trim().replace(',', '.').toDoubleOrNull()

// Форма слова по числу: 11–14 — many, оканчивается на 1 — one, на 2–4 — few, иначе many.
fun ruPlural(n: Int, one: String, few: String, many: String): String {
    // abs lets negative counts take the same forms: 21 gives one, 22 gives few, and 112 gives
    // many.
    val a = kotlin.math.abs(n)
    val m10 = a % 10
    val m100 = a % 100
    return when {
        m100 in 11..14 -> many
        m10 == 1 -> one
        m10 in 2..4 -> few
        else -> many
    }
}

fun Estimate.toSummaryText(extraHeader: List<String> = emptyList()): String {
    val sb = ArrayList<String>()
    sb.add("СМЕТА НА МОНТАЖ СЭС · Полдень Солар (цены усреднённые, ориентировочно)")
    sb.addAll(extraHeader)
    for (g in groups) {
        // Empty groups get no heading and no subtotal.
        if (g.lines.isEmpty()) continue
        sb.add("")
        sb.add("${g.index} · ${g.title}")
        for (lin in g.lines) sb.add("• ${lin.title} — ${lin.detail} = ${formatRub(lin.amount)}")
        sb.add("Итого по разделу: ${formatRub(g.subtotal)}")
    }
    sb.add("")
    // The grand total comes from the Estimate itself, not from summing the printed lines.
    sb.add("ИТОГО: ${formatRub(total)}")
    return sb.joinToString("\n")
}
