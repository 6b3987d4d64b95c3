/*
 * Draws the calculator as one scrolling column: a price header, five numbered sections of inputs
 * and results, then the photo section, all bound directly to fields of AiCalcViewModel. On each
 * composition the screen calls vm.calc() once and reads every derived value from that one state:
 * counts, layout, coverage, warnings and the estimate. The on-screen numbers and the shared
 * summary text therefore come from the same calculation. Panel and battery counts show the
 * recommendation until the user steps them, which stores a manual override; the Авто button clears
 * it back to null. The only local state is the flag that opens the price-list dialog.
 */
package com.example.chaikaenergy

import android.content.Intent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Экран ИИ-расчёта: ввод, подбор оборудования, смета и примерка по фото. */
@Composable
fun AiCalcScreen(vm: AiCalcViewModel, scroll: ScrollState) {
    // Recomputed on every composition from the current inputs.
    val state = vm.calc()
    // Captured during composition because the share button's onClick runs outside composition,
    // where LocalContext can't be read.
    val context = LocalContext.current
    // rememberSaveable keeps the dialog open across activity recreation, such as a rotation.
    var showPrice by rememberSaveable { mutableStateOf(false) }

    // The scroll state comes from the caller, so the scroll position lives outside this
    // composable.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Site.page)
            .verticalScroll(scroll)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Шапка: откуда цены и обновление прайса
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "ИИ-расчёт солнечной станции",
                color = Site.text,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Site.display,
            )
            // priceLoad stays null until the first load finishes; the screen test waits on the
            // same condition before it checks any totals.
            val load = vm.priceLoad
            // With a timestamp the line reads "Прайс: <source> · dd.MM.yyyy HH:mm" in the Russian
            // locale. Without one, the let yields null and orEmpty() drops the suffix, leaving
            // only the source label.
            Text(
                if (load == null) "Прайс загружается…"
                else "Прайс: ${load.source.label}" + load.timestampMs?.let {
                    " · " + SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).format(Date(it))
                }.orEmpty(),
                color = Site.textSoft,
                fontSize = 13.sp,
            )
            // The bar and the disabled state of the button below both follow priceLoading, so this
            // button can't start a second load while one is running.
            if (vm.priceLoading) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = Site.accent,
                    trackColor = Site.line,
                )
            }
            SiteButton(
                "Обновить прайс",
                onClick = { vm.loadPrices() },
                kind = ButtonKind.MINI,
                enabled = !vm.priceLoading,
            )
        }

        // All dimension fields hold raw text; NumField passes the string through unchanged, and
        // parsing it is left to the view model.
        Group("01", "Объект") {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                NumField("Длина здания, м", vm.bldLen, { vm.bldLen = it }, Modifier.weight(1f))
                NumField("Ширина здания, м", vm.bldWid, { vm.bldWid = it }, Modifier.weight(1f))
            }
            // The empty weighted Spacer keeps the height field at half width, aligned with the
            // two-field rows above and below.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                NumField("Высота здания, м", vm.bldHei, { vm.bldHei = it }, Modifier.weight(1f))
                Spacer(Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                NumField("Длина площадки, м", vm.areaLen, { vm.areaLen = it }, Modifier.weight(1f))
                NumField("Ширина площадки, м", vm.areaWid, { vm.areaWid = it }, Modifier.weight(1f))
            }
            // One chip per MountType entry; the chip equal to vm.mount is shown as selected.
            Choices(MountType.entries, vm.mount, { it.label }) { vm.mount = it }
        }

        Group("02", "Потребление") {
            NumField("Потребление", vm.daily, { vm.daily = it }, Modifier.fillMaxWidth())
            // The consumption number and its unit are kept separately; a unit change does not
            // rewrite the typed number.
            Choices(ConsumptionUnit.entries, vm.dailyUnit, { it.label }) { vm.dailyUnit = it }
            NumField("Автономия", vm.autonomy, { vm.autonomy = it }, Modifier.fillMaxWidth())
            Choices(AutonomyUnit.entries, vm.autonomyUnit, { it.label }) { vm.autonomyUnit = it }
            NumField("Солнечных часов в сутки", vm.sunHours, { vm.sunHours = it }, Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                NumField("КПД системы, %", vm.efficiency, { vm.efficiency = it }, Modifier.weight(1f))
                NumField("Глубина разряда АКБ, %", vm.dod, { vm.dod = it }, Modifier.weight(1f))
            }
            // This switch also decides whether the battery model and count rows appear in section
            // 03.
            SwitchRow("Аккумуляторы", vm.includeBattery) { vm.includeBattery = it }
        }

        Group("03", "Оборудование") {
            // The highlight follows state.panelItem, the item the calculation actually used,
            // rather than vm.panelId. So a default pick made by calc is marked even before the
            // user chooses one.
            ItemChoice(
                "Модель панели",
                vm.priceItems.filter { it.category == PriceCategory.PANEL },
                state.panelItem,
            ) { vm.panelId = it.id }
            // Both the − and + buttons write vm.manualPanels, which turns on manual mode. The Авто
            // button appears only while that override is set, and it resets the override to null
            // so the recommended count applies again.
            StepRow(
                "Панелей", state.panelsCount, { vm.manualPanels = it },
                hint = "рекомендуется ${state.recommendedPanels}",
                action = if (vm.manualPanels != null) "Авто" else null,
            ) { vm.manualPanels = null }
            // When batteries are off, the battery rows are not composed at all; the earlier
            // choices stay in the view model.
            if (vm.includeBattery) {
                ItemChoice(
                    "Модель аккумулятора",
                    vm.priceItems.filter { it.category == PriceCategory.BATTERY },
                    state.batteryItem,
                ) { vm.batteryId = it.id }
                StepRow(
                    "Аккумуляторов", state.batteriesCount, { vm.manualBatteries = it },
                    hint = "рекомендуется ${state.recommendedBatteries}",
                    action = if (vm.manualBatteries != null) "Авто" else null,
                ) { vm.manualBatteries = null }
            }
            // The inverter is picked by calc, not by the user. A null choice or a null item shows
            // the fallback text.
            Text(
                state.inverter?.item?.let { "Инвертор: ${it.name} · ${formatRub(it.price)}" } ?: "Инвертор не подобран",
                color = Site.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // This switch only changes how the estimate is built; the equipment choices above stay
            // as they are.
            SwitchRow("Включить оборудование в смету", vm.includeEquipment) { vm.includeEquipment = it }
            SiteButton("Прайс-лист", onClick = { showPrice = true }, kind = ButtonKind.OUTLINE)
        }

        Group("04", "Монтаж") {
            Choices(Phase.entries, vm.phase, { it.label }) { vm.phase = it }
            // The suggestion is recomputed on every composition; the action button copies it into
            // distPanels once, and later edits don't follow it.
            val suggested = vm.suggestedPanelCableM()
            StepRow(
                "Трасса панели → инвертор, м", vm.distPanels, { vm.distPanels = it },
                action = "Рекомендуется $suggested м",
            ) { vm.distPanels = suggested }
            // This row has no hint or action, so StepRow's defaults hide both.
            StepRow("Трасса инвертор → щит, м", vm.distShield, { vm.distShield = it })
            SwitchRow("Подключение панелей", vm.connect) { vm.connect = it }
            SwitchRow("Электрощит", vm.shield) { vm.shield = it }
            SwitchRow("Монтаж инвертора", vm.inverterInstall) { vm.inverterInstall = it }
            SwitchRow("Пусконаладка", vm.startUp) { vm.startUp = it }
        }

        Group("05", "Результат") {
            // "?" stands in when no panel spec is resolved. The power figure is arrayKw from calc,
            // not panelsCount × powerW worked out here.
            Text(
                "Панелей: ${state.panelsCount} × ${state.panelSpec?.powerW ?: "?"} Вт = ${formatNum(state.arrayKw)} кВт",
                color = Site.text,
                fontSize = 14.sp,
            )
            // Shown only when a layout exists and there is at least one panel, so a zero-panel
            // layout never prints a 0 × 0 grid.
            state.layout?.takeIf { state.panelsCount > 0 }?.let {
                Text("Раскладка: ${state.gridRows} ряд. × ${state.gridCols}, ${it.orientation.label}", color = Site.text, fontSize = 14.sp)
            }
            // Capacity is the count times the spec's kWh, using 0.0 when the spec is missing. For
            // example, 4 × 2.5 gives 10.0, which formatNum then formats.
            if (state.batteriesCount > 0) {
                Text(
                    "Аккумуляторов: ${state.batteriesCount} шт (${formatNum(state.batteriesCount * (state.batterySpec?.kwh ?: 0.0))} кВт·ч)",
                    color = Site.text,
                    fontSize = 14.sp,
                )
            }
            // A null coverage (nothing to compare against) leaves out the line entirely.
            state.coveragePct?.let { Text("Покрытие потребления: $it%", color = Site.text, fontSize = 14.sp) }
            // Each warning from calc gets its own box, in the order calc returned them.
            state.warnings.forEach { WarnBox(it) }
            EstimateBox(state.estimate)
            // The shared text is built from the same state that is on screen. The ACTION_SEND
            // text/plain intent is wrapped in a chooser, so the user picks the target app every
            // time.
            SiteButton(
                "Отправить расчёт",
                onClick = {
                    val text = vm.summaryText(state)
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                            "Отправить расчёт",
                        ),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // The photo section gets the same state snapshot as the sections above.
        PhotoGroup(vm, state)
    }

    // AlertDialog opens its own window, so composing it after the Column does not affect the page
    // layout.
    if (showPrice) PriceListDialog(vm) { showPrice = false }
}

// Разделы 01–05 с жёлтой плашкой и общим отступом между строками.
@Composable
private fun Group(index: String, title: String, content: @Composable ColumnScope.() -> Unit) {
    // GroupCard adds no spacing between children, so this wrapper gives every section the same
    // 10dp gap between rows.
    GroupCard(index, title, Site.accent, Site.onAccent) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}

/**
 * KeyboardType.Decimal only picks the on-screen keyboard. Pasted or typed text still reaches
 * onChange unfiltered.
 */
@Composable
private fun NumField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        label = { Text(label, fontSize = 12.sp) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Site.text,
            unfocusedTextColor = Site.text,
            focusedBorderColor = Site.green,
            unfocusedBorderColor = Site.line,
            focusedLabelColor = Site.green,
            unfocusedLabelColor = Site.textSoft,
            cursorColor = Site.green,
        ),
    )
}

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in. It wraps chips onto the next line when they
 * don't fit the width.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choices(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    // Selection is decided by equality with selected, so for enum options exactly one chip is
    // highlighted.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onSelect(option) },
                label = { Text(label(option), fontSize = 13.sp) },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = Site.chip,
                    labelColor = Site.text,
                    selectedContainerColor = Site.greenBg,
                    selectedLabelColor = Site.green,
                ),
            )
        }
    }
}

/**
 * Role.Switch lets accessibility services announce the whole row as a switch.
 */
@Composable
private fun SwitchRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles, so the label is a touch target too.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = Site.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // With onCheckedChange null, the Switch itself is not clickable. Every tap goes to the
        // row's toggleable, so it is handled once and there is one semantics node.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Site.card,
                checkedTrackColor = Site.green,
                uncheckedThumbColor = Site.textSoft,
                uncheckedTrackColor = Site.line,
                uncheckedBorderColor = Site.line,
            ),
        )
    }
}

// Выбор позиции прайса; текущая подсвечена.
@Composable
private fun ItemChoice(title: String, items: List<PriceItem>, current: PriceItem?, onSelect: (PriceItem) -> Unit) {
    // Items are matched to current by id. A null current leaves every row unselected.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = Site.textSoft, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        items.forEach { item ->
            val selected = item.id == current?.id
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (selected) Site.greenBg else Color.Transparent)
                    .selectable(selected = selected, role = Role.RadioButton, onClick = { onSelect(item) })
                    .padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null for the same reason as in SwitchRow: the row's selectable
                // handles the tap.
                RadioButton(
                    selected = selected,
                    onClick = null,
                    modifier = Modifier.padding(8.dp),
                    colors = RadioButtonDefaults.colors(selectedColor = Site.green, unselectedColor = Site.textSoft),
                )
                Column(Modifier.weight(1f)) {
                    Text(item.name, color = Site.text, fontSize = 13.sp)
                    Text(formatRub(item.price), color = Site.green, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Строка со счётчиком: − уменьшает до нуля, + прибавляет один. hint and the optional mini button
 * (action / onAction) sit under the title.
 */
@Composable
private fun StepRow(
    title: String,
    value: Int,
    onValue: (Int) -> Unit,
    hint: String? = null,
    action: String? = null,
    onAction: () -> Unit = {},
) {
    // The title, optional hint and optional mini button stack on the left, and the stepper sits on
    // the right.
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = Site.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            hint?.let { Text(it, color = Site.textSoft, fontSize = 12.sp) }
            action?.let { SiteButton(it, onClick = onAction, kind = ButtonKind.MINI) }
        }
        // − clamps at zero: at 0 it still calls onValue(0), so for the panel row it still switches
        // to manual mode. + has no upper bound.
        Stepper(value, { onValue((value - 1).coerceAtLeast(0)) }, { onValue(value + 1) })
    }
}

// Смета по разделам с итогом.
@Composable
private fun EstimateBox(estimate: Estimate) {
    // The same shape is used for the background and the border, so their corners match.
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Site.resultBg, shape)
            .border(1.dp, Site.resultBorder, shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Empty groups are skipped, as in the text summary.
        estimate.groups.filter { it.lines.isNotEmpty() }.forEach { g ->
            Text("${g.index} · ${g.title}", color = Site.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Each line shows its title and detail on the left and its amount on the right.
            g.lines.forEach { line ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(line.title, color = Site.text, fontSize = 13.sp)
                        Text(line.detail, color = Site.textSoft, fontSize = 11.5.sp)
                    }
                    Text(formatRub(line.amount), color = Site.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // The subtotal comes from the group itself; it is not summed from the lines here.
            Text("Итого по разделу: ${formatRub(g.subtotal)}", color = Site.accentText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // A divider follows every shown group, the last one included, which separates the
            // groups from the grand total.
            DashedDivider()
        }
        // The total is estimate.total, as computed by the estimate, not a sum of the subtotals
        // shown above.
        Text(
            "ИТОГО: ${formatRub(estimate.total)}",
            color = Site.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Site.display,
        )
    }
}

/** Прайс-лист с поиском: добавление дополнительных позиций в смету. */
@Composable
private fun PriceListDialog(vm: AiCalcViewModel, onDismiss: () -> Unit) {
    // rememberSaveable keeps the typed query across recreation while the dialog stays open.
    var query by rememberSaveable { mutableStateOf("") }
    // The query is trimmed, and a blank query matches every name, because contains("") is true, so
    // the full price list is shown.
    val filtered = vm.priceItems.filter { it.name.contains(query.trim(), ignoreCase = true) }
    // keyAt maps a row index in filtered to that item's id.
    val keyAt = ItemKeyAt({ (it as PriceItem).id }, filtered)
    // The picker is rebuilt whenever the filtered list changes, so row indices always refer to the
    // current filter result.
    val picker = remember(filtered) { PricePickerItem(filtered, vm) }
    // Both the Готово button and a tap outside the dialog call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = doneButtonText) },
        title = priceListTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each keystroke updates query, which recomposes and re-filters the list.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = searchPlaceholder,
                    singleLine = true,
                )
                // The height cap keeps a long price list scrolling inside the dialog, so the
                // search field stays in view.
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    // The picker is called from a lambda: passed itself as itemContent it throws
                    // AbstractMethodError at run time. ItemKeyAt returns Any?, while key wants Any.
                    items(
                        filtered.size,
                        key = { i -> keyAt(i)!! },
                        contentType = ItemContentTypeAt(NoItemKey, filtered),
                    ) { i -> picker.invoke(this, i) }
                    // When nothing matches, a single placeholder row is added to the list.
                    if (filtered.isEmpty()) item(content = nothingFoundItem)
                }
            }
        },
        containerColor = Site.card,
    )
}
