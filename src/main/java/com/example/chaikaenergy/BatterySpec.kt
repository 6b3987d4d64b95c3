package com.example.chaikaenergy

/** Конфигурация набора АКБ. */
data class BatterySpec(
    val kwh: Double,
    val voltageClass: Int,
)
