package com.example.chaikaenergy

/** Подобранный инвертор; warning — пояснение, если подбор приблизительный. */
data class InverterChoice(val item: PriceItem, val spec: InverterSpec, val warning: String?)
