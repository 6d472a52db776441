/*
 * Maps an index to the key of its search item.
 */
package com.sollelix.xiaozhi

internal class SearchItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
