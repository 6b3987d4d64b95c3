package com.example.chaikaenergy

/** A numbered section of an [Estimate] with its lines. */
data class EstimateGroup(val index: String, val title: String, val lines: List<EstimateLine>) {
    /**
     * Recomputed on each read; an empty group gives 0.
     */
    val subtotal: Long get() = lines.sumOf { it.amount }
}
