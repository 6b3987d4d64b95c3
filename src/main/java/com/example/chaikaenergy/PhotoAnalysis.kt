package com.example.chaikaenergy

/** Результат анализа фото. */
data class PhotoAnalysis(
    val suitable: Boolean?,    // пригодна ли поверхность, null если не определено
    val surface: String,
    val summary: String,
    val obstacles: List<String>,
    val zone: Quad?,           // четырёхугольник зоны установки, может отсутствовать
    val recommendations: List<String>,
    val modelUsed: String,
)
