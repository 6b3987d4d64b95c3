package com.example.chaikaenergy

/** Параметры инвертора; hybrid — может работать с АКБ не в сетевом режиме. */
data class InverterSpec(
    val ratedKw: Double,
    val phases: Int,
    val hybrid: Boolean,
    val maxPvKw: Double,
    val batteryVoltage: Int?,
)
