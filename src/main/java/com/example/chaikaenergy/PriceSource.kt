package com.example.chaikaenergy

/** Позиция прайса. */
data class PriceItem(
    val manufacturer: String,   // производитель / модель — основное название
    val title: String,          // полное название строки
    val price: Long,            // цена, ₽
    val category: PriceCategory,
    val description: String = "",
    val section: String = ""    // раздел прайса
)

/** Откуда реально взят прайс сейчас. */
enum class PriceSource(val label: String) {
    /**
     * label is user-facing text that explains where the displayed prices came from.
     */
    LIVE("актуальный прайс с сайта"),
    CACHE("сохранённая копия прайса (нет связи)"),
    BUILT_IN("встроенный прайс (нет связи)")
}
