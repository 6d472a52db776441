/*
 * Maps an index to its item's content type; bad indexes throw.
 */
package com.sollelix.xiaozhi

internal class ChatItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
