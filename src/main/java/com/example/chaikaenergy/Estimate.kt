package com.example.chaikaenergy

/** A full estimate: groups of priced lines; the first three are labour A, labour B and equipment. */
data class Estimate(val groups: List<EstimateGroup>) {
    /**
     * Sums every group, including any beyond the first three.
     */
    val total: Long get() = groups.sumOf { it.subtotal }
    /**
     * Absent groups count as zero.
     */
    val laborA: Long get() = groups.getOrNull(0)?.subtotal ?: 0L
    val laborB: Long get() = groups.getOrNull(1)?.subtotal ?: 0L
    val equipment: Long get() = groups.getOrNull(2)?.subtotal ?: 0L
}
