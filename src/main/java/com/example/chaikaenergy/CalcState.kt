/*
 * Holds one immutable snapshot of a panel, battery and inverter sizing calculation, from daily
 * load and autonomy inputs through chosen parts, counts and layout to the estimate and warnings.
 */
package com.example.chaikaenergy

/**
 * As a data class it compares by value and changes only through copy(); the part, spec, inverter,
 * layout and coverage fields are nullable, and recommended counts sit beside the separate panel
 * and battery counts.
 */
data class CalcState(
    val dailyKwh: Double,
    val autonomyDays: Double,
    val sizing: Sizing,
    val panelItem: PriceItem?,
    val panelSpec: PanelSpec?,
    val batteryItem: PriceItem?,
    val batterySpec: BatterySpec?,
    val inverter: InverterChoice?,
    val areaLenM: Double,
    val areaWidM: Double,
    val layout: PanelLayout?,
    val recommendedPanels: Int,
    val panelsCount: Int,
    val recommendedBatteries: Int,
    val batteriesCount: Int,
    val arrayKw: Double,
    val coveragePct: Int?,
    val estimate: Estimate,
    val warnings: List<String>,
    val gridRows: Int,
    val gridCols: Int
)
