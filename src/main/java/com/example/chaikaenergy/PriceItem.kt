/*
 * Price-list entry whose name, description and section feed the panel, inverter and battery spec
 * parsers.
 */
package com.example.chaikaenergy

data class PriceItem(
    val id: String,
    val name: String,
    val price: Long,
    val category: PriceCategory,
    val description: String,
    val section: String
)
