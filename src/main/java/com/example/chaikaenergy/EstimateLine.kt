/*
 * One priced line of an estimate; EstimateGroup.subtotal sums these amounts.
 */
package com.example.chaikaenergy

data class EstimateLine(val title: String, val detail: String, val amount: Long)
