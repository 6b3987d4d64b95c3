package com.example.chaikaenergy

/** Итог анализа фото: разобранный ответ первой ответившей модели. */
data class AnalysisResult(val analysis: PhotoAnalysis)
