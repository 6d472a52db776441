package com.sollelix.xiaozhi

/** Content type used for list items when none is given: always null. */
object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so all items share one null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
