/*
 * Carries the building, site, panel, battery and inverter figures that AiPrompts.analysis writes
 * into a photo-analysis prompt; null dimensions print as "?" through fmt.
 */
package com.example.chaikaenergy

data class AiContext(
    val buildingLenM: Double?, val buildingWidM: Double?, val buildingHeightM: Double?,
    val areaLenM: Double?, val areaWidM: Double?,
    val mount: MountType, val panelCount: Int,
    val rows: Int, val cols: Int, val orientation: PanelOrientation,
    val panelName: String, val panelPowerW: Int, val panelLenMm: Int, val panelWidMm: Int,
    val arrayKw: Double,
    val batteryCount: Int, val batteryName: String,
    val inverterName: String?,
    val distanceM: Int
)
