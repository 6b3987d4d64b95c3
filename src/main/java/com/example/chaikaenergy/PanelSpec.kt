/*
 * Immutable panel data: powerW, lengthMm, widthMm and whether dimensions are known.
 */
package com.example.chaikaenergy

data class PanelSpec(val powerW: Int, val lengthMm: Int, val widthMm: Int, val dimsKnown: Boolean)
