package com.example.chaikaenergy

/** Входные данные сметы: количества, опции монтажа, трассы и позиции прайса. */
data class EstimateParams(
    val panels: Int,
    val batteries: Int,
    val connect: Boolean,
    val shield: Boolean,
    val inverterInstall: Boolean,
    val phase: Phase,
    val startUp: Boolean,
    val cablePanelsToInverterM: Int,
    val cableToShieldM: Int,
    val includeEquipment: Boolean,
    val panelItem: PriceItem?,
    val inverterItem: PriceItem?,
    val batteryItem: PriceItem?,
    val extras: List<Pair<PriceItem, Int>>,
)
