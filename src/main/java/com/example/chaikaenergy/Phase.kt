/*
 * Phase options, each with a label, a laborRub amount and a phase count.
 */
package com.example.chaikaenergy

enum class Phase(val label: String, val laborRub: Long, val phases: Int) {
    SINGLE("Однофазный", 35_000L, 1),
    THREE("Трёхфазный", 50_000L, 3),
}
