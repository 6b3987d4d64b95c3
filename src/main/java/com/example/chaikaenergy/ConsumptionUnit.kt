/*
 * Units for entering consumption, each with its own Russian label.
 */
package com.example.chaikaenergy

enum class ConsumptionUnit(val label: String) {
    DAY("кВт·ч в сутки"),
    MONTH("кВт·ч в месяц"),
    HOUR("кВт (в среднем)"),
}
