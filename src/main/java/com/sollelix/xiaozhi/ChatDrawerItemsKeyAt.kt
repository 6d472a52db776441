/*
 * Maps a list index to its item's key through the key function.
 */
package com.sollelix.xiaozhi

internal class ChatDrawerItemsKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
