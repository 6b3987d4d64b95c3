/*
 * Key function that returns null for every item, assigning no key.
 */
package com.example.chaikaenergy

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
