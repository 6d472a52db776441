package com.sollelix.xiaozhi

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws before contentType is called; the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
