package com.sollelix.xiaozhi

/** Default content type for the drawer's lazy list items: none. */
internal object ChatDrawerItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
