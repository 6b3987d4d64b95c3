package com.example.chaikaenergy

/** Откуда реально взят прайс сейчас. */
enum class PriceSource(val label: String) {
    /**
     * label is user-facing text that explains where the displayed prices came from.
     */
    LIVE("актуальный прайс с сайта"),
    CACHE("сохранённая копия прайса (нет связи)"),
    BUILT_IN("встроенный прайс (нет связи)")
}
