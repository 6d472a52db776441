/*
 * Adapts an item-based content-type function to lookup by index within items.
 */
package com.sollelix.xiaozhi

internal class ChatDrawerItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
