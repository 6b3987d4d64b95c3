/*
 * Unit of the autonomy input, labelled on its chip.
 */
package com.example.chaikaenergy

/** Единица автономии: сутки или часы. */
enum class AutonomyUnit(val label: String) {
    DAYS("сутки"),
    HOURS("часы"),
}
