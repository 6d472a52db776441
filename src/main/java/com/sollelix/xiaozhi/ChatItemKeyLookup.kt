/*
 * Returns key(items[index]); an index outside items throws.
 */
package com.sollelix.xiaozhi

internal class ChatItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
