package com.sollelix.xiaozhi

/** Default content type for message list items: always null. */
internal data object ChatItemNullContentType : (Any?) -> Nothing? {
    /**
     * A null content type for every item puts all message items in one reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
