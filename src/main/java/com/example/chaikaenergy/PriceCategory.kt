/*
 * Price categories, each with a Russian label.
 */
package com.example.chaikaenergy

enum class PriceCategory(val label: String) {
    PANEL("Солнечные панели"), INVERTER("Инверторы"), BATTERY("Аккумуляторы"), OTHER("Прочее")
}
