/*
 * Two panel orientations, each carrying its Russian display label.
 */
package com.example.chaikaenergy

enum class PanelOrientation(val label: String) { PORTRAIT("вертикально"), LANDSCAPE("горизонтально") }
