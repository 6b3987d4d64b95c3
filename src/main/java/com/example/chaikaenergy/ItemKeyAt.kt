package com.example.chaikaenergy

// Ключ элемента ленивого списка по индексу: key(items[i]).
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * i must be within the bounds of items, or items[i] throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
