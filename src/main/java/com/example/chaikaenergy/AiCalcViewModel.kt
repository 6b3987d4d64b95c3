package com.example.chaikaenergy

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.ceil
import kotlin.math.max

/**
 * Состояние калькулятора: ввод параметров, цены, подбор, раскладка и оценка.
 * Цены загружаются через [PriceRepository].
 */
class AiCalcViewModel(app: Application) : AndroidViewModel(app) {
    // Геометрия здания (габариты, м)
    var bldLen by mutableStateOf("12")
    var bldWid by mutableStateOf("8")
    var bldHei by mutableStateOf("4")

    // Размеры участка под панели (м)
    var areaLen by mutableStateOf("8")
    var areaWid by mutableStateOf("5")
    var mount by mutableStateOf(MountType.SLOPE)

    // Потребление
    var daily by mutableStateOf("10")
    /**
     * Picks how dailyKwhValue scales daily into kWh per day.
     */
    var dailyUnit by mutableStateOf(ConsumptionUnit.DAY)

    // Автономия
    var autonomy by mutableStateOf("1")
    var autonomyUnit by mutableStateOf(AutonomyUnit.DAYS)

    // Параметры расчёта
    var sunHours by mutableStateOf("4")
    /**
     * Efficiency and dod are percent strings, and calc() divides them by 100, so "80" reaches
     * SizingInput as 0.8.
     */
    var efficiency by mutableStateOf("80")
    var dod by mutableStateOf("90")
    var includeBattery by mutableStateOf(true)

    // Подбор по прайсу
    var panelId by mutableStateOf<String?>(null)
    var batteryId by mutableStateOf<String?>(null)

    // Конфигурация установки
    var phase by mutableStateOf(Phase.SINGLE)
    /**
     * Cable lengths in metres passed to buildEstimate. distPanels also becomes distanceM in
     * aiContext, and suggestedPanelCableM never writes it by itself.
     */
    var distPanels by mutableIntStateOf(15)
    var distShield by mutableIntStateOf(10)

    // Опции установки
    var connect by mutableStateOf(true)
    var shield by mutableStateOf(true)
    var inverterInstall by mutableStateOf(true)
    var startUp by mutableStateOf(true)

    // Ручное переопределение количеств (null → авто)
    var manualPanels by mutableStateOf<Int?>(null)
    /**
     * manualBatteries is ignored while includeBattery is false, and calc() then forces the battery
     * count to 0.
     */
    var manualBatteries by mutableStateOf<Int?>(null)
    var includeEquipment by mutableStateOf(true)
    /**
     * Maps a price item id to a quantity. calc() silently drops ids that are absent from
     * priceItems.
     */
    val extras = mutableStateMapOf<String, Int>()

    // === Прайс ===
    var priceLoad by mutableStateOf<PriceLoadResult?>(null)
        private set
    var priceLoading by mutableStateOf(false)
        private set

    // === ИИ-распознавание по фото ===
    var panelsPhoto by mutableStateOf<LoadedPhoto?>(null)
        private set
    var inverterPhoto by mutableStateOf<LoadedPhoto?>(null)
        private set
    var panelsZone by mutableStateOf(Quad.panelsDefault())
    var inverterZone by mutableStateOf(Quad.wallDefault())
    var panelsAnalysis by mutableStateOf<PhotoAnalysis?>(null)
        private set
    var inverterAnalysis by mutableStateOf<PhotoAnalysis?>(null)
        private set
    var aiStatus by mutableStateOf<String?>(null)
        private set
    var aiMessage by mutableStateOf<UiMessage?>(null)
    var allowPaidAnalysis by mutableStateOf(true)

    /**
     * Holds the latest analyze coroutine so that cancelAi can stop it.
     */
    private var aiJob: Job? = null

    init {
        loadPrices()
    }

    /** Загрузка прайса; повторный вызов во время загрузки игнорируется. */
    fun loadPrices() {
        // priceLoading is set inside the coroutine and reset in finally, so a load that throws
        // still clears the flag and leaves priceLoad unchanged.
        if (priceLoading) return
        viewModelScope.launch {
            priceLoading = true
            try {
                priceLoad = PriceRepository.load(getApplication())
            } finally {
                priceLoading = false
            }
        }
    }

    /**
     * Empty until a load has finished with a non-null result.
     */
    val priceItems: List<PriceItem> get() = priceLoad?.items.orEmpty()

    /**
     * Converts to kWh per day: 300 per MONTH gives 10.0, and 0.5 per HOUR gives 12.0.
     */
    fun dailyKwhValue(): Double {
        val v = toDoubleRu(daily) ?: 0.0
        return when (dailyUnit) {
            ConsumptionUnit.DAY -> v
            ConsumptionUnit.MONTH -> v / 30.0
            ConsumptionUnit.HOUR -> v * 24.0
        }
    }

    /**
     * Hours become fractional days: 12 HOURS gives 0.5.
     */
    fun autonomyDaysValue(): Double {
        val v = toDoubleRu(autonomy) ?: 0.0
        return if (autonomyUnit == AutonomyUnit.HOURS) v / 24.0 else v
    }

    /** Авто-рекомендация длины кабеля до панелей: высота + половина длины + 3 м запаса. */
    fun suggestedPanelCableM(): Int {
        val h = toDoubleRu(bldHei) ?: 0.0
        val l = toDoubleRu(bldLen) ?: 0.0
        // Height 4 and length 12 give ceil(4 + 6 + 3) = 13. Empty inputs give 3, and the result is
        // clamped to 1..300.
        return ceil(h + l / 2.0 + 3.0).toInt().coerceIn(1, 300)
    }

    // --- Перечень + расчёт (Что нужно взять и сколько) ---
    fun calc(): CalcState {
        val panelItems = priceItems.filter { it.category == PriceCategory.PANEL }
        val batteryItems = priceItems.filter { it.category == PriceCategory.BATTERY }
        val inverterItems = priceItems.filter { it.category == PriceCategory.INVERTER }

        // The selected panel id wins, then the first PANEL in the list. The result is null when
        // the price list has no panels, and psp is then null too.
        val panelItem = panelItems.firstOrNull { it.id == panelId } ?: panelItems.firstOrNull()
        // An unknown or unset batteryId falls back to chooseBattery over all BATTERY items.
        val batteryItem = batteryItems.firstOrNull { it.id == batteryId } ?: chooseBattery(batteryItems)

        val psp = panelItem?.panelSpec()
        val bsp = batteryItem?.batterySpec()

        val dailyKwh = dailyKwhValue()
        val autoDays = autonomyDaysValue()
        // Without a spec, sizing assumes a 650 W panel and a 10.24 kWh battery module.
        val sizing = sizing(
            SizingInput(
                dailyKwh = dailyKwh,
                autonomyDays = autoDays,
                sunHours = toDoubleRu(sunHours) ?: 0.0,
                efficiency = (toDoubleRu(efficiency) ?: 0.0) / 100.0,
                dod = (toDoubleRu(dod) ?: 0.0) / 100.0,
                panelW = psp?.powerW ?: 650,
                batteryModuleKwh = bsp?.kwh ?: 10.24,
            )
        )

        // Раскладка и проверка площади
        val areaLenM = toDoubleRu(areaLen) ?: 0.0
        val areaWidM = toDoubleRu(areaWid) ?: 0.0
        // A layout exists only with a panel spec and both area sides positive. Otherwise the panel
        // count is not capped by area.
        val layout = if (psp != null && areaLenM > 0 && areaWidM > 0) {
            layoutPanels(areaLenM, areaWidM, psp.lengthMm, psp.widthMm, mount)
        } else null
        val neededPanels = sizing.panels
        // If sizing needs 20 panels and the layout fits 14, this gives 14. A null sizing.panels
        // gives 0. manualPanels on the next line bypasses this cap.
        val panels = neededPanels?.let { s -> if (layout != null) minOf(s, layout.fit) else s } ?: 0
        val panelsCount = manualPanels ?: panels

        // Аккумуляторы
        val autoBatteries = if (includeBattery) sizing.batteryModules ?: 0 else 0
        // With batteries excluded, both the manual and the automatic counts collapse to 0.
        val batteriesCount = if (includeBattery) manualBatteries ?: autoBatteries else 0

        // Подбор инвертора под массив панелей (берём мощность, а не число панелей)
        val arrayKw = (psp?.powerW ?: 0) * panelsCount / 1000.0
        val inv = if (arrayKw > 0 && inverterItems.isNotEmpty()) {
            chooseInverter(inverterItems, arrayKw, includeBattery, phase, bsp?.voltageClass)
        } else null
        // Share of the sized array power that the real array covers, truncated toward zero: 9.1 of
        // 13 kW gives 70. It is null when sizing gave no positive arrayKw.
        val loadPct = sizing.arrayKw?.takeIf { it > 0 }?.let { (arrayKw / it * 100.0).toInt() }

        // Раскладка панелей в сетку
        val (gridR, gridC) = gridFor(panelsCount, layout)

        // Полный перечень оборудования + работы
        val est = buildEstimate(
            EstimateParams(
                panels = panelsCount,
                batteries = batteriesCount,
                connect = connect,
                shield = shield,
                inverterInstall = inverterInstall,
                phase = phase,
                startUp = startUp,
                cablePanelsToInverterM = distPanels,
                cableToShieldM = distShield,
                includeEquipment = includeEquipment,
                panelItem = panelItem,
                inverterItem = inv?.item,
                batteryItem = batteryItem,
                extras = extras.entries.mapNotNull { (id, c) -> priceItems.firstOrNull { it.id == id }?.let { it to c } },
            )
        )

        // Предупреждения
        val warnings = mutableListOf<String>()
        if (dailyKwh <= 0) warnings.add("Укажите потребление электроэнергии — без него расчёт невозможен.")
        if (psp != null && !psp.dimsKnown)
            warnings.add("Габариты панели ${panelItem?.name} заданы ориентировочно (${psp.lengthMm}×${psp.widthMm} мм) — уточните у менеджера.")
        // Fires only when the area, not the user, limited the automatic count. cov is the power of
        // the panels that fit.
        if (layout != null && neededPanels != null && neededPanels > layout.fit) {
            val cov = layout.fit * (psp?.powerW ?: 0) / 1000.0
            warnings.add(
                "На площадке ${formatNum(areaLenM, 1)}×${formatNum(areaWidM, 1)} м помещается до ${layout.fit} ${ruPlural(layout.fit, "панель", "панели", "панелей")} " +
                    "(${formatNum(cov)} кВт), а по потреблению нужно $neededPanels. Покрытие потребления — около ${loadPct ?: 0}%. " +
                    "Увеличьте площадку, добавьте второй участок или выберите монтаж на земле."
            )
        }
        // Separate from the check above because a manual count is not capped by layout.fit.
        if (layout != null && panelsCount > layout.fit && manualPanels != null) {
            warnings.add("Вы задали $panelsCount панелей вручную, но на указанной площадке помещается только ${layout.fit}.")
        }
        // A positive area that still fits nothing means the mount margins used up the space.
        if (layout != null && layout.fit == 0 && areaLenM > 0 && areaWidM > 0) {
            warnings.add("Площадка слишком мала: с учётом отступов от краёв (${formatNum(mount.marginM, 1)} м) панель не помещается.")
        }
        inv?.warning?.let { warnings.add(it) }
        // Проверка геометрии: участок заметно больше площади здания
        val bL = toDoubleRu(bldLen) ?: 0.0
        val bW = toDoubleRu(bldWid) ?: 0.0
        // Ground mounts are exempt. For a 12×8 m building (96 m²), an area above 134.4 m² triggers
        // the warning.
        if (bL > 0 && bW > 0 && areaLenM > 0 && areaWidM > 0 && mount != MountType.GROUND) {
            val roofArea = areaLenM * areaWidM
            val bldArea = bL * bW
            if (roofArea > bldArea * 1.4) {
                warnings.add("Площадка под панели (${formatNum(roofArea, 0)} м²) заметно больше площади здания (${formatNum(bldArea, 0)} м²) — проверьте размеры.")
            }
        }

        return CalcState(
            dailyKwh, autoDays, sizing, panelItem, psp, batteryItem, bsp, inv,
            areaLenM, areaWidM, layout, panels, panelsCount, autoBatteries, batteriesCount, arrayKw, loadPct,
            est, warnings, gridR, gridC
        )
    }

    /** Контекст для промптов ИИ. */
    fun aiContext(c: CalcState): AiContext {
        // Missing specs fall back to a 650 W, 2382×1134 mm panel. Rows and columns are raised to
        // at least 1 so the prompt never gets a zero grid.
        val psp = c.panelSpec
        return AiContext(
            buildingLenM = toDoubleRu(bldLen), buildingWidM = toDoubleRu(bldWid), buildingHeightM = toDoubleRu(bldHei),
            areaLenM = toDoubleRu(areaLen), areaWidM = toDoubleRu(areaWid),
            mount = mount, panelCount = c.panelsCount, rows = max(1, c.gridRows), cols = max(1, c.gridCols),
            orientation = c.layout?.orientation ?: PanelOrientation.PORTRAIT,
            panelName = c.panelItem?.name ?: "панель", panelPowerW = psp?.powerW ?: 650,
            panelLenMm = psp?.lengthMm ?: 2382, panelWidMm = psp?.widthMm ?: 1134,
            arrayKw = c.arrayKw, batteryCount = c.batteriesCount, batteryName = c.batteryItem?.name ?: "АКБ",
            inverterName = c.inverter?.item?.name, distanceM = distPanels,
        )
    }

    /** Текстовая сводка расчёта. */
    fun summaryText(c: CalcState): String {
        val lines = mutableListOf<String>()
        // Echoes the raw input strings as typed, not the parsed numbers.
        lines.add("Здание: ${bldLen}×${bldWid}×${bldHei} м; площадка под панели: ${areaLen}×${areaWid} м (${mount.label.lowercase()})")
        val layout = c.layout
        lines.add("Панелей: ${c.panelsCount} × ${c.panelSpec?.powerW ?: "?"} Вт = ${formatNum(c.arrayKw)} кВт" +
            if (layout != null && c.panelsCount > 0) " (${c.gridRows} ряд. × ${c.gridCols}, ${layout.orientation.label})" else "")
        if (c.batteriesCount > 0) lines.add("Аккумуляторов: ${c.batteriesCount} шт (${formatNum(c.batteriesCount * (c.batterySpec?.kwh ?: 0.0))} кВт·ч)")
        c.inverter?.let { lines.add("Инвертор: ${it.item.name}") }
        lines.add("Потребление: ${formatNum(c.dailyKwh)} кВт·ч/сутки; трасса панели → инвертор $distPanels м, инвертор → щит $distShield м")
        // The estimate's own summary builder gets these lines, and a closing request line is
        // appended.
        return c.estimate.toSummaryText(lines) + "\n\nПрошу уточнить точную стоимость под мой объект."
    }

    // --- ИИ: фото ---
    fun setPhoto(role: PhotoRole, uri: Uri) {
        // Decoding runs on Dispatchers.IO, and state is updated back in viewModelScope. A null
        // bitmap only shows an error and keeps the previous photo.
        viewModelScope.launch {
            val bmp = withContext(Dispatchers.IO) { ImageUtils.load(getApplication(), uri) }
            if (bmp == null) {
                aiMessage = UiMessage("Не удалось открыть фото. Попробуйте другое.", true)
                return@launch
            }
            val lp = LoadedPhoto(bmp)
            when (role) {
                // A new photo resets its zone to the default and clears the old analysis, so an
                // earlier result is never shown over a different image.
                PhotoRole.PANELS -> { panelsPhoto = lp; panelsZone = Quad.panelsDefault(); panelsAnalysis = null }
                PhotoRole.INVERTER -> { inverterPhoto = lp; inverterZone = Quad.wallDefault(); inverterAnalysis = null }
            }
            aiMessage = null
        }
    }

    /**
     * Removing a photo keeps the edited zone. Only the photo and its analysis are cleared.
     */
    fun removePhoto(role: PhotoRole) {
        when (role) {
            PhotoRole.PANELS -> { panelsPhoto = null; panelsAnalysis = null }
            PhotoRole.INVERTER -> { inverterPhoto = null; inverterAnalysis = null }
        }
    }

    val aiBusy: Boolean get() = aiStatus != null

    /**
     * Clears the status at once. The cancelled job's finally also sets it to null.
     */
    fun cancelAi() { aiJob?.cancel(); aiStatus = null }

    /**
     * Распознавание зоны на фото выбранной роли; платные модели допускаются
     * по флагу [allowPaidAnalysis].
     */
    fun analyze(role: PhotoRole) {
        val photo = if (role == PhotoRole.PANELS) panelsPhoto else inverterPhoto
        if (photo == null || aiBusy) return
        // The context is a snapshot of calc() taken at start, so edits made during the request do
        // not reach the prompt.
        val ctx = aiContext(calc())
        val job = viewModelScope.launch {
            aiMessage = null
            aiStatus = "ИИ изучает фото…"
            try {
                val result = OpenRouterService.analyze(
                    photo.bitmap, role, AiPrompts.analysis(role, ctx),
                    allowPaid = allowPaidAnalysis,
                ) { model ->
                    aiStatus = "ИИ изучает фото (${OpenRouterService.shortName(model)})…"
                }
                val a = result.analysis
                // A photo replaced or removed while the request ran drops this analysis.
                if ((if (role == PhotoRole.PANELS) panelsPhoto else inverterPhoto) !== photo) return@launch
                if (role == PhotoRole.PANELS) {
                    panelsAnalysis = a
                    // When the model returns no zone, the user's current quad is kept.
                    a.zone?.let { panelsZone = it }
                } else {
                    inverterAnalysis = a
                    a.zone?.let { inverterZone = it }
                }
                aiMessage = UiMessage(
                    "Анализ готов (${OpenRouterService.shortName(a.modelUsed)})." +
                        if (a.zone != null) " Проверьте зону на фото и при необходимости поправьте угловые точки."
                        else " Зону на фото модель не определила — обведите её сами, перетащив угловые точки.",
                    false,
                )
            } catch (e: AiException) {
                // Only AiException becomes a message. The finally block clears aiStatus whatever
                // the outcome, cancellation included.
                aiMessage = UiMessage(e.message ?: "Ошибка ИИ", true)
            } finally {
                aiStatus = null
            }
        }
        // Assigned after launch returns, so cancelAi reaches this job from now on.
        aiJob = job
    }
}
