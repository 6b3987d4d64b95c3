/*
 * Adapts a per-item content-type function into an index-based lookup over items.
 */
package com.example.chaikaenergy

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
