/*
 * Loaded price items paired with their source and a nullable millisecond timestamp.
 */
package com.example.chaikaenergy

data class PriceLoadResult(
    val items: List<PriceItem>,
    val source: PriceSource,
    val timestampMs: Long?
)
