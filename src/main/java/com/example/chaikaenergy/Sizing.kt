package com.example.chaikaenergy

/** Array and battery sizing; any field may be null. */
data class Sizing(
    val panels: Int?,
    val arrayKw: Double?,
    val batteryModules: Int?,
    val batteryKwh: Double?,
)
