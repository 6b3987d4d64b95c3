/*
 * Immutable value holding fit, rows, cols, orientation and rowPitchM of a panel layout.
 */
package com.example.chaikaenergy

data class PanelLayout(
    val fit: Int,
    val rows: Int,
    val cols: Int,
    val orientation: PanelOrientation,
    val rowPitchM: Double,
)
