package com.sollelix.xiaozhi

/** Default content type for search result items: always null. */
internal data object SearchItemNullContentType : (Any?) -> Nothing? {
    /**
     * A null content type for every row lets all search rows share one reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
