package com.example.chaikaenergy

import kotlin.math.abs

/** A quadrilateral with corners TL, TR, BR, BL. */
data class Quad(val tl: Pt, val tr: Pt, val br: Pt, val bl: Pt) {
    fun points() = listOf(tl, tr, br, bl)

    fun center(): Pt =
        Pt(points().map { it.x }.average().toFloat(), points().map { it.y }.average().toFloat())

    /** Shoelace area. */
    fun area(): Float {
        val p = points()
        var s = 0f
        for (i in p.indices) {
            val a = p[i]; val b = p[(i + 1) % p.size]
            s += a.x * b.y - b.x * a.y
        }
        // The sum's sign follows the winding direction, and abs keeps the area positive.
        // panelsDefault gives 0.56 × 0.30 = 0.168.
        return abs(s) / 2f
    }

    companion object {
        fun panelsDefault() = Quad(Pt(0.22f, 0.28f), Pt(0.78f, 0.28f), Pt(0.78f, 0.58f), Pt(0.22f, 0.58f))
        fun wallDefault() = Quad(Pt(0.18f, 0.20f), Pt(0.62f, 0.20f), Pt(0.62f, 0.80f), Pt(0.18f, 0.80f))

        /**
         * Order four free corner points into TL, TR, BR, BL.
         * Standard trick: sort by y; top two (sorted by x) are the upper corners,
         * bottom two (sorted by x) are the lower corners.
         */
        fun fromPoints(points: List<Pt>): Quad? {
            // Anything other than exactly four points gives null rather than a partial quad.
            if (points.size != 4) return null
            val sorted = points.sortedBy { it.y }
            val top = sorted.take(2).sortedBy { it.x }
            val bot = sorted.drop(2).sortedBy { it.x }
            // Corners go around the outline, so bot[1], the lower point with the larger x, is BR.
            return Quad(top[0], top[1], bot[1], bot[0])
        }
    }
}
