/*
 * Mounting surfaces, each with a label, a tilted flag and a marginM value.
 */
package com.example.chaikaenergy

enum class MountType(val label: String, val tilted: Boolean, val marginM: Double) {
    SLOPE("Скатная крыша", false, 0.3),   // панели параллельно уклону
    FLAT_ROOF("Плоская крыша", true, 0.5),
    GROUND("Земля", true, 0.5),
}
