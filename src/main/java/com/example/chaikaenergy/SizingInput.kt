package com.example.chaikaenergy

/** Load and climate inputs for sizing the array and battery. */
data class SizingInput(
    val dailyKwh: Double,
    val autonomyDays: Double,
    val sunHours: Double,
    val efficiency: Double,
    val dod: Double,
    val panelW: Int,
    val batteryModuleKwh: Double,
)
